/*
 * Hosts the main music screen: a navigation drawer swaps content fragments into one container, the
 * toolbar search box forwards queries to whichever fragment is current, and the account header
 * shows the signed-in user. On creation it counts launches, loads remote thresholds, sets up
 * in-app billing and interstitial ads, binds the download and coordinator services through one
 * shared connection, and then restores the cached profile or fetches it. refreshUserSongs pulls
 * the user's tracks, merges them into the local track table by id, reloads the album and artist
 * tables, and then rebuilds the coordinator's play queue. Static fields such as ADS_DISABLED and
 * the popup thresholds are shared by all instances and are rewritten by asynchronous callbacks.
 */
package ru.zalvolio.okmusic.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.kobakei.ratethisapp.RateThisApp;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.api.ApiWrapper;
import ru.zalvolio.okmusic.api.ApiWrapperImpl;
import ru.zalvolio.okmusic.api.NotLoggedInException;
import ru.zalvolio.okmusic.dto.AlbumInfo;
import ru.zalvolio.okmusic.dto.AlbumReference;
import ru.zalvolio.okmusic.dto.ArtistInfo;
import ru.zalvolio.okmusic.dto.ArtistReference;
import ru.zalvolio.okmusic.dto.GetAlbumResponse;
import ru.zalvolio.okmusic.dto.GetArtistResponse;
import ru.zalvolio.okmusic.dto.GetCurrentUserResponse;
import ru.zalvolio.okmusic.dto.GetUserMusicResponse;
import ru.zalvolio.okmusic.dto.Track;
import ru.zalvolio.okmusic.fragments.ContentFragment;
import ru.zalvolio.okmusic.fragments.GameFragment;
import ru.zalvolio.okmusic.fragments.SearchFragment;
import ru.zalvolio.okmusic.fragments.SettingsFragment;
import ru.zalvolio.okmusic.fragments.SongsFragment;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.services.download.DownloadService;
import ru.zalvolio.okmusic.util.AnalyticsHelper;
import ru.zalvolio.okmusic.util.Async;
import ru.zalvolio.okmusic.util.AuthUtil;
import ru.zalvolio.okmusic.util.BillingManager;
import ru.zalvolio.okmusic.util.Logger;
import ru.zalvolio.okmusic.util.PreferenceUtil;
import ru.zalvolio.okmusic.util.db_helpers.AlbumDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.ArtistDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;
import ru.ok.android.sdk.OkTokenRequestListener;

/**
 * Implements RoboContext so RoboGuice can keep scoped objects per activity through
 * getScopedObjectMap; the injected apiWrapper is filled in at the start of onCreate.
 */
public class PlayerActivity extends AppCompatActivity implements RoboContext
{
    /**
     * Shared-preference keys for the cached profile; loginIfNeeded writes them and
     * setAvatarFromSharedPreference reads them back, so a stored user name is what marks the
     * profile as already loaded.
     */
    public final static String AVATAR_KEY = "avatar";
    public final static String USER_NAME_KEY = "username";
    public final static String USER_ID_KEY = "user_id";
    public final static String PROFILE_BASE_URL = "http://ok.ru/profile/";
    /**
     * Preference key for the launch counter; onCreate reads it with a default of 1 and writes back
     * one more, so the first launch sees 1 and stores 2.
     */
    public final static String APP_START_COUNT = "app_start_count";

    /**
     * Static and initially true, but onCreate overwrites it from preferences before anything reads
     * it; a premium purchase sets it to true and persists it, which hides the remove-ads drawer
     * item on the next creation and suppresses the popup and interstitials.
     */
    public static boolean ADS_DISABLED = true;
    public static final String ADS_DISABLED_KEY = "ads_disabled";

    /**
     * Remote config keys whose values replace the three static thresholds below once the fetch
     * completes.
     */
    private final static String INTERSTITIAL_SHOW_TIME = "interstitial_show_time";
    private final static String FIRST_TIME_PREMIUM_POPUP = "first_time_force_buy_premium";
    private final static String SECOND_TIME_PREMIUM_POPUP = "second_time_force_buy_premium";

    /**
     * Launch counts at which the premium popup appears; these are the in-code values used until
     * the remote config callback overwrites them, so whichever of the config fetch and the billing
     * query finishes first decides which thresholds the popup check sees.
     */
    private static int TIME_WHEN_SHOW_PAYMENT_POPUP_FIRST = 12;
    private static int TIME_WHEN_SHOW_PAYMENT_POPUP_SECOND = 31;
    /**
     * Minimum launch count before an interstitial may show when the drawer closes; with a value of
     * 2, the first launch (count 1) never shows one and every later launch may.
     */
    private static int FIRST_TIME_TO_SHOW_INTERSTITIAL = 2;

    private Toolbar toolbar;

    /**
     * Backing map returned by getScopedObjectMap for RoboGuice's context scope.
     */
    private final Map<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();
    @Inject
    private ApiWrapper apiWrapper;
    /**
     * Both binders stay null until serviceConnection receives them, and callers of the getters
     * below must handle null; the initial queue fill waits until both are set.
     */
    private CoordinatorService.CoordinatorServiceBinder coordinatorServiceBinder;
    private DownloadService.DownloadServiceBinder downloadServiceBinder;

    private MenuItem searchItem;
    private SearchView searchView;
    /**
     * True only while the current screen's menu has a search item; it gates the forced search
     * expansion in onDrawerClosed and the wiring of searchItem and searchView.
     */
    private boolean searchEnabled = false;

    private BillingManager billingManager;
    /**
     * Set only when the search screen is picked, so the search box opens once the drawer has
     * finished closing; it is cleared after that one use.
     */
    private boolean needToForceSearch = false;

    /*
        Боковая панель
     */
    private AccountHeader accountHeader = null;
    // боковая панель
    private Drawer drawer = null;
    /**
     * Placeholder profile shown until real user data arrives; setAvatarFromSharedPreference
     * mutates this same instance and then pushes it to the header and the drawer.
     */
    private ProfileDrawerItem profileDrawerItem = null;
    /**
     * Stays null until a profile is loaded from preferences; while null, clicking the account
     * header opens nothing.
     */
    private String currentUserId;

    private FirebaseRemoteConfig firebaseRemoteConfig;

    private InterstitialAd interstitialAd;

    /**
     * The fragment last chosen in the drawer; the search listeners, the toolbar menu listener and
     * finishLoading all act on it, so it has to be set before any of them fires.
     */
    private ContentFragment currentFragment = null;

    /**
     * Remains null until the billing query returns exactly one product; the remove-ads drawer item
     * checks it before starting a purchase.
     */
    private SkuDetails premiumModeDetails = null;

    /**
     * Injection runs before super.onCreate so apiWrapper is ready for anything that runs during
     * creation. The order of the rest matters: the services are bound before the drawer exists,
     * the drawer is built before DrawerImageLoader is set, and loginIfNeeded runs last because it
     * updates the header and drawer through setAvatarFromSharedPreference.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        RoboGuice.getInjector(this).injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // количество запусков приложения
        SharedPreferences sharedPreferences = PreferenceUtil.getSharedPreferences(this);
        // startCount is captured by the billing and drawer callbacks below, so they compare
        // against this launch's value even after the incremented value has been stored.
        final int startCount = sharedPreferences.getInt(APP_START_COUNT, 1);
        Logger.d("startCount: " + startCount);
        AnalyticsHelper.openApp(this, startCount);
        {
            final SharedPreferences.Editor edit = PreferenceUtil.getSharedPreferences(this).edit();
            edit.putInt(APP_START_COUNT, startCount + 1);
            edit.apply();
        }

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        firebaseRemoteConfig.setConfigSettings(configSettings);
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If developer mode is enabled reduce cacheExpiration to 0 so that each fetch goes to the
        // server. This should not be used in release builds.
        if (firebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        // The listener is tied to this activity, and the thresholds are read whether or not the
        // fetch succeeded; on failure getLong returns the previously active values or the defaults
        // from the XML resource.
        firebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            firebaseRemoteConfig.activateFetched();
                        }
                        FIRST_TIME_TO_SHOW_INTERSTITIAL = (int) firebaseRemoteConfig.getLong(INTERSTITIAL_SHOW_TIME);

                        // The long values are narrowed to int; each threshold is compared for
                        // equality against the launch count, so it must be a plain positive count.
                        TIME_WHEN_SHOW_PAYMENT_POPUP_FIRST = (int) firebaseRemoteConfig.getLong(FIRST_TIME_PREMIUM_POPUP);
                        TIME_WHEN_SHOW_PAYMENT_POPUP_SECOND = (int) firebaseRemoteConfig.getLong(SECOND_TIME_PREMIUM_POPUP);
                    }
                });

        // This must be read before the drawer items are chosen below, since it decides whether the
        // remove-ads item is included at all.
        ADS_DISABLED = sharedPreferences.getBoolean(ADS_DISABLED_KEY, false);

        // When the billing client is ready, the single product "premium" is queried; its details
        // are kept for the drawer item and may trigger a one-off purchase popup on specific launch
        // counts.
        billingManager = new BillingManager(this,
                new BillingManager.BillingUpdatesListener() {
                    @Override
                    public void onBillingClientSetupFinished() {
                        List<String> skuList = new ArrayList<>();
                        skuList.add("premium");
                        billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                        // Only an answer of exactly one product is used; an empty
                                        // or null list leaves premiumModeDetails null and shows no
                                        // popup.
                                        if(skuDetailsList != null && skuDetailsList.size() == 1) {
                                            premiumModeDetails = skuDetailsList.get(0);
                                            // With thresholds 12 and 31, the popup shows on the
                                            // 12th launch as the "first" variant and on the 31st
                                            // as the "second", and only while ads are still
                                            // enabled; any other count shows nothing.
                                            if((startCount == TIME_WHEN_SHOW_PAYMENT_POPUP_FIRST || startCount == TIME_WHEN_SHOW_PAYMENT_POPUP_SECOND) && !ADS_DISABLED) {
                                                // Decides the analytics label suffix, so a positive
                                                // answer on the 12th launch is logged as
                                                // "yes_first".
                                                final boolean showFirstPopup = startCount == TIME_WHEN_SHOW_PAYMENT_POPUP_FIRST;

                                                AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                                                builder.setCancelable(true);
                                                builder.setTitle(getString(R.string.left_menu_remove_ads));
                                                builder.setMessage(getString(R.string.premium_popup));
                                                builder.setPositiveButton(getString(R.string.popup_download_all_yes),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                AnalyticsHelper.buyPremiumPopup(PlayerActivity.this, "yes_" + (showFirstPopup ? "first" : "second"));
                                                                billingManager.initiatePurchaseFlow(premiumModeDetails.getSku(), premiumModeDetails.getType());
                                                            }
                                                        });
                                                builder.setNegativeButton(getString(R.string.popup_download_all_no),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                AnalyticsHelper.buyPremiumPopup(PlayerActivity.this, "no_" + (showFirstPopup ? "first" : "second"));
                                                            }
                                                        });

                                                AlertDialog dialog = builder.create();
                                                dialog.show();
                                            }
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onPurchasesUpdated(List<Purchase> purchases) {
                        // Every purchase is checked; only the product "premium" turns ads off, and
                        // it is stored in preferences so later launches read it back in onCreate.
                        for (Purchase purchase : purchases) {
                            switch (purchase.getSku()) {
                                case "premium":
                                    ADS_DISABLED = true;
                                    final SharedPreferences.Editor edit = PreferenceUtil.getSharedPreferences(PlayerActivity.this).edit();
                                    edit.putBoolean(ADS_DISABLED_KEY, true);
                                    edit.apply();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {

                    }
                });

        // The listener requests a new ad each time one is closed, so a loaded interstitial is
        // usually waiting for the next drawer close.
        this.interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        requestNewInterstitial();

        // Monitor launch times and interval from installation
        RateThisApp.onCreate(this);
        // Show a dialog if needed.
        RateThisApp.showRateDialogIfNeeded(this);

        // Both services share one ServiceConnection, and onServiceConnected tells them apart by
        // binder type.
        bindService(new Intent(this, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, CoordinatorService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The identifiers 1 to 7 are what the click listener switches on; adding an item needs a
        // matching case there, because any other identifier throws IllegalStateException.
        final PrimaryDrawerItem itemSongs = new PrimaryDrawerItem().withIdentifier(1).withName(getString(R.string.left_menu_songs)).withIcon(R.drawable.ic_left_menu_songs);
        final PrimaryDrawerItem itemSongsDownloaded = new PrimaryDrawerItem().withIdentifier(2).withName(getString(R.string.left_menu_downloaded)).withIcon(R.drawable.ic_cached_song);
        final PrimaryDrawerItem itemSearch = new PrimaryDrawerItem().withIdentifier(3).withName(getString(R.string.left_menu_search)).withIcon(R.drawable.ic_left_menu_search);
        final PrimaryDrawerItem itemGame = new PrimaryDrawerItem().withIdentifier(4).withName(getString(R.string.left_menu_game)).withIcon(R.drawable.ic_insert_emoticon_black_48dp);
        final SecondaryDrawerItem itemMoreRateUs = new SecondaryDrawerItem().withIdentifier(5).withName(getString(R.string.left_menu_rate_us)).withIcon(R.drawable.ic_left_menu_artists);
        final SecondaryDrawerItem itemSettings = new SecondaryDrawerItem().withIdentifier(6).withName(getString(R.string.left_menu_settings)).withIcon(R.drawable.ic_left_menu_settings);
        final SecondaryDrawerItem itemPremium = new SecondaryDrawerItem().withIdentifier(7).withName(getString(R.string.left_menu_remove_ads)).withIcon(R.drawable.ic_remove_red_eye_black_48dp);
        final SectionDrawerItem itemMore = new SectionDrawerItem().withName(getString(R.string.left_menu_more));

        IDrawerItem[] menuItems = new IDrawerItem[] {
                itemSongs,
                itemSongsDownloaded,
                itemSearch,
                itemGame,
                itemMore,
                itemMoreRateUs,
                itemSettings,
                itemPremium
        };

        // With ads disabled, the same list is rebuilt without the remove-ads item, so identifier 7
        // cannot be clicked in that mode.
        if(ADS_DISABLED) {
            menuItems = new IDrawerItem[] {
                    itemSongs,
                    itemSongsDownloaded,
                    itemSearch,
                    itemGame,
                    itemMore,
                    itemMoreRateUs,
                    itemSettings
            };
        }

        // пользователь по умолчанию
        profileDrawerItem = new ProfileDrawerItem().withIdentifier(100).withName(getString(R.string.default_name)).withIcon(R.drawable.ic_empty_state);

        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override
            public void onYesClicked() {
                AnalyticsHelper.rateUs(PlayerActivity.this, "yes");
            }

            @Override
            public void onNoClicked() {
                AnalyticsHelper.rateUs(PlayerActivity.this, "no");
            }

            @Override
            public void onCancelClicked() {
                AnalyticsHelper.rateUs(PlayerActivity.this, "later");
            }
        });

        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withSelectionSecondLineShown(false)
                .withCompactStyle(true)
                .withProfileImagesVisible(true)
                .withDividerBelowHeader(true)
                .withSelectionListEnabledForSingleProfile(false)
                .withHeaderBackground(R.drawable.header)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {
                        // Until a profile has been loaded, currentUserId is null and the click is
                        // consumed without opening anything.
                        if(currentUserId != null) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(PROFILE_BASE_URL + currentUserId));
                            startActivity(intent);
                        }
                        return true;
                    }
                })
                .addProfiles(
                        profileDrawerItem
                )
                .withSavedInstance(savedInstanceState)
                .build();

        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withShowDrawerOnFirstLaunch(true)
                .withItemAnimator(new AlphaCrossFadeAnimator())
                .withAccountHeader(accountHeader)
                .withActionBarDrawerToggle(true)
                .addDrawerItems(menuItems)
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    // Hides the soft keyboard as the drawer opens so it does not stay over the
                    // menu.
                    @Override
                    public void onDrawerOpened(View drawerView)
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager)
                                getSystemService(Activity.INPUT_METHOD_SERVICE);
                        final View focusedView = getCurrentFocus();
                        if (focusedView != null) {
                            inputMethodManager.hideSoftInputFromWindow(
                                    focusedView.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView)
                    {
                        // Runs after the drawer has fully closed, so expanding the search item
                        // here opens the search box with focus on the search screen; the flag is
                        // cleared so later closes do not reopen it.
                        if(searchEnabled && needToForceSearch)
                        {
                            searchItem.getActionView().requestFocus();
                            searchView.onActionViewExpanded();
                            searchItem.expandActionView();
                            needToForceSearch = false;
                        }

                        // All three conditions must hold: ads enabled, an ad already loaded, and a
                        // launch count at or above the remote threshold.
                        if(!ADS_DISABLED && interstitialAd.isLoaded() && startCount >= FIRST_TIME_TO_SHOW_INTERSTITIAL) {
                            interstitialAd.show();
                        }
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        final InputMethodManager inputMethodManager = (InputMethodManager)
                                getSystemService(Activity.INPUT_METHOD_SERVICE);
                        final View focusedView = getCurrentFocus();
                        if (focusedView != null) {
                            inputMethodManager.hideSoftInputFromWindow(
                                    focusedView.getWindowToken(), 0);
                        }
                        // Each click starts with search off; only the song, downloaded and search
                        // screens turn it back on, and that decides whether the search wiring
                        // below runs.
                        searchEnabled = false;
                        switch ((int)drawerItem.getIdentifier()) {
                            // песни
                            case 1: {
                                currentFragment = new SongsFragment();
                                toolbar.getMenu().clear();
                                toolbar.inflateMenu(R.menu.song_toolbar_menu);
                                searchEnabled = true;
                                getSupportActionBar().setTitle(R.string.left_menu_songs);
                                AnalyticsHelper.sideMenuSelected(PlayerActivity.this, "Songs");
                                break;
                            }
                            // загруженные песни
                            case 2: {
                                currentFragment = new SongsFragment(false);
                                toolbar.getMenu().clear();
                                toolbar.inflateMenu(R.menu.song_downloaded_toolbar_menu);
                                searchEnabled = true;
                                getSupportActionBar().setTitle(R.string.left_menu_downloaded);
                                AnalyticsHelper.sideMenuSelected(PlayerActivity.this, "DownloadedSongs");
                                break;
                            }
                            // поиск
                            case 3: {
                                currentFragment = new SearchFragment();
                                toolbar.getMenu().clear();
                                toolbar.inflateMenu(R.menu.search_toolbar_menu);
                                searchEnabled = true;
                                needToForceSearch = true;
                                getSupportActionBar().setTitle(R.string.left_menu_search);
                                AnalyticsHelper.sideMenuSelected(PlayerActivity.this, "Search");
                                break;
                            }
                            // Игра
                            case 4: {
                                // With no artists stored, the game screen is not opened and a
                                // toast explains why; the break leaves currentFragment as it was.
                                if(ArtistDatabaseHelper.getInstance(PlayerActivity.this).getAll().isEmpty()) {
                                    Toast.makeText(PlayerActivity.this, getString(R.string.game_no_artists), Toast.LENGTH_LONG).show();
                                    break;
                                }
                                currentFragment = new GameFragment();
                                toolbar.getMenu().clear();
                                toolbar.inflateMenu(R.menu.game_toolbar_menu);
                                getSupportActionBar().setTitle(R.string.left_menu_game);
                                AnalyticsHelper.sideMenuSelected(PlayerActivity.this, "Game");
                                break;
                            }
                            // Rating and remove-ads return right away, so the content fragment,
                            // toolbar menu and search wiring stay as they were.
                            case 5: {
                                RateThisApp.showRateDialog(PlayerActivity.this);
                                AnalyticsHelper.sideMenuSelected(PlayerActivity.this, "RateUs");
                                return true;
                            }
                            // настройки
                            case 6: {
                                currentFragment = new SettingsFragment();
                                toolbar.getMenu().clear();
                                getSupportActionBar().setTitle(R.string.left_menu_settings);
                                AnalyticsHelper.sideMenuSelected(PlayerActivity.this, "Settings");
                                break;
                            }
                            // The purchase flow starts only when product details have arrived; the
                            // click is counted for analytics either way.
                            case 7:
                            {
                                if(premiumModeDetails != null) {
                                    billingManager.initiatePurchaseFlow(premiumModeDetails.getSku(), premiumModeDetails.getType());
                                }
                                AnalyticsHelper.sideMenuSelected(PlayerActivity.this, "RemoveAds");
                                return true;
                            }

                            default : {
                                throw new IllegalStateException();
                            }
                        }
                        // Ищем панель или иконку поиска
                        if(searchEnabled)
                        {
                            // This looks up the search item in the menu the case above has just
                            // inflated, so each case that sets searchEnabled has to inflate a menu
                            // containing R.id.search.
                            searchItem = toolbar.getMenu().findItem(R.id.search);
                            searchItem.setEnabled(true);

                            searchView = (SearchView) searchItem.getActionView();

                            // A fragment that searches continuously gets each keystroke
                            // upper-cased through onQueryTextChange, so on submit it is not
                            // searched again; other fragments search only on submit. Either way,
                            // submit collapses the box and hides the keyboard.
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    Logger.d("onQueryTextSubmit " + query);
                                    // уже сработало на букву по букве
                                    if(!currentFragment.continuousSearch())
                                        currentFragment.search(query);
                                    searchItem.collapseActionView();
                                    final InputMethodManager inputMethodManager = (InputMethodManager)
                                            getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    final View focusedView = getCurrentFocus();
                                    if (focusedView != null) {
                                        inputMethodManager.hideSoftInputFromWindow(
                                                focusedView.getWindowToken(), 0);
                                    }
                                    return true;
                                }

                                @Override
                                public boolean onQueryTextChange(String query) {
                                    Logger.d("onQueryTextChange " + query);
                                    if(currentFragment.continuousSearch())
                                        currentFragment.search(query.toUpperCase());
                                    return true;
                                }
                            });

                            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                        }

                        // The current fragment handles toolbar menu clicks, so each fragment swap
                        // must rebind this listener to the new instance.
                        toolbar.setOnMenuItemClickListener(currentFragment);

                        getSupportFragmentManager().beginTransaction().replace(
                                R.id.fragment_container,
                                currentFragment
                        ).commit();
                        // drawer is checked for null because this listener can fire from
                        // setSelection, which onCreateOptionsMenu calls as well as user clicks.
                        if ((drawer != null) && (drawer.isDrawerOpen())) {
                            drawer.closeDrawer();
                        }
                        return true;
                    }
                })
                .build();

        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                Picasso.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Picasso.with(imageView.getContext()).cancelRequest(imageView);
            }
        });

        loginIfNeeded();
    }

    /**
     * Called from outside this class; it changes only the toolbar's opacity, not its visibility or
     * the drawer lock.
     */
    public void setToolbarAlpha(float alpha)
    {
        toolbar.setAlpha(alpha);
    }

    /**
     * When the toolbar is hidden the drawer is locked closed too, so it cannot be swiped open with
     * no toolbar toggle showing; enabling restores both.
     */
    public void setToolbarEnabled(boolean enabled)
    {
        if(enabled)
        {
            toolbar.setVisibility(View.VISIBLE);
            drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else
        {
            toolbar.setVisibility(View.GONE);
            drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // Selecting identifier 1 with the listener fired opens the songs screen and its menu,
            // so the initial content appears once the options menu exists; a failure is only
            // logged.
            drawer.setSelection(1L, true);
        }
        catch (Throwable t)
        {
            Logger.e(t.getMessage());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if ((drawer != null) && (drawer.isDrawerOpen()))
        {
            drawer.closeDrawer();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when a user name is cached, after pushing the name and avatar into the header
     * and drawer and restoring currentUserId; loginIfNeeded treats false as a sign that the
     * profile must be fetched.
     */
    private boolean setAvatarFromSharedPreference() {
        final SharedPreferences sharedPreferences = PreferenceUtil.getSharedPreferences(this);
        String userName = sharedPreferences.getString(USER_NAME_KEY, null);
        if(userName != null) {
            profileDrawerItem.withName(userName).withIcon(sharedPreferences.getString(AVATAR_KEY, null));

            accountHeader.updateProfile(profileDrawerItem);
            drawer.updateItem(profileDrawerItem);
            currentUserId = sharedPreferences.getString(USER_ID_KEY, null);
            return true;
        }

        return false;
    }

    /**
     * The injector is destroyed inside try so that super.onDestroy and the unbinding in finally
     * still run if that step throws.
     */
    @Override
    protected void onDestroy() {
        try {
            RoboGuice.destroyInjector(this);
        } finally {
            super.onDestroy();
            unbindService(serviceConnection);
        }
    }

    /**
     * Uses the cached profile if there is one; otherwise it fetches the current user, stores the
     * profile, and refreshes the song list. A cached profile triggers a refresh only when the
     * intent carries the update-tracks extra, which reloginWithUpdateTracks sets.
     */
    private void loginIfNeeded() {
        if (!setAvatarFromSharedPreference()) {
            Async.submit(new Async.Action<GetCurrentUserResponse>() {
                @Override
                public GetCurrentUserResponse doAction() throws IOException, NotLoggedInException {
                    return ApiWrapperImpl.getInstance(PlayerActivity.this).getCurrentUser();
                }

                @Override
                public void onSuccess(@NotNull GetCurrentUserResponse result) {
                    final SharedPreferences.Editor edit = PreferenceUtil.getSharedPreferences(PlayerActivity.this).edit();
                    if(result.getAvatarUrl() != null) {
                        // The avatar URL is saved with its photoType parameter changed from 4 to
                        // 5; a URL without that text is stored unchanged.
                        String avatar = result.getAvatarUrl().replace("photoType=4", "photoType=5");

                        edit.putString(AVATAR_KEY, avatar);
                    }
                    edit.putString(USER_NAME_KEY, result.getName());
                    edit.putString(USER_ID_KEY, result.getUid());
                    edit.apply();
                    setAvatarFromSharedPreference();
                    refreshUserSongs();
                }

                @Override
                public void onFail(
                        @Nullable GetCurrentUserResponse response, @Nullable Exception ex) {
                    Toast.makeText(getApplicationContext(), R.string.error_loading_tracks, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onNotLoggedIn() {
                    // Either the login screen replaces this activity, or silent authentication is
                    // tried; if that succeeds, this same action is submitted again and the
                    // download service is told so it can go on.
                    if (apiWrapper.mustStartAuthActivity()) {
                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        finish();
                    } else {
                        // The reference to this action is held so the token callback can resubmit
                        // the identical request after authentication.
                        final Async.Action retryAction = this;
                        apiWrapper.authenticate(getApplicationContext(), new OkTokenRequestListener() {
                            @Override
                            public void onSuccess(String token) {
                                Async.submit(retryAction);
                                if(downloadServiceBinder != null) {
                                    downloadServiceBinder.authenticationCompleted();
                                }
                            }

                            @Override
                            public void onError() {
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.auth_error,
                                        Toast.LENGTH_LONG)
                                        .show();
                                startActivity(AuthUtil.getLoginIntent(getApplicationContext(), true));
                                finish();
                            }

                            /**
                             * Called when user canceled the authorization process
                             */
                            @Override
                            public void onCancel() {
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.auth_error,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
            });
        } else if (getIntent().getBooleanExtra(AppConstants.EXTRA_KEY_UPDATE_TRACKS, false)) {
            refreshUserSongs();
        }
    }

    /**
     * Both getters return null until the matching service has connected.
     */
    public CoordinatorService.CoordinatorServiceBinder getCoordinatorServiceBinder() {
        return coordinatorServiceBinder;
    }

    public DownloadService.DownloadServiceBinder getDownloadServiceBinder() {
        return downloadServiceBinder;
    }

    /**
     * A single connection serves both services, so each call stores its binder by type; once both
     * binders are present and the coordinator's queue is empty, the queue is filled with every
     * track from the database, and a queue that already has tracks is left alone.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(service instanceof CoordinatorService.CoordinatorServiceBinder) {
                coordinatorServiceBinder = (CoordinatorService.CoordinatorServiceBinder) service;
            }
            else {
                // Any binder that is not a coordinator binder is cast to the download binder, so
                // only these two services may be bound through this connection.
                downloadServiceBinder = (DownloadService.DownloadServiceBinder) service;
            }
            if(downloadServiceBinder != null && coordinatorServiceBinder != null) {
                if(coordinatorServiceBinder.getQueue().length == 0) {
                    final List<TrackDb> trackInfos = TrackDatabaseHelper.getInstance(PlayerActivity.this).getAll();
                    coordinatorServiceBinder.addTracksToQueue(trackInfos);
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.e("onServiceDisconnected");
        }
    };

    /**
     * Stops the coordinator, then either sends the user to log in or loads up to 5000 tracks and
     * merges them into the track table. After that the album and artist tables are cleared and
     * refilled by two actions, and finishLoading runs once both have ended in success or failure,
     * rebuilding the play queue. The progress dialog is dismissed on every ending path.
     */
    public void refreshUserSongs() {
        if(coordinatorServiceBinder != null) {
            coordinatorServiceBinder.stop();
        }
        if (!apiWrapper.isAuthenticated()) {
            reloginWithUpdateTracks();
        } else {
            final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.loading_please_wait), true);
            Async.submit(new Async.Action<GetUserMusicResponse>() {
                private static final int MAX_UPDATE_SIZE = 5000;
                // Counts the album and artist loads still running; it is set to 2 before both are
                // submitted, and the one that brings it to zero calls finishLoading.
                private final AtomicInteger toDownloadItems = new AtomicInteger();

                @Override
                public GetUserMusicResponse doAction() throws IOException, NotLoggedInException {
                    final String id = apiWrapper.getCurrentUser().getUid();
                    final GetUserMusicResponse response = apiWrapper.getUserMusic(id, 0, MAX_UPDATE_SIZE);
                    // The merge happens inside doAction, so the track table is already updated
                    // before onSuccess clears and reloads albums and artists.
                    mergeTracks(response);
                    return response;
                }

                @Override
                public void onSuccess(@NotNull final GetUserMusicResponse result) {
                    final AlbumDatabaseHelper albumDatabaseHelper = AlbumDatabaseHelper.getInstance(PlayerActivity.this);
                    final ArtistDatabaseHelper artistDatabaseHelper = ArtistDatabaseHelper.getInstance(PlayerActivity.this);

                    // Album and artist tables are cleared before reloading, so entries the user no
                    // longer has vanish, and the game screen sees no artists until the artist load
                    // stores them.
                    albumDatabaseHelper.deleteAll();
                    artistDatabaseHelper.deleteAll();

                    // With zero tracks there is nothing to load, so the track table is cleared too
                    // and loading ends straight away without the counter.
                    if (result.getTotalTracks() == 0) {
                        TrackDatabaseHelper.getInstance(PlayerActivity.this).deleteAll();
                        finishLoading();
                    } else {
                        toDownloadItems.set(2);

                        Async.submit(new Async.BulkAction<GetAlbumResponse>() {
                            @Override
                            public List<GetAlbumResponse> doAction()
                                    throws IOException, NotLoggedInException {
                                final List<GetAlbumResponse> list = new ArrayList<>(result.getAlbums().size());
                                for (final AlbumReference albumReference : result.getAlbums()) {
                                    // Negative ids are skipped; the others are fetched one by one,
                                    // only error-free answers are stored, and every answer is
                                    // still added to the returned list.
                                    if(albumReference.getId() >= 0) {
                                        final GetAlbumResponse response = apiWrapper.getAlbum(albumReference.getId());
                                        if (!response.hasError()) {
                                            final AlbumInfo album = response.getAlbum();
                                            final String url = album.getImage();
                                            if (url != null) {
                                                // The last character of the image URL is replaced
                                                // with "1", so a URL ending in "0" becomes one
                                                // ending in "1"; an empty URL would make substring
                                                // throw.
                                                album.setImage(url.substring(0, url.length() - 1) + "1");
                                            }
                                            albumDatabaseHelper.insertOrReplace(album);
                                        }
                                        list.add(response);
                                    }
                                }
                                return list;
                            }

                            @Override
                            public void onSuccess(@NotNull final List<GetAlbumResponse> result) {
                                // Whichever of the two loads finishes second sees the counter fall
                                // from 1 to 0 and ends the loading.
                                if (toDownloadItems.decrementAndGet() == 0) {
                                    finishLoading();
                                }
                            }

                            @Override
                            public void onFail(@Nullable final List<GetAlbumResponse> response, @Nullable final Exception ex) {
                                // A failure still counts down, so one failed load does not leave
                                // the dialog open; the user also gets an error toast.
                                if (toDownloadItems.decrementAndGet() == 0) {
                                    finishLoading();
                                }
                                Logger.e("Update failed");
                                Toast.makeText(getApplicationContext(), R.string.error_loading_tracks, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onNotLoggedIn() {
                                // This path dismisses the dialog and sends the user to log in
                                // without counting down, so finishLoading is not called here.
                                dialog.dismiss();
                                reloginWithUpdateTracks();
                            }
                        });
                        Async.submit(new Async.BulkAction<GetArtistResponse>() {
                            @Override
                            public List<GetArtistResponse> doAction()
                                    throws IOException, NotLoggedInException {
                                // Same loop as for albums: negative ids are skipped, only
                                // error-free artists are stored with the last character of their
                                // image URL set to "1", and every answer goes into the list.
                                final List<GetArtistResponse> list = new ArrayList<>(result.getArtists().size());
                                for (final ArtistReference artistReference : result.getArtists()) {
                                    if(artistReference.getId() >= 0) {
                                        final GetArtistResponse response = apiWrapper.getArtist(artistReference.getId());
                                        if (!response.hasError()) {
                                            final ArtistInfo artist = response.getArtist();
                                            final String url = artist.getImage();
                                            if (url != null) {
                                                artist.setImage(url.substring(0, url.length() - 1) + "1");
                                            }
                                            artistDatabaseHelper.insertOrReplace(artist);
                                        }
                                        list.add(response);
                                    }
                                }
                                return list;
                            }

                            @Override
                            public void onSuccess(@NotNull final List<GetArtistResponse> result) {
                                if (toDownloadItems.decrementAndGet() == 0) {
                                    finishLoading();
                                }
                            }

                            @Override
                            public void onFail(@Nullable final List<GetArtistResponse> response, @Nullable final Exception ex) {
                                if (toDownloadItems.decrementAndGet() == 0) {
                                    finishLoading();
                                }
                                Logger.e("Update failed");
                                Toast.makeText(getApplicationContext(), R.string.error_loading_tracks, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onNotLoggedIn() {
                                dialog.dismiss();
                                reloginWithUpdateTracks();
                            }
                        });
                    }
                }

                // The queue is rebuilt from the whole track table only when the coordinator is
                // bound; the fragment is refreshed only while attached, and the first-launch flag
                // is stored as true once loading ends.
                private void finishLoading() {
                    if(coordinatorServiceBinder != null) {
                        coordinatorServiceBinder.clearQueue();
                        final List<TrackDb> trackInfos = TrackDatabaseHelper.getInstance(PlayerActivity.this).getAll();
                        coordinatorServiceBinder.addTracksToQueue(trackInfos);
                    }
                    if(currentFragment != null && currentFragment.isAdded()) {
                        currentFragment.notifyDatabaseChanged();
                        currentFragment.updateBottomPanel();
                    }
                    dialog.dismiss();
                    PreferenceUtil.getSharedPreferences(PlayerActivity.this).edit().putBoolean(AppConstants.FIRST_LAUNCH_KEY, true).apply();
                }

                @Override
                public void onFail(@Nullable final GetUserMusicResponse response, @Nullable final Exception ex) {
                    // A failure of the track request only logs and dismisses the dialog, so the
                    // existing tables and queue are kept.
                    Logger.e("Can't load user's tracks in SongsFragment : " + ex);
                    dialog.dismiss();
                }

                @Override
                public void onNotLoggedIn() {
                    dialog.dismiss();
                    reloginWithUpdateTracks();
                }
            });
        }
    }

    /**
     * Merges the server list into the local table like two sorted lists walked side by side: old
     * ids missing from the server are deleted, new ids are inserted, and matching ids get their
     * new list position. It relies on the old list being in ascending id order, the same order the
     * new list is sorted into. A null track list changes nothing.
     */
    private void mergeTracks(final GetUserMusicResponse result) {
        final TrackDatabaseHelper trackDatabaseHelper = TrackDatabaseHelper.getInstance(PlayerActivity.this);
        final List<TrackDb> oldTracks = trackDatabaseHelper.getAllSortedById();
        final List<Track> resultTracks = result.getTracks();
        if (resultTracks != null) {
            // Each track's position in the server's list is recorded before sorting, so the user's
            // own order survives as userListId; position 0 is the first track returned.
            for (int i = 0; i < resultTracks.size(); i++) {
                resultTracks.get(i).setUserListId(i);
            }
            Collections.sort(resultTracks, new Comparator<Track>() {
                @Override
                public int compare(final Track lhs, final Track rhs) {
                    return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() > rhs.getId() ? 1 : 0);
                }
            });
            // Example: old ids [2,5,7] and new [5,3,9] sorted to [3,5,9]. Since 3>2, 2 is deleted;
            // since 3<5, 3 is inserted; 5 matches and gets userListId 0; since 9>7, 7 is deleted;
            // old is then used up, so 9 is inserted.
            for (int i = 0, j = 0; i < oldTracks.size() || j < resultTracks.size(); ) {
                if (i == oldTracks.size()) {
                    final Track newTrack = resultTracks.get(j);
                    trackDatabaseHelper.insertOrReplace(newTrack);
                    j++;
                } else if (j == resultTracks.size()) {
                    final TrackDb oldTrack = oldTracks.get(i);
                    deleteTrack(trackDatabaseHelper, oldTrack);
                    i++;
                } else {
                    final Track newTrack = resultTracks.get(j);
                    final TrackDb oldTrack = oldTracks.get(i);
                    // On a match only userListId is updated on the stored record; its other fields
                    // stay as they were.
                    if (newTrack.getId() == oldTrack.getId()) {
                        oldTrack.setUserListId(newTrack.getUserListId());
                        oldTrack.update();
                        i++;
                        j++;
                    } else if (newTrack.getId() < oldTrack.getId()) {
                        trackDatabaseHelper.insertOrReplace(newTrack);
                        j++;
                    } else {
                        deleteTrack(trackDatabaseHelper, oldTrack);
                        i++;
                    }
                }
            }
        }
    }

    /**
     * The coordinator's cache entry is removed before the database row, when the service is bound,
     * so no cached copy outlives a deleted track.
     */
    private void deleteTrack(final TrackDatabaseHelper trackDatabaseHelper, final TrackDb oldTrack) {
        if (coordinatorServiceBinder != null) {
            coordinatorServiceBinder.removeFromCache(oldTrack);
        }
        trackDatabaseHelper.delete(oldTrack);
    }

    /**
     * Replaces this activity with the login screen and passes the update-tracks extra, the same
     * flag loginIfNeeded checks before refreshing the songs.
     */
    private void reloginWithUpdateTracks() {
        final Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra(AppConstants.EXTRA_KEY_UPDATE_TRACKS, true);
        startActivity(loginIntent);
        finish();
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }

    /**
     * Builds a request with a test device set and starts loading; it runs once in onCreate and
     * again after each close, so an ad is usually ready when onDrawerClosed checks.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        interstitialAd.loadAd(adRequest);
    }
}
