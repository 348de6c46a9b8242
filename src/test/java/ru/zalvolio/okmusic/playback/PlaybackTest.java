/*
 * Robolectric tests that drive playback through the coordinator binder, which they take from the
 * player activity opened against a stub music API server started for each test. setUp stores the
 * shadow of every MediaPlayer the app creates in player, so assertions always follow the most
 * recently created player. The helpers tap list rows and poll with Host.idleUntil until the
 * coordinator reports the wanted state. Cases cover streaming through a local proxy into the
 * cache, notification controls, queue ends and repeat, headset, call and audio-focus
 * interruptions, file versus stream sources, refusals, and saving and restoring the queue.
 * Reflection reaches private fields of the service that encloses the binder.
 */
package ru.zalvolio.okmusic.playback;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.TestSupport;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.api.ApiWrapperImpl;
import ru.zalvolio.okmusic.dto.Track;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.host.Host;
import ru.zalvolio.okmusic.queue.TrackQueue;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.services.coordinator.QueueSaver;
import ru.zalvolio.okmusic.services.play.PlayService;
import ru.zalvolio.okmusic.services.play.PlayServiceListener;
import ru.zalvolio.okmusic.services.play.PlayerState;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;
import ru.zalvolio.okmusic.util.JsonHelper;
import ru.zalvolio.okmusic.util.PreferenceUtil;
import ru.zalvolio.okmusic.util.StorageHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through the coordinator's binder, as the songs list and the panel drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Upper bound for the waits on asynchronous playback state; the short fixed idles elsewhere
     * use their own smaller bounds.
     */
    private static final long TIMEOUT_MS = 20000;

    private MusicApiServer server;
    private Application app;
    /**
     * Replaced by the create listener whenever the app builds a new MediaPlayer, so after a track
     * change it points at the new player's shadow.
     */
    private ShadowMediaPlayer player;
    private PlayerActivity activity;
    private CoordinatorService.CoordinatorServiceBinder coordinator;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before the activity opens, so the first MediaPlayer the app creates is
        // already captured.
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player = shadow);
        // The host must be running before the activity is opened against it.
        server = TestSupport.startHost();
        activity = TestSupport.openPlayer(server);
        coordinator = activity.getCoordinatorServiceBinder();
    }

    @After
    public void tearDown() {
        // Stops the stub server started in setUp.
        server.stop();
    }

    /** Taps row {@code position} of the songs list and waits until its track plays. */
    private TrackDb tap(int position) {
        ListView list = activity.findViewById(R.id.list);
        TrackDb track = (TrackDb) list.getAdapter().getItem(position);
        // Clicks with no view, passing the row index as both position and id.
        list.performItemClick(null, position, position);
        waitPlaying(track);
        return track;
    }

    private void waitPlaying(TrackDb track) {
        // All three conditions must hold together: coordinator state, current track id and the
        // shadow player really playing; the result is whether they held within the timeout.
        boolean playing = Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PLAYING
                && coordinator.getCurrentTrack().getId() == track.getId() && player.isReallyPlaying(), TIMEOUT_MS);
        // The message carries the state, current id, player state and latest toast, so a failed
        // wait shows why.
        assertTrue("waiting for track " + track.getId() + ": state " + coordinator.getCurrentPlayingState()
                + ", current " + coordinator.getCurrentTrack().getId() + ", player " + player.getState()
                + ", toast " + ShadowToast.getTextOfLatestToast(), playing);
    }

    private Notification notification(int id) {
        // Reads a posted notification by id from the shadow NotificationManager; the close test
        // relies on it being null once the notification is removed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void tapStreamsThroughTheCacheWithNotificationAndControls() throws Exception {
        // Collects the track ids of download-success local broadcasts; a broadcast without the
        // extra adds 0.
        List<Long> downloaded = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded.add(intent.getLongExtra("track_id", 0));
            }
        }, new IntentFilter("action_download_succeded"));
        ListView list = activity.findViewById(R.id.list);
        TrackDb track = tap(2);
        TrackDb[] queue = coordinator.getQueue();
        assertEquals(list.getAdapter().getCount(), queue.length);
        assertEquals(2, coordinator.getCurrentPosition());
        assertTrue(coordinator.isPlaying());

        // The notification shows the track and its buttons reach the coordinator.
        View big = notification(1).bigContentView.apply(app, new FrameLayout(app));
        assertEquals(track.getName(), ((TextView) big.findViewById(R.id.notification_title)).getText().toString());
        assertEquals(track.getArtistName(), ((TextView) big.findViewById(R.id.notification_artist)).getText().toString());
        // The binder's enclosing service holds the RemoteControlClient, reached through two
        // reflective reads.
        RemoteControlClient remote = (RemoteControlClient) field(field(coordinator, "this$0"), "remoteControlClient");
        assertEquals(track.getName(), remote.editMetadata(false).getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null));

        // Seeking past the cached part is ignored.
        assertEquals(0, coordinator.getCurrentProgress().downloadProgress);
        // Seek takes a percent of the track: 50 % of 205 s is 102.5 s, past the nothing yet
        // cached.
        coordinator.seek(50);
        // A never-true condition, used only to let the looper run for 300 ms before checking that
        // the position stayed under 10 s.
        Host.idleUntil(() -> false, 300);
        assertTrue(player.getCurrentPositionRaw() < 10000);

        // The device's player pulls the proxy stream; the cache reaches 100 % and the track is marked.
        String url = TestSupport.source(player);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // The proxy serves 44 plus 8000 bytes per second of duration: for 205 s that is 44 +
        // 1,640,000 = 1,640,044 bytes.
        assertEquals(44 + 8000L * track.getDuration(), readAll(url));
        assertTrue(Host.idleUntil(() -> downloaded.contains(track.getId()), TIMEOUT_MS));
        assertEquals(100, coordinator.getCurrentProgress().downloadProgress);
        // Reloads the entity so the downloaded flag written by the app is visible here.
        track.refresh();
        assertTrue(track.getIsDownloaded());
        // 10 % of the track, in ms (the host's media is 30 s long).
        int target = 10 * track.getDuration() * 10;
        coordinator.seek(10);
        assertTrue(Host.idleUntil(() -> player.getCurrentPositionRaw() >= target, TIMEOUT_MS));
        assertTrue(player.getCurrentPositionRaw() < target + 5000);

        coordinator.pause();
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PAUSED, TIMEOUT_MS));
        assertFalse(coordinator.isPlaying());
        // Play progress is in thousandths of the track, from whole seconds, rounded up.
        assertEquals(205, track.getDuration());
        // Worked: 20999 ms gives 20 whole seconds; 20 / 205 = 0.0976, or 97.6 thousandths, rounded
        // up to 98.
        player.setCurrentPosition(20999);
        assertEquals(98, coordinator.getCurrentProgress().playProgress);
        coordinator.play();
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PLAYING, TIMEOUT_MS));
        assertEquals(2, coordinator.getCurrentPosition());

        // Each track change posts a new notification, so the view is inflated again from the
        // current one before the next button is used.
        big.findViewById(R.id.notification_next).performClick();
        waitPlaying(queue[3]);
        big = notification(1).bigContentView.apply(app, new FrameLayout(app));
        big.findViewById(R.id.notification_prev).performClick();
        waitPlaying(queue[2]);
        big = notification(1).bigContentView.apply(app, new FrameLayout(app));
        // While playing, the play button acts as pause.
        big.findViewById(R.id.notification_play).performClick();
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PAUSED, TIMEOUT_MS));
        big.findViewById(R.id.close_notification).performClick();
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.STOPPED
                && notification(1) == null, TIMEOUT_MS));

        // Cached in full, the track now plays from its file.
        coordinator.play(false);
        waitPlaying(track);
        assertEquals(StorageHelper.getFileById(track.getId(), StorageHelper.FileTypes.MUSIC).getAbsolutePath(), TestSupport.source(player));

        // A skipped track's stream that ends later marks that track, not the current one.
        coordinator.next();
        waitPlaying(queue[3]);
        // Remembers queue[3]'s proxy URL before skipping to queue[4]; reading that stream to the
        // end later must mark queue[3] as downloaded, while queue[4]'s unread stream leaves it
        // unmarked.
        String skipped = TestSupport.source(player);
        coordinator.next();
        waitPlaying(queue[4]);
        readAll(skipped);
        assertTrue(Host.idleUntil(() -> downloaded.contains(queue[3].getId()), TIMEOUT_MS));
        queue[3].refresh();
        queue[4].refresh();
        assertTrue(queue[3].getIsDownloaded());
        assertFalse(queue[4].getIsDownloaded());
    }

    @Test
    public void queueEndsRepeatAndInterruptions() throws Exception {
        // Index of the last row, so the queue ends at the tapped track.
        int last = ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() - 1;
        TrackDb lastTrack = tap(last);
        // At the end of the queue next stops and keeps the track.
        assertFalse(coordinator.next());
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.STOPPED, TIMEOUT_MS));
        assertEquals(lastTrack.getId(), coordinator.getCurrentTrack().getId());
        TrackDb first = tap(0);
        assertFalse(coordinator.prev());
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.STOPPED, TIMEOUT_MS));
        assertEquals(first.getId(), coordinator.getCurrentTrack().getId());

        // A finished track replays with repeat on, else the next one starts.
        coordinator.play();
        waitPlaying(first);
        List<Object> ended = new ArrayList<>();
        ((PlayService.PlayServiceBinder) field(field(coordinator, "this$0"), "playServiceBinder")).addCallback(
                (PlayServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PlayServiceListener.class},
                        (proxy, method, args) -> {
                            // Only onFileEnded is recorded, with its first argument; every other
                            // listener call is ignored and returns null.
                            if (method.getName().equals("onFileEnded")) {
                                ended.add(args[0]);
                            }
                            return null;
                        }));
        coordinator.setRepeatSong(true);
        // The position is moved to the media's end before the completion is fired by hand, so the
        // reported end position is the full duration.
        player.setCurrentPosition(Host.MEDIA_DURATION_MS);
        player.invokeCompletionListener();
        // Listeners hear where the track ended.
        assertEquals(Collections.singletonList(Host.MEDIA_DURATION_MS), ended);
        waitPlaying(first);
        coordinator.setRepeatSong(false);
        // With repeat off, the same completion advances to queue[1].
        player.invokeCompletionListener();
        TrackDb second = coordinator.getQueue()[1];
        waitPlaying(second);

        // Headset: an unplug pauses only after a plug.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idleUntil(() -> false, 200);
        assertTrue(coordinator.isPlaying());
        assertEquals(PlayerState.PLAYING, coordinator.getCurrentPlayingState());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PAUSED, TIMEOUT_MS));
        assertFalse(coordinator.isPlaying());
        coordinator.play();
        waitPlaying(second);

        // A ringing call pauses, its end resumes.
        Intent phone = new Intent("android.intent.action.PHONE_STATE");
        app.sendBroadcast(new Intent(phone).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PAUSED, TIMEOUT_MS));
        app.sendBroadcast(new Intent(phone).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        waitPlaying(second);

        // A short focus loss pauses, regained focus resumes, a lasting loss stops.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PAUSED, TIMEOUT_MS));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitPlaying(second);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.STOPPED, TIMEOUT_MS));
        assertFalse(coordinator.isPlaying());
    }

    @Test
    public void sourcesAndRefusals() throws Exception {
        // A downloaded track plays from its file, with all of it seekable.
        ListView list = activity.findViewById(R.id.list);
        // Three bytes are enough: only the played source path and the download progress are
        // checked.
        TrackDb local = (TrackDb) list.getAdapter().getItem(1);
        File file = StorageHelper.getFileById(local.getId(), StorageHelper.FileTypes.MUSIC);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        local.setIsDownloaded(true);
        local.update();
        tap(1);
        assertEquals(file.getAbsolutePath(), TestSupport.source(player));
        assertEquals(100, coordinator.getCurrentProgress().downloadProgress);

        // A downloaded track whose file is gone streams and loses its flag.
        TrackDb gone = (TrackDb) list.getAdapter().getItem(3);
        gone.setIsDownloaded(true);
        gone.update();
        tap(3);
        assertTrue(TestSupport.source(player).startsWith("http://127.0.0.1:"));
        gone.refresh();
        assertFalse(gone.getIsDownloaded());

        // A track outside the library plays alone, with its own notification.
        Track outside = JsonHelper.getInstance().deserializeObject(
                "{\"id\":1004,\"name\":\"Harbour at Night\",\"artistName\":\"Northern Lanterns\",\"duration\":243}", Track.class);
        coordinator.playNonUser(outside);
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PLAYING
                && coordinator.getCurrentTrack().getId() == 1004, TIMEOUT_MS));
        assertEquals(1, coordinator.getQueue().length);
        View big = notification(1).bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Harbour at Night", ((TextView) big.findViewById(R.id.notification_title)).getText().toString());
        coordinator.stop();

        // No network: a toast and no playback.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(null, 4, 4);
        assertTrue(Host.idleUntil(() -> app.getString(R.string.cant_play_network).equals(ShadowToast.getTextOfLatestToast()), TIMEOUT_MS));
        assertEquals(PlayerState.STOPPED, coordinator.getCurrentPlayingState());

        // Signed out: the sign-in notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        ApiWrapperImpl.getInstance(app).logout(app);
        list.performItemClick(null, 5, 5);
        // Notification id 2 is the sign-in one, while id 1 is the playback one.
        assertTrue(Host.idleUntil(() -> notification(2) != null, TIMEOUT_MS));
        assertEquals(app.getString(R.string.auth_expired), shadowOf(notification(2)).getContentTitle().toString());
        assertEquals(PlayerState.STOPPED, coordinator.getCurrentPlayingState());

        // A play request that fails ends playback: a refused token, an unknown track, no server.
        TestSupport.signIn();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
        // With tokens refused, the play request fails and the sign-in notification comes back.
        server.expireAccessTokens();
        list.performItemClick(null, 4, 4);
        assertTrue(Host.idleUntil(() -> notification(2) != null && !coordinator.isPlaying(), TIMEOUT_MS));
        TestSupport.signIn();
        // Id 999 is unknown to the server, so loading fails with the error toast.
        coordinator.playNonUser(JsonHelper.getInstance().deserializeObject("{\"id\":999}", Track.class));
        assertTrue(Host.idleUntil(() -> app.getString(R.string.error_loading_tracks).equals(ShadowToast.getTextOfLatestToast())
                && !coordinator.isPlaying(), TIMEOUT_MS));
        // With the server gone, the network toast shows even though a network is connected.
        server.stop();
        list.performItemClick(null, 5, 5);
        assertTrue(Host.idleUntil(() -> app.getString(R.string.cant_play_network).equals(ShadowToast.getTextOfLatestToast())
                && !coordinator.isPlaying(), TIMEOUT_MS));
    }

    @Test
    public void queueIsSavedDebouncedAndRestoredAttached() throws Exception {
        // The save is asynchronous, so the stored queue is polled until it deserializes with
        // position 2.
        TrackDb track = tap(2);
        TrackDb[] queue = coordinator.getQueue();
        SharedPreferences prefs = PreferenceUtil.getSharedPreferences(app);
        assertTrue(Host.idleUntil(() -> {
            String saved = prefs.getString("play_queue", null);
            try {
                return saved != null && TrackQueue.deserialize(saved, app).getCurrentPosition() == 2;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }, TIMEOUT_MS));

        // A new coordinator restores the queue, attached to the database.
        CoordinatorService restarted = Robolectric.buildService(CoordinatorService.class).create().get();
        CoordinatorService.CoordinatorServiceBinder restored =
                (CoordinatorService.CoordinatorServiceBinder) restarted.onBind(new Intent());
        assertEquals(queue.length, restored.getQueue().length);
        assertEquals(2, restored.getCurrentPosition());
        TrackDb current = restored.getCurrentTrack();
        // Refreshing and then loading the album relation works only when the restored track is
        // attached to the database.
        current.refresh();
        assertEquals((long) track.getAlbumId(), (long) current.getAlbumDb().getId());
        // Removing the current entry at 2 shifts queue[3] into position 2 and makes it current;
        // the saved queue then shrinks by one.
        restored.removeFromQueue(2);
        assertEquals(queue[3].getId(), restored.getCurrentTrack().getId());
        assertEquals(2, restored.getCurrentPosition());
        assertTrue(Host.idleUntil(() -> savedSize(prefs) == queue.length - 1, TIMEOUT_MS));

        // A burst of saves writes once, the last queue given.
        QueueSaver saver = new QueueSaver();
        List<TrackQueue> written = new ArrayList<>();
        List<TrackQueue> burst = new ArrayList<>();
        long start = System.currentTimeMillis();
        for (TrackDb each : queue) {
            TrackQueue version = new TrackQueue() {
                @Override
                public synchronized String serialize() throws JsonProcessingException {
                    written.add(this);
                    return "{}";
                }
            };
            burst.add(version);
            saver.save(app, version);
        }
        assertTrue(Host.idleUntil(() -> !written.isEmpty(), TIMEOUT_MS));
        // One second after the last save, not a second for each.
        long took = System.currentTimeMillis() - start;
        // At least 1000 ms shows a delay; under 4000 ms shows one delay after the last save, since
        // a second for each of the saves would take longer.
        assertTrue(took + " ms", took >= 1000 && took < 4000);
        // Only the last queue given is serialized, and only once.
        assertEquals(Collections.singletonList(burst.get(burst.size() - 1)), written);
    }

    /** Reads the whole stream at url, as the device's player would; returns its length. */
    private static long readAll(String url) throws IOException {
        // Counts bytes until read returns -1; the stream is closed even on failure, and reading to
        // the end is what lets the cache complete.
        long bytes = 0;
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes += n;
            }
        }
        return bytes;
    }

    private int savedSize(SharedPreferences prefs) {
        try {
            // A missing key falls back to an empty JSON object; a parse failure becomes an
            // AssertionError so a poll using it fails at once.
            return TrackQueue.deserialize(prefs.getString("play_queue", "{}"), app).size();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses;
        // setAccessible allows reading private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
