/*
 * Connects the billing client as soon as it is constructed. When setup answers OK, it tells the
 * listener and then loads the owned in-app products. Every request goes through
 * executeServiceRequest: while serviceConnected is true it runs at once, and otherwise it waits
 * behind a new connection attempt. Products bought in a purchase flow and products found by
 * queryPurchases both pass through onPurchasesUpdated, which merges them into one list keyed by
 * product id and hands the listener a copy. queryPurchases empties that list first, so its answer
 * replaces everything known before.
 */
package ru.zalvolio.okmusic.util;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's billing client for one activity: connects at once, reports the owned
 * in-app products when connected and after each completed purchase, queries product details and
 * starts purchase flows. Requests made while disconnected reconnect first.
 */
public class BillingManager implements PurchasesUpdatedListener
{
	/**
	 * Told on the main thread about the billing connection and the owned products.
	 */
	public interface BillingUpdatesListener
	{
		void onBillingClientSetupFinished();

		void onConsumeFinished(String token, @BillingClient.BillingResponse int result);

		/**
		 * All owned products known so far (not only the new ones).
		 */
		void onPurchasesUpdated(List<Purchase> purchases);
	}

	/**
	 * Kept because launchBillingFlow needs an activity to show the purchase screen.
	 */
	private final Activity activity;
	private final BillingUpdatesListener updatesListener;
	private final BillingClient billingClient;
	/**
	 * Owned products, with at most one entry per product id. Only addPurchase adds to it, and only
	 * queryPurchases empties it.
	 */
	private final List<Purchase> purchases = new ArrayList<>();
	/**
	 * Becomes true after a setup that answers OK and false after the service disconnects. While it
	 * is false, each request first starts a new connection.
	 */
	private boolean serviceConnected;

	public BillingManager(Activity activity, final BillingUpdatesListener updatesListener)
	{
		this.activity = activity;
		this.updatesListener = updatesListener;
		// This object is the client's purchases listener, so finished purchase flows arrive at
		// onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(activity).setListener(this).build();

		startServiceConnection(new Runnable()
		{
			@Override
			public void run()
			{
				updatesListener.onBillingClientSetupFinished();
				// Runs straight after a successful setup, so the query runs at once instead of
				// reconnecting.
				queryPurchases();
			}
		});
	}

	public void querySkuDetailsAsync(final @BillingClient.SkuType String itemType, final List<String> skuList,
			final SkuDetailsResponseListener listener)
	{
		executeServiceRequest(new Runnable()
		{
			@Override
			public void run()
			{
				SkuDetailsParams params = SkuDetailsParams.newBuilder()
						.setSkusList(skuList)
						.setType(itemType)
						.build();
				billingClient.querySkuDetailsAsync(params, listener);
			}
		});
	}

	public void initiatePurchaseFlow(final String skuId, final @BillingClient.SkuType String billingType)
	{
		executeServiceRequest(new Runnable()
		{
			@Override
			public void run()
			{
				BillingFlowParams params = BillingFlowParams.newBuilder()
						.setSku(skuId)
						.setType(billingType)
						.build();
				// The returned code only shows whether the flow started. The purchase itself
				// arrives later through onPurchasesUpdated.
				int response = billingClient.launchBillingFlow(activity, params);
				Logger.d("launchBillingFlow " + skuId + ": " + response);
			}
		});
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> newPurchases)
	{
		// An OK answer with a null list falls through to the warning branch. The listener is told
		// only when a list came.
		if (responseCode == BillingClient.BillingResponse.OK && newPurchases != null)
		{
			for (Purchase purchase : newPurchases)
			{
				addPurchase(purchase);
			}
			// Passes a copy, so the listener can keep or change it without touching this object's
			// list.
			updatesListener.onPurchasesUpdated(new ArrayList<>(purchases));
		}
		else if (responseCode == BillingClient.BillingResponse.USER_CANCELED)
		{
			Logger.i("Purchase flow cancelled");
		}
		else
		{
			Logger.w("Purchase flow ended with response " + responseCode);
		}
	}

	private void addPurchase(Purchase purchase)
	{
		for (Purchase known : purchases)
		{
			// Matching is by product id and the first purchase seen is kept. For example, if
			// product "a" is already known, a newer purchase of "a" is dropped, which is why
			// queryPurchases clears the list first.
			if (known.getSku().equals(purchase.getSku()))
			{
				return;
			}
		}
		purchases.add(purchase);
	}

	private void queryPurchases()
	{
		executeServiceRequest(new Runnable()
		{
			@Override
			public void run()
			{
				Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				if (result.getResponseCode() != BillingClient.BillingResponse.OK)
				{
					Logger.w("queryPurchases failed with response " + result.getResponseCode());
					return;
				}
				// The list is cleared only after an OK answer, so a failed query leaves the
				// earlier list as it was. Passing the result through onPurchasesUpdated then
				// refills the list and tells the listener.
				purchases.clear();
				onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
			}
		});
	}

	private void startServiceConnection(final Runnable onConnected)
	{
		// Each call starts a new connection attempt with its own state listener. onConnected runs
		// only when setup answers OK, so a request waiting on a setup that fails is never run.
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode)
			{
				Logger.d("Billing setup finished: " + responseCode);
				if (responseCode == BillingClient.BillingResponse.OK)
				{
					serviceConnected = true;
					if (onConnected != null)
					{
						onConnected.run();
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				serviceConnected = false;
			}
		});
	}

	private void executeServiceRequest(Runnable request)
	{
		if (serviceConnected)
		{
			request.run();
		}
		else
		{
			startServiceConnection(request);
		}
	}
}
