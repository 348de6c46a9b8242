/*
 * Each test starts from a signed-in player whose library has loaded. It then points the app's API
 * base URL at an AudioRelay in front of the stub server, so every later play call and audio
 * request passes through the relay and is recorded in relay.ranges. Tests start downloads through
 * the coordinator binder and poll with Host.idleUntil for database flags, notifications, wake
 * locks or relay counters. Saved files are compared byte for byte with what the server serves
 * directly. tearDown clears the default preferences and stops the relay before the server.
 */
package ru.zalvolio.okmusic.downloads;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.TestSupport;
import ru.zalvolio.okmusic.activities.DownloadCancelActivity;
import ru.zalvolio.okmusic.activities.LoginActivity;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.api.ApiWrapperImpl;
import ru.zalvolio.okmusic.fragments.SettingsFragment;
import ru.zalvolio.okmusic.fragments.SettingsPreferenceFragment;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.host.Host;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.services.download.DownloadError;
import ru.zalvolio.okmusic.services.download.DownloadService;
import ru.zalvolio.okmusic.services.download.DownloadTask;
import ru.zalvolio.okmusic.services.download.MusicDownloadListener;
import ru.zalvolio.okmusic.services.play.PlayerState;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;
import ru.zalvolio.okmusic.util.PreferenceUtil;
import ru.zalvolio.okmusic.util.StorageHelper;
import ru.zalvolio.okmusic.util.db_helpers.AlbumDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.ArtistDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background downloads, removal from the cache and the settings screen: through the player's
 * CoordinatorService, DownloadService, DownloadCancelActivity and the settings fragments, with the
 * stub server behind a relay that can bend its audio answers.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Twice TestSupport's timeout, because these waits cover whole downloads through the relay.
     */
    private static final long TIMEOUT_MS = 20000;

    private Application app;
    private MusicApiServer server;
    private AudioRelay relay;
    private PlayerActivity activity;
    private CoordinatorService.CoordinatorServiceBinder coordinator;
    /**
     * Track ids from each success broadcast, in the order they arrive. It is a copy-on-write list,
     * so iterating it while a broadcast adds an id does not throw.
     */
    private final List<Long> succeeded = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver succeededReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a broadcast without a track id, which no assertion expects.
            succeeded.add(intent.getLongExtra("track_id", -1));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startHost();
        // openPlayer runs before the relay exists, so sign-in and the library load go straight to
        // the server and leave nothing in relay.ranges.
        activity = TestSupport.openPlayer(server);
        coordinator = activity.getCoordinatorServiceBinder();
        // The library load ends by refilling the queue, which sets its current track.
        assertTrue(Host.idleUntil(() -> PreferenceUtil.getSharedPreferences(app).getBoolean("first_launch", false)
                && coordinator.getCurrentTrack() != null, TIMEOUT_MS));
        // The relay forwards to the server's own base URL and rewrites play answers to lead back
        // through itself.
        relay = new AudioRelay(server.getBaseUrl());
        // Uses commit, not apply, so the new base URL is stored before any download reads it.
        PreferenceUtil.getSharedPreferences(app).edit()
                .putString(ApiWrapperImpl.PREF_BASE_URL, relay.getBaseUrl()).commit();
        LocalBroadcastManager.getInstance(app).registerReceiver(succeededReceiver, new IntentFilter("action_download_succeded"));
    }

    @After
    public void tearDown() {
        // Clears settings such as Wi-Fi only so they do not carry into the next test. relay.stop
        // releases any held answer before its server closes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        relay.stop();
        server.stop();
    }

    /** Library tracks other than the queue's current one (whose download the service skips). */
    private List<TrackDb> tracks() {
        List<TrackDb> result = new ArrayList<>();
        for (TrackDb track : TrackDatabaseHelper.getInstance(app).getAll()) {
            // Compares ids rather than objects, because the coordinator's current track and the
            // database rows need not be the same instances.
            if (track.getId() != coordinator.getCurrentTrack().getId()) {
                result.add(track);
            }
        }
        return result;
    }

    private byte[] serverBytes(TrackDb track) throws Exception {
        // Gets the play URL from the app, which the relay has rewritten to itself, then swaps in
        // the server's base URL. The reference bytes then come straight from the server, are not
        // recorded in relay.ranges, and are not changed by the relay's settings.
        String url = ApiWrapperImpl.getInstance(app).play(track.getId()).getPlay();
        try (InputStream in = new URL(url.replace(relay.getBaseUrl(), server.getBaseUrl())).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    private static File file(TrackDb track) {
        return StorageHelper.getFileById(track.getId(), StorageHelper.FileTypes.MUSIC);
    }

    private boolean downloaded(TrackDb track) {
        // Looks the track up again, so the result is the flag the service wrote to the database.
        return TrackDatabaseHelper.getInstance(app).getById(track.getId()).getIsDownloaded();
    }

    private void download(TrackDb track) {
        coordinator.downloadInBackground(track);
        // Returns once the database flag is set, and fails the test after TIMEOUT_MS.
        assertTrue(Host.idleUntil(() -> downloaded(track), TIMEOUT_MS));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A shown notification with this title (null: any) naming the track (null: any), or null. */
    private Notification shown(String title, TrackDb track) {
        // Track notifications carry "artist - name" as their text, and the match compares the
        // whole string.
        for (Notification n : notifications().getAllNotifications()) {
            if ((title == null || title.equals(n.extras.getString(Notification.EXTRA_TITLE))) && (track == null
                    || (track.getArtistName() + " - " + track.getName()).equals(n.extras.getString(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void tracksDownloadOneAtATimeWithNotifications() throws Exception {
        List<TrackDb> tracks = tracks().subList(0, 3);
        // The relay holds each audio answer after 100000 bytes, so the first download stays
        // running while the others queue.
        relay.holdAfter = 100000;
        for (TrackDb track : tracks) {
            coordinator.downloadInBackground(track);
        }
        assertTrue(Host.idleUntil(() -> relay.holding && shown("Downloading", tracks.get(0)) != null, TIMEOUT_MS));
        // Notification 3 counts the queued tasks: three were started, one is running and two are
        // waiting.
        assertEquals("2 waiting", notifications().getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        // Only one audio request has been made, which shows downloads do not run side by side.
        assertEquals(1, relay.ranges.size());

        // The first success keeps the locks while tasks wait: the second answer is held to see it.
        // DownloadService is created last, so the latest wake lock is its own.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // release() also resets holdAfter to -1, so it is set again here to hold the second
        // answer.
        relay.release();
        relay.holdAfter = 100000;
        assertTrue(Host.idleUntil(() -> downloaded(tracks.get(0)) && relay.holding, TIMEOUT_MS));
        // The wake lock is still held between the first success and the second download.
        assertTrue(lock.isHeld());
        relay.release();
        assertTrue(Host.idleUntil(() -> succeeded.size() == 3, TIMEOUT_MS));
        for (TrackDb track : tracks) {
            assertTrue(succeeded.contains(track.getId()));
            assertTrue(downloaded(track));
            // Each saved file must equal the bytes the server serves directly.
            assertArrayEquals(serverBytes(track), FileUtils.readFileToByteArray(file(track)));
            assertTrue(shown("Download finished", track) != null && shown("Downloading", track) == null);
        }
        // With nothing left waiting, the count notification is gone and the wake lock is released.
        assertNull(notifications().getNotification(3));
        assertFalse(lock.isHeld());
    }

    @Test
    public void pauseRequeuesAndCancelFromTheNotificationDropsAll() throws Exception {
        List<TrackDb> tracks = tracks().subList(0, 3);
        relay.holdAfter = 100000;
        for (TrackDb track : tracks) {
            coordinator.downloadInBackground(track);
        }
        // A file of exactly 100000 bytes means the first answer is held at holdAfter.
        assertTrue(Host.idleUntil(() -> file(tracks.get(0)).length() == 100000, TIMEOUT_MS));
        // Pauses while the answer is held. After release the relay finishes that answer, and all
        // three tasks, the interrupted one included, are waiting again.
        activity.getDownloadServiceBinder().pauseDownloads();
        relay.release();
        assertTrue(Host.idleUntil(() -> relay.finished == 1
                && activity.getDownloadServiceBinder().getWaitingDownloadsCount() == 3, TIMEOUT_MS));
        // Nothing was appended after the pause, so the kept part is still 100000 bytes.
        assertEquals(100000, file(tracks.get(0)).length());

        // Resumed from the kept part, then held again and cancelled from the count notification.
        relay.holdAfter = 100000;
        // Resuming asks from one byte before the kept end, bytes=99999-. The relay holds after
        // another 100000 bytes, so the file grows to 99999 + 100000 = 199999.
        activity.getDownloadServiceBinder().continueDownloads();
        assertTrue(Host.idleUntil(() -> file(tracks.get(0)).length() == 199999
                && notifications().getNotification(3) != null, TIMEOUT_MS));
        Activity cancel = cancelFromTheCountNotification();
        // Cancelling removes the track's notification and the count notification, and the cancel
        // activity finishes itself.
        assertTrue(Host.idleUntil(() -> shown(null, tracks.get(0)) == null && notifications().getNotification(3) == null, TIMEOUT_MS));
        assertTrue(cancel.isFinishing());
        // The held answer is let go, so the relay counts its end as the second finished answer.
        relay.release();
        assertTrue(Host.idleUntil(() -> relay.finished == 2, TIMEOUT_MS));
        for (TrackDb track : tracks) {
            assertFalse(downloaded(track));
            assertNull(shown(null, track));
        }
        // The part downloaded before the cancel stays on disk.
        assertEquals(199999, file(tracks.get(0)).length());

        // The worker goes on, and the kept part makes a whole file.
        download(tracks.get(0));
        // Each request starts one byte before the kept length: no Range for the empty file, then
        // 100000 - 1, then 199999 - 1.
        assertEquals(Arrays.asList("none", "bytes=99999-", "bytes=199998-"), relay.ranges);
        assertArrayEquals(serverBytes(tracks.get(0)), FileUtils.readFileToByteArray(file(tracks.get(0))));
    }

    /** Taps the waiting-count notification and answers yes to cancelling all downloads. */
    private Activity cancelFromTheCountNotification() {
        // The count notification's content intent opens DownloadCancelActivity, whose dialog asks
        // before cancelling.
        Intent open = shadowOf(notifications().getNotification(3).contentIntent).getSavedIntent();
        assertEquals(DownloadCancelActivity.class.getName(), open.getComponent().getClassName());
        Activity cancel = Robolectric.buildActivity(DownloadCancelActivity.class, open).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return cancel;
    }

    @Test
    public void brokenDownloadResumesWithRangeAndA200RestartsTheFile() throws Exception {
        List<TrackDb> tracks = tracks();
        TrackDb broken = tracks.get(0);
        // The relay drops the connection after sending 300001 audio bytes.
        relay.breakAfter = 300001;
        coordinator.downloadInBackground(broken);
        assertTrue(Host.idleUntil(() -> shown("Download failed", null) != null, TIMEOUT_MS));
        assertEquals("Connection lost", shown("Download failed", null).extras.getString(Notification.EXTRA_TEXT));
        // The bytes received before the drop are kept, and the flag stays false.
        assertEquals(300001, file(broken).length());
        assertFalse(downloaded(broken));

        relay.breakAfter = -1;
        download(broken);
        // The retry asks from 300001 - 1 = 300000.
        assertEquals("bytes=300000-", relay.ranges.get(1));
        byte[] whole = serverBytes(broken);
        assertArrayEquals(whole, FileUtils.readFileToByteArray(file(broken)));

        // A whole file whose flag is lost: the last byte is asked for again and nothing is added.
        TrackDb reloaded = TrackDatabaseHelper.getInstance(app).getById(broken.getId());
        reloaded.setIsDownloaded(false);
        reloaded.update();
        download(reloaded);
        // For a whole file of n bytes whose flag was cleared, the app asks for bytes=(n-1)-, gets
        // the last byte again, and the file stays n bytes long.
        assertEquals("bytes=" + (whole.length - 1) + "-", relay.ranges.get(2));
        assertArrayEquals(whole, FileUtils.readFileToByteArray(file(broken)));

        // A downloaded track succeeds without a request.
        succeeded.clear();
        coordinator.downloadInBackground(reloaded);
        assertTrue(Host.idleUntil(() -> succeeded.contains(broken.getId()), TIMEOUT_MS));
        // Still three requests, because a track whose flag is set reports success without touching
        // the network.
        assertEquals(3, relay.ranges.size());

        // A server that ignores Range answers 200: the partial file is written anew.
        TrackDb restarted = tracks.get(1);
        // Writes a 5000-byte part of zeros, so any wrong merge would show up in the byte
        // comparison.
        FileUtils.writeByteArrayToFile(file(restarted), new byte[5000]);
        relay.ignoreRange = true;
        download(restarted);
        // The relay records the app's bytes=4999- before dropping it. The server's 200 answer
        // replaced the zeros with the whole file.
        assertEquals("bytes=4999-", relay.ranges.get(3));
        assertArrayEquals(serverBytes(restarted), FileUtils.readFileToByteArray(file(restarted)));

        // A 206 from another start than asked fails and leaves the kept part as it was.
        TrackDb shifted = tracks.get(2);
        FileUtils.writeByteArrayToFile(file(shifted), new byte[5000]);
        relay.ignoreRange = false;
        // The relay asks the server for bytes=0-, so the 206 answer starts at 0 although the app
        // asked from 4999.
        relay.rangeFromZero = true;
        coordinator.downloadInBackground(shifted);
        // Downloads run one at a time, so this one finishing means the shifted track's task has
        // already ended.
        download(tracks.get(3));
        // Index 4 is the shifted track's request, and index 5 belongs to the track downloaded
        // after it.
        assertEquals("bytes=4999-", relay.ranges.get(4));
        assertFalse(downloaded(shifted));
        // Still 5000 bytes: nothing from the mismatched answer was written.
        assertEquals(5000, file(shifted).length());
    }

    @Test
    public void serverFailureNotifiesAndASignInErrorWaitsForAuthSuccess() throws Exception {
        List<TrackDb> tracks = tracks();
        // The relay answers every audio request with 500.
        relay.fail = true;
        coordinator.downloadInBackground(tracks.get(0));
        // A failure notification appears and the track's own notification is removed.
        assertTrue(Host.idleUntil(() -> shown("Download failed", null) != null && shown(null, tracks.get(0)) == null, TIMEOUT_MS));
        assertFalse(downloaded(tracks.get(0)));

        relay.fail = false;
        // With the server's sign-ins revoked, notification 2 appears and the task stays waiting.
        // No new audio request is made, so relay.ranges still holds one entry.
        server.revokeAll();
        coordinator.downloadInBackground(tracks.get(1));
        assertTrue(Host.idleUntil(() -> notifications().getNotification(2) != null, TIMEOUT_MS));
        assertEquals(1, activity.getDownloadServiceBinder().getWaitingDownloadsCount());
        assertEquals(1, relay.ranges.size());

        // A successful sign-in lets the waiting download run without being started again.
        TestSupport.signIn();
        assertTrue(Host.idleUntil(() -> downloaded(tracks.get(1)), TIMEOUT_MS));
        assertArrayEquals(serverBytes(tracks.get(1)), FileUtils.readFileToByteArray(file(tracks.get(1))));

        // A failed play call is reported once, and the next download runs.
        List<DownloadError> failures = new CopyOnWriteArrayList<>();
        // The other callbacks are left empty, because only failures are recorded.
        activity.getDownloadServiceBinder().addListener(new MusicDownloadListener() {
            @Override
            public void onStart(DownloadTask task) {
            }

            @Override
            public void onProgressChanged(DownloadTask task, byte progress) {
            }

            @Override
            public void onCreate(DownloadTask task) {
            }

            @Override
            public void onSuccess(DownloadTask task) {
            }

            @Override
            public void onFailure(DownloadTask task, DownloadError error) {
                failures.add(error);
            }
        });
        // The relay answers play calls with 500 while audio is still relayed.
        relay.failPlay = true;
        coordinator.downloadInBackground(tracks.get(2));
        assertTrue(Host.idleUntil(() -> !failures.isEmpty(), TIMEOUT_MS));
        relay.failPlay = false;
        download(tracks.get(3));
        // The failed play call was reported exactly once, as LOGIN_ERROR, and the next download
        // still completed.
        assertEquals(Arrays.asList(DownloadError.LOGIN_ERROR), failures);
    }

    /** The songs list row that shows the track. */
    private View row(TrackDb track) {
        ListView list = activity.findViewById(R.id.list);
        // The list creates row views only when it is laid out, so it is measured and laid out at
        // 1080 by 5000 pixels before its children are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the track name shown in the view with id albumTextView.
            if (track.getName().equals(((TextView) row.findViewById(R.id.albumTextView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + track.getName());
    }

    @Test
    public void removeFromCacheDeletesTheFileButNotThePlayingTracks() throws Exception {
        TrackDb track = tracks().get(0);
        download(track);
        // The row's isCached view becomes visible once the download is recorded.
        assertTrue(Host.idleUntil(() -> row(track).findViewById(R.id.isCached).getVisibility() == View.VISIBLE, TIMEOUT_MS));
        succeeded.clear();
        // Removal returns true and deletes the file and clears the flag at once. The success
        // broadcast is sent again for the track, and the isCached view is hidden.
        assertTrue(coordinator.removeFromCache(track));
        assertFalse(file(track).exists());
        assertFalse(downloaded(track));
        assertTrue(Host.idleUntil(() -> succeeded.contains(track.getId())
                && row(track).findViewById(R.id.isCached).getVisibility() == View.GONE, TIMEOUT_MS));

        // The current track's cached file stays while it plays or is paused.
        TrackDb current = coordinator.getCurrentTrack();
        // Gives the current track a cached file of 1000 bytes.
        FileUtils.writeByteArrayToFile(file(current), new byte[1000]);
        coordinator.play();
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PLAYING, TIMEOUT_MS));
        // Removal is refused while the track plays. idleFor(0) lets the refusal's toast appear
        // before its text is read.
        assertFalse(coordinator.removeFromCache(current));
        idleFor(0);
        assertEquals("The playing track cannot be removed", ShadowToast.getTextOfLatestToast());
        coordinator.pause();
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PAUSED, TIMEOUT_MS));
        // Removal is also refused while paused, and the file stays.
        assertFalse(coordinator.removeFromCache(current));
        assertTrue(file(current).exists());
        coordinator.stop();
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.STOPPED, TIMEOUT_MS));
        // Removal is allowed once playback has stopped.
        assertTrue(coordinator.removeFromCache(current));
        assertFalse(file(current).exists());
    }

    private SettingsPreferenceFragment openSettings() {
        // A fragment transaction commit runs asynchronously, so the test then waits until the
        // inner preference fragment is in settings_preference_frame and has a view.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment()).commit();
        SettingsPreferenceFragment[] settings = new SettingsPreferenceFragment[1];
        assertTrue(Host.idleUntil(() -> (settings[0] = (SettingsPreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_preference_frame)) != null && settings[0].getView() != null, TIMEOUT_MS));
        return settings[0];
    }

    private static Preference click(SettingsPreferenceFragment settings, String key) {
        // performClick runs the preference's click handling as a tap would, which toggles switch
        // preferences.
        Preference preference = settings.getPreferenceManager().findPreference(key);
        preference.performClick();
        return preference;
    }

    @Test
    public void settingsShowUsageAndUserNameAndClearCacheEmptiesTheCache() {
        // Two downloads, so the cache holds at least their two files.
        download(tracks().get(0));
        download(tracks().get(1));
        SettingsPreferenceFragment settings = openSettings();
        Preference usage = settings.getPreferenceManager().findPreference("preference_usage");
        // The summary shows the total size as commons-io formats it, rounded down to whole units:
        // for example, 1536000 bytes is 1.46 MB and shows as "1 MB".
        String before = FileUtils.byteCountToDisplaySize(StorageHelper.getTotalSize());
        assertTrue(StorageHelper.getTotalSize() >= file(tracks().get(0)).length() + file(tracks().get(1)).length());
        assertEquals(before, usage.getSummary());
        // The log-out entry's summary shows the name of the stub server's user.
        assertEquals("Anna Listener", settings.getPreferenceManager().findPreference("preference_log_out").getSummary());

        // Clearing the cache empties the music directory, clears both flags and refreshes the
        // usage summary to the new, smaller size.
        click(settings, "preference_clear_cache");
        assertEquals(0, StorageHelper.getCacheDir(StorageHelper.FileTypes.MUSIC).listFiles().length);
        assertFalse(downloaded(tracks().get(0)) || downloaded(tracks().get(1)));
        assertEquals(FileUtils.byteCountToDisplaySize(StorageHelper.getTotalSize()), usage.getSummary());
        assertNotEquals(before, usage.getSummary());
    }

    private void wifi(SupplicantState state) {
        // Sent as a global broadcast, not a local one. The cast selects putExtra's Parcelable
        // overload for the supplicant state.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
    }

    /** Idles for a while: long enough for a download that should wait to have begun. */
    private static void idleFor(long ms) {
        // The condition never holds, so this idles for the whole time given.
        Host.idleUntil(() -> false, ms);
    }

    /** On mobile data, switches "Wi-Fi only" on in the settings screen, which it returns. */
    private SettingsPreferenceFragment wifiOnlyOnMobileData() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected mobile one, so the Wi-Fi only setting holds
        // downloads back.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        SettingsPreferenceFragment settings = openSettings();
        click(settings, "preference_wi_fi_only");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_wi_fi_only", false));
        // Lets the change to the setting be handled before any download starts.
        idleFor(0);
        return settings;
    }

    @Test
    public void wifiOnlyDownloadsWaitForWifiOrTheSettingSwitchedOff() {
        SettingsPreferenceFragment settings = wifiOnlyOnMobileData();

        TrackDb first = tracks().get(0);
        coordinator.downloadInBackground(first);
        // After 1500 ms there is no audio request and one task is waiting: on mobile data the
        // download is held back.
        idleFor(1500);
        assertTrue(relay.ranges.isEmpty());
        assertEquals(1, activity.getDownloadServiceBinder().getWaitingDownloadsCount());
        // Wi-Fi reaching COMPLETED lets the waiting download run.
        wifi(SupplicantState.COMPLETED);
        assertTrue(Host.idleUntil(() -> downloaded(first), TIMEOUT_MS));

        // After the disconnect the second download waits, and relay.ranges still holds only the
        // first track's request.
        wifi(SupplicantState.DISCONNECTED);
        idleFor(0);
        TrackDb second = tracks().get(1);
        coordinator.downloadInBackground(second);
        idleFor(1500);
        assertEquals(1, relay.ranges.size());
        // Switching the setting off lets the waiting download run even on mobile data.
        click(settings, "preference_wi_fi_only");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_wi_fi_only", true));
        assertTrue(Host.idleUntil(() -> downloaded(second), TIMEOUT_MS));
    }

    @Test
    public void downloadsGoOnAfterCancelsAndPastThePlayingOrNoCurrentTrack() {
        List<TrackDb> tracks = tracks();
        // Cancel all while two downloads wait for wi-fi; then the wi-fi comes.
        wifiOnlyOnMobileData();
        coordinator.downloadInBackground(tracks.get(0));
        coordinator.downloadInBackground(tracks.get(1));
        // Waits until both downloads are queued and counted.
        assertTrue(Host.idleUntil(() -> notifications().getNotification(3) != null
                && activity.getDownloadServiceBinder().getWaitingDownloadsCount() == 2, TIMEOUT_MS));
        cancelFromTheCountNotification();
        assertTrue(Host.idleUntil(() -> activity.getDownloadServiceBinder().getWaitingDownloadsCount() == 0, TIMEOUT_MS));
        // After the cancel, Wi-Fi arriving runs only the new download. The cancelled downloads
        // never make a request.
        wifi(SupplicantState.COMPLETED);
        download(tracks.get(2));

        // Downloading it again ends at once, with no request, and frees the lock.
        // DownloadService is created last, so the latest wake lock is its own.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The track is already downloaded, so the service ends at once and releases its wake lock.
        coordinator.downloadInBackground(tracks.get(2));
        assertTrue(Host.idleUntil(() -> !lock.isHeld(), TIMEOUT_MS));

        // The playing track's download is skipped, its stream saves it: no count stays, no lock.
        coordinator.play();
        assertTrue(Host.idleUntil(coordinator::isPlaying, TIMEOUT_MS));
        TrackDb playing = coordinator.getCurrentTrack();
        // The playing track's download is skipped: the count notification goes, the lock is
        // released and the flag stays false.
        coordinator.downloadInBackground(playing);
        assertTrue(Host.idleUntil(() -> notifications().getNotification(3) == null && !lock.isHeld(), TIMEOUT_MS));
        assertFalse(downloaded(playing));

        // A cancel with nothing running, then a play queue with no current track.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BROADCAST_CANCEL_DOWNLOADS"));
        idleFor(0);
        // With no current track in the queue, downloads still run.
        coordinator.clearQueue();
        download(tracks.get(3));
        // The whole test makes two audio requests, for tracks.get(2) and tracks.get(3). The
        // cancelled, repeated and skipped downloads made none.
        assertEquals(2, relay.ranges.size());
    }

    @Test
    public void aDestroyedServiceReleasesItsLocks() {
        // A service of its own, whose paused task holds the latest wake lock until the destroy.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        // onBind(null) returns the binder directly, without the activity's service connection.
        DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) service.get().onBind(null);
        // Pauses first, so the added task waits and keeps the wake lock.
        binder.pauseDownloads();
        binder.addTask(new DownloadTask(tracks().get(0), 100));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.destroy();
        // Destroying the service releases the lock.
        assertFalse(lock.isHeld());
    }

    @Test
    public void logOutStopsAndWipesEverythingAndOpensSignIn() {
        // A cached file and a playing track, so log-out has something to stop and delete.
        download(tracks().get(0));
        coordinator.play();
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PLAYING, TIMEOUT_MS));
        SettingsPreferenceFragment settings = openSettings();
        assertTrue(StorageHelper.getTotalSize() > 0);

        // Log-out opens sign-in, finishes the player, stops playback and empties the queue. It
        // also requires a new sign-in, deletes the cached files and empties the three tables.
        click(settings, "preference_log_out");
        Intent[] next = new Intent[1];
        assertTrue(Host.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, TIMEOUT_MS));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(PlayerState.STOPPED, coordinator.getCurrentPlayingState());
        assertEquals(0, coordinator.getQueue().length);
        assertTrue(ApiWrapperImpl.getInstance(app).mustStartAuthActivity());
        assertEquals(0, StorageHelper.getTotalSize());
        assertTrue(TrackDatabaseHelper.getInstance(app).getAll().isEmpty());
        assertTrue(AlbumDatabaseHelper.getInstance(app).getAll().isEmpty());
        assertTrue(ArtistDatabaseHelper.getInstance(app).getAll().isEmpty());

        // Signing in again loads the user and the user's library, as the first sign-in does.
        TestSupport.openPlayer(server);
        assertEquals(server.getUserTrackIds().size(), TrackDatabaseHelper.getInstance(app).getAll().size());
        // The user's name is stored again after the new sign-in.
        assertEquals("Anna Listener", PreferenceUtil.getSharedPreferences(app).getString(PlayerActivity.USER_NAME_KEY, null));
    }
}
