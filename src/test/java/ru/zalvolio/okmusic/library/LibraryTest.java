/*
 * Robolectric tests that drive PlayerActivity and SearchFragment against the music API server
 * started in setUp. They check the results in the track, album and artist tables, the
 * coordinator's queue and the server's user track list. Each test opens the player through
 * TestSupport.openPlayer, then changes state either directly through ApiWrapperImpl (like,
 * dislike, logout) or through list clicks and popup menus. Refreshes, searches and removals finish
 * asynchronously, so results are polled with Host.idleUntil up to TestSupport.TIMEOUT_MS. The ids
 * helper turns track arrays into ordered id lists, and nextStarted polls for the next activity the
 * app launched.
 */
package ru.zalvolio.okmusic.library;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.TestSupport;
import ru.zalvolio.okmusic.activities.LoginActivity;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.api.ApiWrapperImpl;
import ru.zalvolio.okmusic.dto.Track;
import ru.zalvolio.okmusic.fragments.SearchFragment;
import ru.zalvolio.okmusic.greendao.AlbumDb;
import ru.zalvolio.okmusic.greendao.ArtistDb;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.host.Host;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;
import ru.zalvolio.okmusic.util.PreferenceUtil;
import ru.zalvolio.okmusic.util.StorageHelper;
import ru.zalvolio.okmusic.util.db_helpers.AlbumDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.ArtistDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library refresh, the server search and removing a track from the library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * A new server starts in setUp and is stopped in tearDown, so each test begins from the
     * server's initial library.
     */
    private MusicApiServer server;
    private Application app;
    private ApiWrapperImpl api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startHost();
        // Calls through this wrapper change the signed-in user's likes directly, so the server's
        // list can differ from the local table before a refresh.
        api = ApiWrapperImpl.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refreshMergesServerLibraryAndSignedOutRefreshGoesThroughLogin() throws Exception {
        PlayerActivity activity = TestSupport.openPlayer(server);
        TrackDatabaseHelper tracks = TrackDatabaseHelper.getInstance(app);
        // Precondition only: the player opened by openPlayer leaves this flag set.
        assertTrue(PreferenceUtil.getSharedPreferences(app).getBoolean(AppConstants.FIRST_LAUNCH_KEY, false));
        // 1009 is downloaded, then leaves the server's list; 1011 joins it at the top.
        File cached = StorageHelper.getFileById(1009, StorageHelper.FileTypes.MUSIC);
        // Creates a real file at 1009's music path, so the assertion after the refresh can show
        // that the file of a track leaving the library is deleted.
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // Marking the row downloaded ties the file to the track that the refresh is about to drop.
        TrackDb downloaded = tracks.getById(1009);
        downloaded.setIsDownloaded(true);
        downloaded.update();
        api.dislike(1009);
        api.like(1011);

        activity.refreshUserSongs();
        CoordinatorService.CoordinatorServiceBinder binder = activity.getCoordinatorServiceBinder();
        // The refresh is asynchronous; 1011 reaching the queue shows the merge has finished before
        // the tables are compared.
        assertTrue(Host.idleUntil(() -> ids(binder.getQueue()).contains(1011L), TestSupport.TIMEOUT_MS));
        // Lists are compared in order, and 1011 joined at the top, so this checks both the merged
        // contents and their order.
        assertEquals(server.getUserTrackIds(), ids(tracks.getAll().toArray(new TrackDb[0])));
        assertEquals(server.getUserTrackIds(), ids(binder.getQueue()));
        assertFalse(cached.exists());
        // The refresh stored album and artist images with the size=1 suffix; album 105 and artist
        // 14 come from the server library.
        AlbumDb album = AlbumDatabaseHelper.getInstance(app).getAlbumById(105);
        assertTrue(album.getImageUrl().endsWith("size=1"));
        ArtistDb artist = ArtistDatabaseHelper.getInstance(app).getArtistById(14);
        assertTrue(artist.getImageUrl().endsWith("size=1"));
        // After the merge there are 5 albums and 4 artists; removeFromLibraryDislikesAndPrunes
        // starts from the same counts.
        assertEquals(5, AlbumDatabaseHelper.getInstance(app).getAll().size());
        assertEquals(4, ArtistDatabaseHelper.getInstance(app).getAll().size());

        // An empty library empties the table and the queue.
        for (long id : server.getUserTrackIds()) {
            // Disliking every id leaves the server with an empty user list.
            api.dislike(id);
        }
        activity.refreshUserSongs();
        assertTrue(Host.idleUntil(() -> binder.getQueue().length == 0, TestSupport.TIMEOUT_MS));
        assertTrue(tracks.getAll().isEmpty());

        // Signed out: the refresh goes through sign-in with the update flag, and the player it
        // opens refreshes the library.
        api.like(1005);
        api.logout(app);
        activity.refreshUserSongs();
        // nextStarted waits for the sign-in activity that the signed-out refresh launches instead
        // of loading.
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // setup runs the full lifecycle of LoginActivity with the received intent; it then starts
        // the player.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        Intent player = nextStarted();
        // The update flag is carried from the refresh, through sign-in, to the new player intent.
        assertTrue(player.getBooleanExtra(AppConstants.EXTRA_KEY_UPDATE_TRACKS, false));
        PlayerActivity second = Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
        // The second player binds its own coordinator, so the condition waits for the binder
        // before it reads the queue.
        assertTrue(Host.idleUntil(() -> tracks.getById(1005) != null
                && second.getCoordinatorServiceBinder() != null
                && ids(second.getCoordinatorServiceBinder().getQueue()).contains(1005L), TestSupport.TIMEOUT_MS));
    }

    @Test
    public void searchPagesPlaysAndAddsTracks() throws Exception {
        PlayerActivity activity = TestSupport.openPlayer(server);
        SearchFragment fragment = new SearchFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.list);

        // The latest dialog stays the same object, which shows that an empty query opens no
        // loading dialog and sends no request.
        Dialog lastDialog = ShadowDialog.getLatestDialog();
        fragment.search("");
        assertSame(lastDialog, ShadowDialog.getLatestDialog());
        assertEquals(0, list.getAdapter().getCount());

        // First page of 30; scrolling to the end loads the next while the server says more.
        fragment.search("bloom");
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 30, TestSupport.TIMEOUT_MS));
        // Selecting the last of the 30 rows counts as scrolling to the end and loads the next
        // page; the server has only one more result, so the count becomes 31.
        list.setSelection(29);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 31, TestSupport.TIMEOUT_MS));
        lastDialog = ShadowDialog.getLatestDialog();
        list.setSelection(30);
        // Waits a fixed 200 ms; the condition is never true, so the result is ignored. This gives
        // a load time to start if the fragment wrongly asked for one.
        Host.idleUntil(() -> false, 200);
        assertSame(lastDialog, ShadowDialog.getLatestDialog());
        assertEquals(31, list.getAdapter().getCount());

        // Tapping a result plays it outside the library.
        Track first = (Track) list.getAdapter().getItem(0);
        // A click with no view, at position 0 and id 0, is enough to trigger the list's item
        // listener.
        list.performItemClick(null, 0, 0);
        CoordinatorService.CoordinatorServiceBinder binder = activity.getCoordinatorServiceBinder();
        assertTrue(Host.idleUntil(() -> binder.getCurrentTrack() != null
                && binder.getCurrentTrack().getId() == first.getId(), TestSupport.TIMEOUT_MS));
        // A track played from the search results is not written to the local track table.
        assertNull(TrackDatabaseHelper.getInstance(app).getById(first.getId()));

        // The add button likes the track and stores it, its artist and its album.
        list.getAdapter().getView(1, null, list).findViewById(R.id.addSong).performClick();
        Track added = (Track) list.getAdapter().getItem(1);
        // Album 106 appearing in the table marks the end of the add; the track and artist are
        // checked after that.
        assertTrue(Host.idleUntil(() -> AlbumDatabaseHelper.getInstance(app).getAlbumById(106) != null,
                TestSupport.TIMEOUT_MS));
        // The liked track goes to the head of the server's user list.
        assertEquals(added.getId(), (long) server.getUserTrackIds().get(0));
        assertNotNull(TrackDatabaseHelper.getInstance(app).getById(added.getId()));
        assertTrue(ArtistDatabaseHelper.getInstance(app).getArtistById(15).getImageUrl().endsWith("size=1"));
        assertTrue(AlbumDatabaseHelper.getInstance(app).getAlbumById(106).getImageUrl().endsWith("size=1"));

        // Signed out, and the sign-in can't be refreshed: the loading dialog goes with the search.
        server.revokeAll();
        fragment.search("night");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Signs in again, and clears old toasts so the check below can only match the failure
        // toast.
        TestSupport.signIn();
        ShadowToast.reset();

        // A failure shows its toast.
        server.stop();
        fragment.search("night");
        assertTrue(Host.idleUntil(() -> app.getString(R.string.cant_load_search_results)
                .equals(ShadowToast.getTextOfLatestToast()), TestSupport.TIMEOUT_MS));
    }

    @Test
    public void removeFromLibraryDislikesAndPrunes() throws Exception {
        PlayerActivity activity = TestSupport.openPlayer(server);
        // Counts dataset-changed broadcasts; exactly one is expected for one removal.
        AtomicInteger broadcasts = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter(AppConstants.BROADCAST_DATASET_CHANGED));
        CoordinatorService.CoordinatorServiceBinder binder = activity.getCoordinatorServiceBinder();
        ListView list = activity.findViewById(R.id.list);
        // 1010 is the only track of album 105 and artist 14; the queue holds it twice.
        binder.addTrackToQueue(TrackDatabaseHelper.getInstance(app).getById(1010));

        removeFromLibrary(list, 1010);
        assertTrue(Host.idleUntil(() -> broadcasts.get() == 1, TestSupport.TIMEOUT_MS));
        assertFalse(server.getUserTrackIds().contains(1010L));
        assertNull(TrackDatabaseHelper.getInstance(app).getById(1010));
        assertNull(AlbumDatabaseHelper.getInstance(app).getAlbumById(105));
        assertNull(ArtistDatabaseHelper.getInstance(app).getArtistById(14));
        assertEquals(4, AlbumDatabaseHelper.getInstance(app).getAll().size());
        assertFalse(ids(binder.getQueue()).contains(1010L));
        // The queue held the library's 7 tracks plus a second copy of 1010, so removing both
        // copies leaves 6.
        assertEquals(6, binder.getQueue().length);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 6, TestSupport.TIMEOUT_MS));

        // The current track is refused.
        long current = binder.getCurrentTrack().getId();
        // The currently playing track is refused at once with a toast.
        removeFromLibrary(list, current);
        assertEquals(app.getString(R.string.cant_remove_current), ShadowToast.getTextOfLatestToast());
        // Waits 200 ms so any asynchronous removal would have had time to run before the server
        // and table are checked.
        Host.idleUntil(() -> false, 200);
        assertTrue(server.getUserTrackIds().contains(current));
        assertNotNull(TrackDatabaseHelper.getInstance(app).getById(current));
    }

    /** Opens the dots menu of the track's row and picks "remove from library". */
    private static void removeFromLibrary(ListView list, long trackId) {
        // Searches the adapter for the row that holds the track, because its position depends on
        // the library's order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TrackDb) list.getAdapter().getItem(i)).getId() == trackId) {
                // Clicks the options view on a freshly built row; this opens the row's popup menu.
                list.getAdapter().getView(i, null, list).findViewById(R.id.textViewOptions).performClick();
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                // Picks the menu item at index 1 directly, which is the remove action; this
                // depends on the order of the menu items.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
                return;
            }
        }
        // Fails with the id when no row holds the track, rather than silently doing nothing.
        throw new AssertionError("no row for " + trackId);
    }

    /**
     * Keeps the array's order, so equality checks against server lists also compare positions.
     */
    private static List<Long> ids(TrackDb[] tracks) {
        List<Long> ids = new ArrayList<>();
        for (TrackDb track : tracks) {
            ids.add(track.getId());
        }
        return ids;
    }

    private Intent nextStarted() {
        // The lambda cannot assign a local variable, so it stores the intent in a one-element
        // array. Each getNextStartedActivity call consumes one intent, so repeated calls return
        // later launches.
        Intent[] started = new Intent[1];
        assertTrue(Host.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null,
                TestSupport.TIMEOUT_MS));
        return started[0];
    }
}
