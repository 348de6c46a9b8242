/*
 * Robolectric tests for app startup and for PlayerActivity's side menu, toolbar search, account
 * header, premium popup and purchase, ads, rate dialog and analytics events. Each test signs in or
 * opens the player through TestSupport against a server started in setUp. Reflection helpers read
 * private fields such as drawer and accountHeader, and change static state in SettingsFacade,
 * StorageHelper and BillingClient. Results are read from Robolectric shadows (shown dialogs,
 * toasts, log lines, started intents) and from FirebaseAnalytics.getLoggedEvents. An index is
 * marked before each action, so only events logged after it count. tearDown puts the static ads
 * and purchase state back, because the premium test changes it.
 */
package ru.zalvolio.okmusic.menu;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.RoboGuice;
import ru.zalvolio.okmusic.App;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.TestSupport;
import ru.zalvolio.okmusic.activities.LoginActivity;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.api.ApiWrapper;
import ru.zalvolio.okmusic.fragments.GameFragment;
import ru.zalvolio.okmusic.fragments.SearchFragment;
import ru.zalvolio.okmusic.fragments.SettingsFragment;
import ru.zalvolio.okmusic.fragments.SettingsPreferenceFragment;
import ru.zalvolio.okmusic.fragments.SongsFragment;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.host.Host;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.services.download.DownloadService;
import ru.zalvolio.okmusic.services.play.PlayService;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;
import ru.zalvolio.okmusic.util.AnalyticsHelper;
import ru.zalvolio.okmusic.util.PreferenceUtil;
import ru.zalvolio.okmusic.util.SettingsFacade;
import ru.zalvolio.okmusic.util.StorageHelper;
import ru.zalvolio.okmusic.util.db_helpers.ArtistDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App start, the player's side menu, profile header and toolbar search, the remove-ads purchase,
 * ads, rate us, analytics and remote config.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest {

    /**
     * Short alias that the static helpers and lambdas share.
     */
    private static final long TIMEOUT_MS = TestSupport.TIMEOUT_MS;

    private MusicApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startHost();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clears the premium product and sets ADS_DISABLED back to true, since both are static and
        // the premium test changes them.
        setPremiumOwned(false);
        PlayerActivity.ADS_DISABLED = true;
    }

    @Test
    public void appStartPreparesStorageImagesAndServicesEvenWithoutSharedStorage() throws Exception {
        // The image loader is a process-wide singleton that an earlier test's App may have set up.
        ImageLoader.getInstance().destroy();
        // Runs the real application setup a second time on the test application.
        app.onCreate();
        File storage = app.getExternalFilesDir(null);
        assertTrue(new File(storage, "MUSIC").isDirectory());
        assertEquals(new File(storage, "PICTURE"), StorageHelper.getCacheDir(StorageHelper.FileTypes.PICTURE));
        assertTrue(new File(storage, "PICTURE").isDirectory());
        assertNotNull(RoboGuice.getInjector(app).getInstance(ApiWrapper.class));
        assertTrue(ImageLoader.getInstance().isInited());
        // The image loader's disk cache is the same PICTURE folder that StorageHelper reports.
        assertEquals(new File(storage, "PICTURE"), ImageLoader.getInstance().getDiskCache().getDirectory());
        // Drains the started-service queue, so the later call sees only the starts from the second
        // App.
        assertStartedServices();

        // No shared storage: a toast, no folders, and the services still start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // Clears the cached storage path and the per-type folder map, so the next App recomputes
        // them rather than reusing the first run's folders.
        setStatic(SettingsFacade.class, "storagePath", null);
        ((Map<?, ?>) getStatic(StorageHelper.class, "typeRootMap")).clear();
        // A fresh App is attached to the same base context in its initializer, so that its
        // onCreate has a context to work with.
        new App() {
            {
                attachBaseContext(app.getBaseContext());
            }
        }.onCreate();
        assertEquals(app.getString(R.string.storage_path_failure), ShadowToast.getTextOfLatestToast());
        // Without shared storage, no music folder is resolved, so the cache directory is null.
        assertNull(StorageHelper.getCacheDir(StorageHelper.FileTypes.MUSIC));
        assertStartedServices();
    }

    @Test
    public void sideMenuOpensEachScreenAndToolbarSearchAndProfileHeaderWork() throws Exception {
        PlayerActivity activity = TestSupport.openPlayer(server);
        // The drawer is a private field of the activity, read by reflection.
        Drawer drawer = (Drawer) getField(activity, "drawer");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Songs: search as you type filters the list.
        assertScreen(activity, SongsFragment.class, R.string.left_menu_songs, true);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Submit is false, so this checks filtering while typing, not a submitted search.
        searchView.setQuery("low tide", false);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Low Tide", ((TrackDb) list.getAdapter().getItem(0)).getName());
        // A cleared search (null query) shows every track again.
        ((SongsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).search(null);
        assertEquals(server.getUserTrackIds().size(), list.getAdapter().getCount());

        // Drawer ids used here: 1 songs, 2 downloaded, 3 search, 4 game, 5 rate us, 6 settings, 7
        // remove ads. The second argument fires the item's click handler.
        drawer.setSelection(2L, true);
        assertScreen(activity, SongsFragment.class, R.string.left_menu_downloaded, true);

        // Search: the server search runs on submit.
        drawer.setSelection(3L, true);
        assertScreen(activity, SearchFragment.class, R.string.left_menu_search, true);
        // The toolbar menu is rebuilt for each screen, so the search view is fetched again.
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        searchView.setQuery("tide", true);
        // The results list is looked up again on each poll, because the fragment's view may not
        // exist yet.
        assertTrue(Host.idleUntil(() -> {
            ListView results = activity.findViewById(R.id.list);
            return results != null && results.getAdapter() != null && results.getAdapter().getCount() > 0;
        }, TIMEOUT_MS));

        drawer.setSelection(6L, true);
        assertScreen(activity, SettingsFragment.class, R.string.left_menu_settings, false);
        // The settings screen leaves the toolbar menu empty.
        assertEquals(0, toolbar.getMenu().size());

        // Game: refused while there are no artists.
        ArtistDatabaseHelper artists = ArtistDatabaseHelper.getInstance(activity);
        // Artists come from the asynchronous library refresh, so the game is opened only after
        // they arrive.
        assertTrue(Host.idleUntil(() -> !artists.getAll().isEmpty(), TIMEOUT_MS));
        drawer.setSelection(4L, true);
        assertScreen(activity, GameFragment.class, R.string.left_menu_game, false);
        artists.deleteAll();
        // Going back to songs first means the refused game selection should leave songs showing,
        // as the assertion below checks.
        drawer.setSelection(1L, true);
        drawer.setSelection(4L, true);
        assertEquals(activity.getString(R.string.game_no_artists), ShadowToast.getTextOfLatestToast());
        assertScreen(activity, SongsFragment.class, R.string.left_menu_songs, true);

        // Rate us opens the rate dialog.
        drawer.setSelection(5L, true);
        rateDialog();

        // Remove ads starts the purchase flow for the known product.
        drawer.setSelection(7L, true);
        // The purchase flow is detected through its log line under the BillingClient tag.
        assertTrue(logged("BillingClient", "Purchase flow for premium"));

        // Profile header: loaded from the server, stored, shown, and opens the profile page.
        SharedPreferences preferences = PreferenceUtil.getSharedPreferences(activity);
        assertEquals("Anna Listener", preferences.getString(PlayerActivity.USER_NAME_KEY, null));
        AccountHeader header = (AccountHeader) getField(activity, "accountHeader");
        assertEquals("Anna Listener", shownName(header));
        // The profile icon's URI asks for photoType=5.
        assertTrue(header.getActiveProfile().getIcon().getUri().toString().contains("photoType=5"));
        header.getView().performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        // The profile page URL is PROFILE_BASE_URL followed by the signed-in user's id, 570001.
        assertEquals(PlayerActivity.PROFILE_BASE_URL + "570001", profile.getDataString());

        // The next start shows the stored user at once.
        preferences.edit().putString(PlayerActivity.USER_NAME_KEY, "Stored Name").commit();
        // This check runs right after setup with no wait, so the name must come from preferences
        // and not from the server.
        PlayerActivity next = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        AccountHeader nextHeader = (AccountHeader) getField(next, "accountHeader");
        assertEquals("Stored Name", shownName(nextHeader));

        // Recreated by the system (e.g. after process death), the downloaded list stays so.
        drawer.setSelection(2L, true);
        // Lets the selection's fragment transaction run before the state is saved.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(activity, state);
        // Recreated from the saved bundle without an intent, as the system would do it; create and
        // start are enough to build the list.
        PlayerActivity restored = Robolectric.buildActivity(PlayerActivity.class).create(state).start().get();
        // No track is downloaded here, so an empty list shows the downloaded screen came back
        // rather than all songs.
        assertEquals(0, ((ListView) restored.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void logOutEndsWhenTheSettingsScreenIsDetachedMeanwhile() throws Exception {
        PlayerActivity activity = TestSupport.openPlayer(server);
        ((Drawer) getField(activity, "drawer")).setSelection(6L, true);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.settings_preference_frame);
        ((SettingsPreferenceFragment) settings).getPreferenceManager().findPreference("preference_log_out").performClick();
        activity.getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        Intent[] next = new Intent[1];
        // The log out must still reach LoginActivity, clear the track table and dismiss its dialog
        // without its fragment.
        assertTrue(Host.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, TIMEOUT_MS));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(TrackDatabaseHelper.getInstance(app).getAll().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void premiumPopupOnTwelfthStartAndPaidPurchaseSwitchesAdsOff() throws Exception {
        // Signs in without opening a player, so the player built below is the start that gets
        // counted.
        TestSupport.signIn();
        SharedPreferences preferences = PreferenceUtil.getSharedPreferences(app);
        // A stored start count of 12 makes the start below show the first premium popup; the
        // analytics test uses 31 for the second one.
        preferences.edit().putInt(PlayerActivity.APP_START_COUNT, 12).commit();
        int mark = FirebaseAnalytics.getLoggedEvents().size();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        android.support.v7.app.AlertDialog popup = waitForPremiumPopup();
        click(popup, AlertDialog.BUTTON_POSITIVE);
        assertTrue(loggedEvent(mark, "buy_premium_popup_showed", "yes_first"));
        assertTrue(logged("BillingClient", "Purchase flow for premium"));
        // Unpaid: ads stay on.
        assertFalse(PlayerActivity.ADS_DISABLED);
        assertFalse(preferences.getBoolean(PlayerActivity.ADS_DISABLED_KEY, false));
        // The remove-ads item, id 7, is still in the drawer.
        assertNotNull(((Drawer) getField(activity, "drawer")).getDrawerItem(7L));

        // Paid (set by the test): ads off and stored, no remove-ads item at the next start.
        setPremiumOwned(true);
        // This start finds the owned product and turns ads off asynchronously, so the wait covers
        // both the static flag and the stored preference.
        Robolectric.buildActivity(PlayerActivity.class).setup();
        assertTrue(Host.idleUntil(() -> PlayerActivity.ADS_DISABLED
                && preferences.getBoolean(PlayerActivity.ADS_DISABLED_KEY, false), TIMEOUT_MS));
        PlayerActivity next = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // With ads stored as off, the next start builds the drawer without the remove-ads item.
        assertNull(((Drawer) getField(next, "drawer")).getDrawerItem(7L));
    }

    @Test
    public void bannersAndInterstitialAreRequestedWhileAdsAreOnAndGoneWhenOff() {
        PlayerActivity activity = TestSupport.openPlayer(server);
        AdView banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner was asked to load at least one ad.
        assertFalse(banner.getRequests().isEmpty());
        assertTrue(logged("InterstitialAd", "requested"));

        // Only the stored preference is set; the new activity must read it when it starts.
        PreferenceUtil.getSharedPreferences(app).edit().putBoolean(PlayerActivity.ADS_DISABLED_KEY, true).commit();
        PlayerActivity noAds = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Waits until the ad view exists before its visibility is checked.
        assertTrue(Host.idleUntil(() -> noAds.findViewById(R.id.adView) != null, TIMEOUT_MS));
        AdView gone = noAds.findViewById(R.id.adView);
        assertEquals(View.GONE, gone.getVisibility());
        assertTrue(gone.getRequests().isEmpty());
    }

    @Test
    public void rateDialogShowsWhenDueAndFromMenuAndAnswersAreLogged() throws Exception {
        // The rate library keeps its own preferences file; mode 0 is private.
        SharedPreferences rate = app.getSharedPreferences("RateThisApp", 0);
        // Installed 8 days ago with 9 launches recorded; the start below raises the count to 10
        // and shows the dialog.
        rate.edit().putLong("rta_install_date", System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
                .putInt("rta_launch_times", 9).commit();
        int mark = FirebaseAnalytics.getLoggedEvents().size();
        TestSupport.signIn();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals(10, rate.getInt("rta_launch_times", 0));
        // Neutral is logged as "later".
        click(rateDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(loggedEvent(mark, "rate_us_popup_showed", "later"));

        Drawer drawer = (Drawer) getField(activity, "drawer");
        // Answers and buttons pair by index: negative is logged as "no", positive as "yes".
        String[] answers = {"no", "yes"};
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
        for (int i = 0; i < answers.length; i++) {
            drawer.setSelection(5L, true);
            click(rateDialog(), buttons[i]);
            assertTrue(loggedEvent(mark, "rate_us_popup_showed", answers[i]));
        }
        // Opening the dialog from the menu also logs the side menu choice RateUs.
        assertTrue(loggedEvent(mark, "side_menu_selected", "RateUs"));
    }

    @Test
    public void analyticsEventsReachTheServiceAndRemoteConfigDefaultsTimeThePopup() throws Exception {
        int mark = FirebaseAnalytics.getLoggedEvents().size();
        AnalyticsHelper.sideMenuSelected(app, "Songs");
        AnalyticsHelper.openApp(app, 3);
        AnalyticsHelper.rateUs(app, "yes");
        AnalyticsHelper.buyPremiumPopup(app, "no_first");
        AnalyticsHelper.songsFragmentToolbar(app, true, "refresh");
        AnalyticsHelper.songsFragmentToolbar(app, false, "refresh");
        AnalyticsHelper.slidingPanel(app, true);
        AnalyticsHelper.slidingPanel(app, false);
        AnalyticsHelper.slidingPanelEvent(app, "next");
        AnalyticsHelper.playlist(app, "shuffle");
        AnalyticsHelper.game(app, "undo");
        AnalyticsHelper.songContextMenu(app, "download");
        // Expected pairs in call order. A toolbar call with true logs songs_fragment_toolbar and
        // with false logs downloaded_fragment_toolbar; slidingPanel true gives expanded and false
        // gives collapsed; openApp(app, 3) gives the item "3".
        String[][] expected = {{"side_menu_selected", "Songs"}, {"app_opened", "3"},
                {"rate_us_popup_showed", "yes"}, {"buy_premium_popup_showed", "no_first"},
                {"songs_fragment_toolbar", "refresh"}, {"downloaded_fragment_toolbar", "refresh"},
                {"sliding_panel", "expanded"}, {"sliding_panel", "collapsed"}, {"sliding_panel", "next"},
                {"playlist", "shuffle"}, {"game", "undo"}, {"song_context_menu", "download"}};
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getLoggedEvents();
        // The exact count after the mark shows that each helper call logs exactly one event.
        assertEquals(mark + expected.length, events.size());
        for (int i = 0; i < expected.length; i++) {
            FirebaseAnalytics.LoggedEvent event = events.get(mark + i);
            assertEquals(expected[i][0], event.name);
            // ITEM_NAME is compared as text, so a number such as 3 matches "3".
            assertEquals(expected[i][1], String.valueOf(event.params.get(FirebaseAnalytics.Param.ITEM_NAME)));
        }

        // The fetch fails, so the second popup comes at the 31st start from the XML defaults.
        TestSupport.signIn();
        // The count is set to 31, and the app_opened event below reports 31.
        PreferenceUtil.getSharedPreferences(app).edit().putInt(PlayerActivity.APP_START_COUNT, 31).commit();
        mark = FirebaseAnalytics.getLoggedEvents().size();
        Robolectric.buildActivity(PlayerActivity.class).setup();
        assertTrue(loggedEvent(mark, "app_opened", "31"));
        click(waitForPremiumPopup(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(loggedEvent(mark, "buy_premium_popup_showed", "no_second"));
    }

    private void assertStartedServices() {
        // Collects every queued service start; contains is used, so order and extra services don't
        // matter, and the list becomes the failure message.
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(CoordinatorService.class.getName())
                && started.contains(PlayService.class.getName()) && started.contains(DownloadService.class.getName()));
    }

    private static void assertScreen(PlayerActivity activity, Class<? extends Fragment> type, int title, boolean search) {
        // Runs the pending fragment transaction from the drawer selection before the screen is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(type, fragment.getClass());
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search item's presence in the toolbar menu must match the expected flag.
        assertEquals(search, toolbar.getMenu().findItem(R.id.search) != null);
    }

    private static android.support.v7.app.AlertDialog waitForPremiumPopup() {
        // The premium popup is an appcompat AlertDialog, which tells it apart from the framework
        // rate dialog; its message text is checked as well.
        assertTrue(Host.idleUntil(() -> shown(android.support.v7.app.AlertDialog.class) != null, TIMEOUT_MS));
        android.support.v7.app.AlertDialog popup = shown(android.support.v7.app.AlertDialog.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.premium_popup),
                ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        return popup;
    }

    /** The rate dialog: a framework AlertDialog (the library refresh's progress dialog is another). */
    private static AlertDialog rateDialog() {
        AlertDialog dialog = shown(AlertDialog.class);
        // Fails at once when no framework AlertDialog is showing.
        assertNotNull(dialog);
        return dialog;
    }

    /** The latest dialog of exactly this class that is showing, or null. */
    private static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so the latest matching dialog that is still showing
        // wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            // Compares exact classes rather than instanceof, so the framework and appcompat
            // AlertDialog never match each other.
            if (dialogs.get(i).getClass() == type && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void click(Dialog dialog, int button) {
        // Framework and appcompat dialogs have separate getButton methods, so the cast follows the
        // dialog's class.
        View view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean loggedEvent(int from, String name, String item) {
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getLoggedEvents();
        // Only events from index from onward count, and any matching one is enough, in any order.
        for (FirebaseAnalytics.LoggedEvent event : events.subList(from, events.size())) {
            Bundle params = event.params;
            if (event.name.equals(name) && item.equals(String.valueOf(params.get(FirebaseAnalytics.Param.ITEM_NAME)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean logged(String tag, String text) {
        // Searches every log line of the tag in the whole test, with no mark, so an earlier
        // message also matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static Object getField(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null owner reads the static value.
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null owner writes the static value.
        field.set(null, value);
    }

    /** Marks the premium product owned in the billing stand-in, as a purchase would: test code only. */
    @SuppressWarnings("unchecked")
    private static void setPremiumOwned(boolean owned) throws Exception {
        // The set of owned products is a private static field of BillingClient.
        Field field = BillingClient.class.getDeclaredField("ownedSkus");
        field.setAccessible(true);
        Set<String> ownedSkus = (Set<String>) field.get(null);
        synchronized (ownedSkus) {
            if (owned) {
                // "premium" is the product id that the purchase flow logs.
                ownedSkus.add("premium");
            } else {
                ownedSkus.remove("premium");
            }
        }
    }

    /** The user name that the side menu's header shows. */
    private static String shownName(AccountHeader header) {
        // Reads the name from the header's TextView by the drawer library's own id.
        return ((TextView) header.getView().findViewById(
                com.mikepenz.materialdrawer.R.id.material_drawer_account_header_name)).getText().toString();
    }
}
