/*
 * Drives the game screen end to end under Robolectric against the stub music server, which setUp
 * starts and tearDown stops around each test. The test selects the game from the side menu, waits
 * for the game view to be laid out, and then checks three things: a swipe, the toolbar's reset and
 * undo, and a tap that queues and plays one artist's tracks. The board is copied through getLevel
 * into an int grid, so the states before and after can be compared with Arrays.deepEquals. The
 * touch helpers send one down and one up event straight to the view, so a tap is a swipe of zero
 * length.
 */
package ru.zalvolio.okmusic.game;

import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;

import com.mikepenz.materialdrawer.Drawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.TestSupport;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.fragments.GameFragment;
import ru.zalvolio.okmusic.greendao.ArtistDb;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.host.Host;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.services.play.PlayerState;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The game opened from the side menu, its toolbar, swipes and a tap that plays an artist. */
@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {

    private MusicApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playsTheGameAndTheTappedArtist() throws Exception {
        PlayerActivity activity = TestSupport.openPlayer(server);
        // The drawer is a private field of PlayerActivity, so it is read by reflection; passing
        // true to setSelection fires the drawer's click handling, which is what switches the
        // fragment.
        Field drawerField = PlayerActivity.class.getDeclaredField("drawer");
        drawerField.setAccessible(true);
        ((Drawer) drawerField.get(activity)).setSelection(4L, true);
        // Waits for a non-zero width because the swipe distance and the tap coordinates below are
        // both computed from the view's size.
        assertTrue(Host.idleUntil(() -> {
            MainGameView view = activity.findViewById(R.id.mainGameView);
            return view != null && view.getWidth() > 0;
        }, TestSupport.TIMEOUT_MS));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GameFragment);
        MainGameView view = activity.findViewById(R.id.mainGameView);
        MainGame<ArtistDb> game = view.game;
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // A swipe moves the tiles (one of two directions always moves two tiles on a new board).
        int[][] start = board(game);
        // A swipe of half the width to the right comes first; swipe returns false when the board
        // did not change, and only then is the left swipe tried.
        if (!swipe(view, view.getWidth() / 2f, 0)) {
            swipe(view, -view.getWidth() / 2f, 0);
        }
        int[][] moved = board(game);
        assertTrue(!Arrays.deepEquals(start, moved));
        // Reset starts a new game of two tiles; undo takes the reset back.
        toolbar.getMenu().performIdentifierAction(R.id.reset, 0);
        // Reset must leave exactly two cells with a non-zero level.
        assertEquals(2, tiles(game));
        toolbar.getMenu().performIdentifierAction(R.id.undo, 0);
        // Undo must restore the board left by the swipe, not the one the test started with.
        assertTrue(Arrays.deepEquals(moved, board(game)));

        // A tap on a tile replaces the queue with that artist's tracks and plays them.
        CoordinatorService.CoordinatorServiceBinder coordinator = activity.getCoordinatorServiceBinder();
        List<TrackDb> all = TrackDatabaseHelper.getInstance(activity).getAll();
        // The queue holds one track before the tap, so the set and length checks below only pass
        // if the tap replaced the queue rather than appending to it.
        coordinator.addTrackToQueue(all.get(0));
        int x = 0;
        int y = 0;
        // Scans the board row by row: x wraps to 0 after SIZE - 1 and y then grows by one, so with
        // SIZE 4 the cell after (3, 0) is (0, 1). The loop stops at the first cell with an artist,
        // which exists because the board still holds the tiles restored by undo.
        while (game.getArtist(x, y) == null) {
            x = (x + 1) % MainGame.SIZE;
            y += x == 0 ? 1 : 0;
        }
        ArtistDb artist = game.getArtist(x, y);
        // The tap assumes the board is a square of the shorter side, centred in the view. For
        // example, a 480 by 800 view gives a side of 480, a cell of 120 and a vertical offset of
        // 160, so cell (1, 2) is tapped at (180, 460).
        float side = Math.min(view.getWidth(), view.getHeight());
        float cell = side / MainGame.SIZE;
        tap(view, (view.getWidth() - side) / 2 + cell * (x + 0.5f), (view.getHeight() - side) / 2 + cell * (y + 0.5f));
        Set<Long> expected = new HashSet<>();
        for (TrackDb track : all) {
            if (track.getArtistId() == artist.getId()) {
                expected.add(track.getId());
            }
        }
        Set<Long> queued = new HashSet<>();
        for (TrackDb track : coordinator.getQueue()) {
            queued.add(track.getId());
        }
        assertEquals(expected, queued);
        // The set comparison hides duplicates, so the queue's length is checked separately.
        assertEquals(expected.size(), coordinator.getQueue().length);
        // Waits for the player itself, so no start is still on its way when the test ends.
        assertTrue(Host.idleUntil(() -> coordinator.getCurrentPlayingState() == PlayerState.PLAYING,
                TestSupport.TIMEOUT_MS));
        assertNotNull(coordinator.getCurrentTrack());
        assertTrue(expected.contains(coordinator.getCurrentTrack().getId()));
    }

    /**
     * The grid is indexed [x][y], and an empty cell reads as level 0, which is what tiles relies
     * on when it counts the non-zero entries.
     */
    private static int[][] board(MainGame<?> game) {
        int[][] board = new int[MainGame.SIZE][MainGame.SIZE];
        for (int x = 0; x < MainGame.SIZE; x++) {
            for (int y = 0; y < MainGame.SIZE; y++) {
                board[x][y] = game.getLevel(x, y);
            }
        }
        return board;
    }

    private static int tiles(MainGame<?> game) {
        int tiles = 0;
        for (int[] column : board(game)) {
            for (int level : column) {
                tiles += level == 0 ? 0 : 1;
            }
        }
        return tiles;
    }

    /** A finger put down in the view's centre and lifted dx, dy away; true when the board changed. */
    private static boolean swipe(MainGameView view, float dx, float dy) {
        int[][] before = board(view.game);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(view, x, y, x + dx, y + dy);
        return !Arrays.deepEquals(before, board(view.game));
    }

    private static void tap(MainGameView view, float x, float y) {
        touch(view, x, y, x, y);
    }

    /**
     * Both events share the same down time, and the up event is stamped 50 ms later with meta
     * state 0.
     */
    private static void touch(MainGameView view, float x, float y, float upX, float upY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, upX, upY, 0));
    }
}
