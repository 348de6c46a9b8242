// Stand-in for com.android.billingclient.api.Purchase (Play billing is not available): one owned
// product.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;

    /**
     * This stub builds a purchase from the product id alone; the library's Purchase is built from
     * its JSON purchase data and a signature.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + "}";
    }

    /**
     * The answer to BillingClient.queryPurchases.
     */
    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        @BillingClient.BillingResponse
        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
