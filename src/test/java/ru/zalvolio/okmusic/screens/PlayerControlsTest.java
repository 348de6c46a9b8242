/*
 * Drives the real player screens in Robolectric against a MusicApiServer and the services started
 * by Host. The state is checked through the coordinator's binder and the shadow of the device's
 * MediaPlayer. setUp captures that shadow and the CoordinatorService instance before any test
 * runs. playing() reads the shadow to confirm which track's audio actually started. clickWidget
 * hands widget intents straight to the coordinator. Asynchronous effects are polled with
 * Host.idleUntil, or with framesUntil where progress depends on the window being drawn.
 */
package ru.zalvolio.okmusic.screens;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.TestSupport;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.activities.PlaylistActivity;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.host.Host;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;
import ru.zalvolio.okmusic.util.StorageHelper;
import ru.zalvolio.okmusic.widget.MediaButtonReceiver;
import ru.zalvolio.okmusic.widget.MusicWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zalvolio.okmusic.TestSupport.TIMEOUT_MS;
import static ru.zalvolio.okmusic.TestSupport.openPlayer;

/** The player's controls: bottom panel, queue screen, home-screen widget and media keys. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    private MusicApiServer server;
    private Application app;
    private CoordinatorService coordinator;
    /**
     * The shadow of the most recently created MediaPlayer, replaced on each creation; it stays
     * null until something creates a player.
     */
    private ShadowMediaPlayer device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before the services start, so the first player they create is captured too.
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> device = shadow);
        // As TestSupport.startHost, keeping the services the host created.
        TestSupport.forgetSingletons();
        server = Host.startServer();
        // Only the CoordinatorService is kept; clickWidget calls its onStartCommand directly.
        for (Service service : Host.startServices()) {
            if (service instanceof CoordinatorService) {
                coordinator = (CoordinatorService) service;
            }
        }
    }

    @After
    public void tearDown() {
        // Stops the server after every test, because each setUp starts a new one.
        server.stop();
    }

    @Test
    public void bottomPanelShowsAndDrivesTheQueue() throws Exception {
        PlayerActivity activity = openPlayer(server);
        CoordinatorService.CoordinatorServiceBinder binder = activity.getCoordinatorServiceBinder();
        TrackDb[] queue = binder.getQueue();
        TextView trackName = activity.findViewById(R.id.currentTrackName);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Right after opening, the first queued track is the one shown, and the pager has one page
        // per queued track.
        assertEquals(queue[0].getName(), trackName.getText().toString());
        assertEquals(queue.length, pager.getAdapter().getCount());

        ImageView playButton = activity.findViewById(R.id.playButton);
        playButton.performClick();
        // The icon is read from the drawable's resource id, so it only matches once the view has
        // been redrawn with the pause icon.
        assertTrue(Host.idleUntil(() -> binder.isPlaying()
                && drawable(playButton) == R.drawable.ic_pause_black_48dp, TIMEOUT_MS));

        View repeat = activity.findViewById(R.id.repeatOne);
        repeat.performClick();
        // The repeat toggle's selected state mirrors the coordinator's repeat flag on each click.
        assertTrue(binder.getRepeatSong() && repeat.isSelected());
        repeat.performClick();
        assertFalse(binder.getRepeatSong() || repeat.isSelected());

        // Expanding the panel fades and hides the toolbar; collapsing it brings the toolbar back.
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        View toolbar = activity.findViewById(R.id.toolbar);
        // The panel's slide advances only as frames are drawn, so this waits with framesUntil
        // rather than Host.idleUntil.
        activity.findViewById(R.id.topLayout).performClick();
        assertTrue(framesUntil(activity, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                && toolbar.getVisibility() == View.GONE));

        // Next moves the pager and the track switches once it settles; so do a swipe and prev.
        // The next track is downloaded, so it plays from its file.
        TrackDb downloaded = queue[1];
        File file = StorageHelper.getFileById(downloaded.getId(), StorageHelper.FileTypes.MUSIC);
        // 1024 zero bytes at the track's music path, plus the downloaded flag saved with update(),
        // are enough for the player to open the local file instead of streaming.
        Files.write(file.toPath(), new byte[1024]);
        downloaded.setIsDownloaded(true);
        downloaded.update();
        activity.findViewById(R.id.nextTrack).performClick();
        assertTrue(framesUntil(activity, () -> binder.getCurrentTrack() == queue[1] && binder.isPlaying()
                && queue[1].getName().equals(trackName.getText().toString())));
        // Dragging left from 300 to 20 turns the pager to the next page, queue[2].
        swipe(pager, 300, 20);
        assertTrue(framesUntil(activity, () -> binder.getCurrentTrack() == queue[2]));
        activity.findViewById(R.id.prevTrack).performClick();
        assertTrue(framesUntil(activity, () -> binder.getCurrentTrack() == queue[1] && binder.isPlaying()));

        // The seek bar: the file is all there (download 100 % = 1000); a drag to 50 of 1000 seeks to
        // 5 % of the track, which the bar and the times then show.
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        TextView current = activity.findViewById(R.id.currentTime);
        TextView duration = activity.findViewById(R.id.durationTime);
        int seconds = downloaded.getDuration();
        // A secondary progress of 1000 means the whole file is present, since the bar runs from 0
        // to 1000.
        assertTrue(Host.idleUntil(() -> seekBar.getSecondaryProgress() == 1000
                && time(seconds).equals(duration.getText().toString()), TIMEOUT_MS));
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        drag.onStopTrackingTouch(seekBar);
        // Integer steps first: seconds * 50 / 1000 is 5 % of the track, truncated to whole
        // seconds, which is then mapped back onto the 0 to 1000 scale and rounded up. For a 215 s
        // track: 10750 / 1000 = 10 s, and 10 * 1000.0 / 215 = 46.5, which rounds up to 47.
        int at = (int) Math.ceil(seconds * 5 * 10 / 1000 * 1000.0 / seconds);
        assertTrue(Host.idleUntil(() -> seekBar.getProgress() == at
                && time(seconds * at / 1000).equals(current.getText().toString()), TIMEOUT_MS));

        activity.findViewById(R.id.topLayout).performClick();
        // Collapsing must restore full opacity as well as visibility, because the toolbar was
        // faded on the way up.
        assertTrue(framesUntil(activity, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED
                && toolbar.getVisibility() == View.VISIBLE && toolbar.getAlpha() == 1f));

        playButton.performClick();
        assertTrue(Host.idleUntil(() -> !binder.isPlaying()
                && drawable(playButton) == R.drawable.ic_play_arrow_black_48dp, TIMEOUT_MS));

        activity.findViewById(R.id.shuffle).performClick();
        assertTrue(Host.idleUntil(binder::isPlaying, TIMEOUT_MS));
        // The shuffle keeps the same tracks, compared as a set through TrackDb equality, and
        // restarts from the new first entry.
        assertEquals(new HashSet<>(Arrays.asList(queue)), new HashSet<>(Arrays.asList(binder.getQueue())));
        assertEquals(binder.getQueue()[0], binder.getCurrentTrack());

        activity.findViewById(R.id.playlistButton).performClick();
        // Robolectric records the started activity rather than opening it, so only its class is
        // checked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void queueScreenReordersRemovesAndSwitches() {
        PlayerActivity player = openPlayer(server);
        CoordinatorService.CoordinatorServiceBinder binder = player.getCoordinatorServiceBinder();
        TrackDb[] queue = binder.getQueue();
        String hint = app.getString(R.string.hint_playlist_popup);

        PlaylistActivity screen = openQueueScreen().get();
        assertNotNull(findText(screen, hint));
        DragSortListView list = screen.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(queue.length, adapter.getCount());
        // Only the current row, index 0 here, shows its play button.
        View row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.queuePlayButton).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.queuePlayButton).getVisibility());

        // Tapping the current track plays, tapping it again pauses, another track switches.
        list.performItemClick(row, 0, 0);
        assertTrue(Host.idleUntil(() -> binder.isPlaying() && playing(queue[0]), TIMEOUT_MS));
        // The row is fetched again because the view made before the click still holds the old
        // icon.
        assertEquals(R.drawable.ic_pause_black_48dp,
                drawable((ImageView) adapter.getView(0, null, list).findViewById(R.id.queuePlayButton)));
        list.performItemClick(row, 0, 0);
        assertTrue(Host.idleUntil(() -> !binder.isPlaying(), TIMEOUT_MS));
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        assertTrue(Host.idleUntil(() -> binder.isPlaying() && binder.getCurrentTrack() == queue[2], TIMEOUT_MS));

        // Drag the first track below the third: the service's queue follows.
        list.moveItem(0, 2);
        assertEquals(Arrays.asList(queue[1], queue[2], queue[0]), Arrays.asList(binder.getQueue()).subList(0, 3));
        assertEquals(queue[1], adapter.getItem(0));

        // Fling the playing track away: the next one plays; undo puts it back.
        list.removeItem(1);
        assertTrue(Host.idleUntil(() -> binder.getQueue().length == queue.length - 1
                && binder.getCurrentTrack() == queue[0] && binder.isPlaying(), TIMEOUT_MS));
        assertEquals(queue.length - 1, adapter.getCount());
        // The undo control is found by its tag anywhere under the content view.
        View undo = screen.findViewById(android.R.id.content).findViewWithTag("good_tag_name");
        undo.performClick();
        assertTrue(Host.idleUntil(() -> binder.getQueue().length == queue.length
                && binder.getQueue()[1] == queue[2] && adapter.getCount() == queue.length, TIMEOUT_MS));

        shadowOf(screen).clickMenuItem(R.id.shuffle);
        assertTrue(Host.idleUntil(() -> binder.isPlaying() && playing(binder.getQueue()[0]), TIMEOUT_MS));
        assertEquals(new HashSet<>(Arrays.asList(queue)), new HashSet<>(Arrays.asList(binder.getQueue())));

        // Fling the paused current track away: the next one becomes current and stays paused.
        int at = binder.getCurrentPosition();
        list.performItemClick(adapter.getView(at, null, list), at, at);
        assertTrue(Host.idleUntil(() -> !binder.isPlaying(), TIMEOUT_MS));
        TrackDb after = binder.getQueue()[at + 1];
        list.removeItem(at);
        assertTrue(Host.idleUntil(() -> binder.getCurrentTrack() == after && adapter.getCount() == queue.length - 1, TIMEOUT_MS));
        assertFalse(binder.isPlaying());
        // Play again: the new current track's own audio opens, not the removed one's.
        list.performItemClick(adapter.getView(at, null, list), at, at);
        // playing(after) matches the file id in the player's source, so it fails if the removed
        // track's audio were reopened.
        assertTrue(Host.idleUntil(() -> binder.isPlaying() && playing(after), TIMEOUT_MS));

        // The hint shows only the first time. Closed, the screen releases its binding.
        ActivityController<PlaylistActivity> again = openQueueScreen();
        // The second opening must not show the hint text anywhere in its views.
        assertNull(findText(again.get(), hint));
        int bound = shadowOf(app).getBoundServiceConnections().size();
        again.pause().stop().destroy();
        // Destroying the screen must drop exactly one bound service connection.
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void widgetShowsTheTrackAndItsButtonsReachTheCoordinator() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MusicWidgetProvider.class, R.layout.widget_layout);
        // Running the main looper lets the provider finish drawing the new widget before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.nothing_playing),
                ((TextView) widget.findViewById(R.id.notification_artist)).getText().toString());
        // With nothing played yet, the artist field carries the placeholder text and the title is
        // hidden.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.notification_title).getVisibility());

        PlayerActivity activity = openPlayer(server);
        CoordinatorService.CoordinatorServiceBinder binder = activity.getCoordinatorServiceBinder();
        TrackDb[] queue = binder.getQueue();
        // The system's update of the widget: its refresh broadcast redraws it with the current track.
        new MusicWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        assertTrue(Host.idleUntil(() -> queue[0].getName().equals(widgetText(widgets, id, R.id.notification_title)), TIMEOUT_MS));
        assertEquals(queue[0].getArtistName(), widgetText(widgets, id, R.id.notification_artist));

        clickWidget(widgets, id, R.id.notification_play);
        assertTrue(Host.idleUntil(binder::isPlaying, TIMEOUT_MS));
        clickWidget(widgets, id, R.id.notification_next);
        // Each widget tap waits for the device player to actually play, so the next tap cannot
        // race a start still under way.
        assertTrue(Host.idleUntil(() -> binder.getCurrentTrack() == queue[1] && playing(queue[1]), TIMEOUT_MS));
        clickWidget(widgets, id, R.id.notification_prev);
        assertTrue(Host.idleUntil(() -> binder.getCurrentTrack() == queue[0] && binder.isPlaying() && playing(queue[0]), TIMEOUT_MS));
        // The play button toggles, so a second tap pauses.
        clickWidget(widgets, id, R.id.notification_play);
        assertTrue(Host.idleUntil(() -> !binder.isPlaying(), TIMEOUT_MS));
    }

    @Test
    public void mediaKeyReleasesReachTheCoordinator() {
        PlayerActivity activity = openPlayer(server);
        CoordinatorService.CoordinatorServiceBinder binder = activity.getCoordinatorServiceBinder();
        TrackDb[] queue = binder.getQueue();

        // A key press on its own and the release of an unrelated key must both do nothing.
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(binder.isPlaying());
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(Host.idleUntil(binder::isPlaying, TIMEOUT_MS));
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(Host.idleUntil(() -> binder.getCurrentTrack() == queue[1] && playing(queue[1]), TIMEOUT_MS));
        // The ignored press of next leaves queue[1] current, so previous lands on queue[0]; if the
        // press had acted, previous would return to queue[1].
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(Host.idleUntil(() -> binder.getCurrentTrack() == queue[0] && binder.isPlaying() && playing(queue[0]), TIMEOUT_MS));
        // Pause and play are separate keys, and each acts only in its own direction.
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(Host.idleUntil(() -> !binder.isPlaying(), TIMEOUT_MS));
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(Host.idleUntil(binder::isPlaying, TIMEOUT_MS));
        assertEquals(queue[0], binder.getCurrentTrack());
    }

    /** Runs the clock and draws the window frame by frame, as the device does, until the condition holds. */
    private static boolean framesUntil(Activity activity, BooleanSupplier condition) {
        // Bitmap.createBitmap rejects a zero width or height, so the window must already be laid
        // out.
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        return Host.idleUntil(() -> {
            // Each poll advances the main looper by one 16 ms frame and then draws, which runs
            // draw-driven animations the way a device does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
            return condition.getAsBoolean();
        }, TIMEOUT_MS);
    }

    /** A finger dragged across the view from x0 to x1 and lifted. */
    private static void swipe(View view, int x0, int x1) {
        // All events share one down time, so the view sees a single gesture.
        long down = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, at evenly spaced x; for 300 to 20, step 5 is at 300 - 280 *
            // 5 / 10 = 160.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y, 0));
        }
        // The lift comes 10 ms after the last move, at the end point.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /**
     * The device's player plays this track's own audio. A pause or a switch before then would race
     * the start still on its way.
     */
    private boolean playing(TrackDb track) {
        // The trailing & keeps id 1 from matching a source that carries fid=12.
        return device.isReallyPlaying() && Uri.decode(TestSupport.source(device)).contains("fid=" + track.getId() + "&");
    }

    private ActivityController<PlaylistActivity> openQueueScreen() {
        ActivityController<PlaylistActivity> controller = Robolectric.buildActivity(PlaylistActivity.class,
                new Intent(app, PlaylistActivity.class)).setup();
        DragSortListView list = controller.get().findViewById(android.R.id.list);
        // The adapter arrives after setup, so callers get the screen only once the list has one.
        assertTrue(Host.idleUntil(() -> list.getAdapter() != null, TIMEOUT_MS));
        return controller;
    }

    /** The system's delivery of a media key to the manifest's receiver. */
    private void mediaKey(int action, int code) {
        // The class is set explicitly, so only MediaButtonReceiver gets the key; idling afterwards
        // lets it run before the caller checks anything.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(app, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a widget button; the system starts the service with the button's intent. */
    private void clickWidget(ShadowAppWidgetManager widgets, int id, int button) {
        // Empties the recorded start intents, so the next one read is the button's own.
        while (shadowOf(app).getNextStartedService() != null) {
            // the app's own earlier starts
        }
        widgets.getViewFor(id).findViewById(button).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CoordinatorService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 stand for one plain start from the system.
        coordinator.onStartCommand(started, 0, 1);
    }

    private static String widgetText(ShadowAppWidgetManager widgets, int id, int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    private static String time(int seconds) {
        // Minutes are not padded and seconds are; 215 gives 3:35.
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private static int drawable(ImageView view) {
        // The resource id the drawable was inflated from, for comparison with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static TextView findText(Activity activity, String text) {
        return findText((ViewGroup) activity.findViewById(android.R.id.content), text);
    }

    /**
     * Searches depth-first among the group's descendants, not the group itself, and returns the
     * first TextView whose text matches exactly, or null.
     */
    private static TextView findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return (TextView) child;
            }
            if (child instanceof ViewGroup) {
                TextView found = findText((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
