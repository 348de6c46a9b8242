/*
 * Drives the app's first start under Robolectric against a local stub server. The splash activity
 * must hand over to sign-in and sign-in to the player. The player must then list as many tracks as
 * the server holds for the user, and each listed track must be one of them. Before each test,
 * setUp resets the app's singletons and starts the server and services; afterwards, tearDown stops
 * the server.
 */
package ru.zalvolio.okmusic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zalvolio.okmusic.activities.LoginActivity;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.activities.SplashActivity;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.host.Host;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: splash, sign-in, then the player with the user's library. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private MusicApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newUserSignsInAndSeesTheLibrary() {
        // setup() takes the activity through create, start and resume. With no user signed in, the
        // splash starts LoginActivity, which shows up as the next started activity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        Robolectric.buildActivity(LoginActivity.class, login).setup();
        // A one-slot array lets the lambda pass out the intent it found.
        Intent[] player = new Intent[1];
        assertTrue(Host.idleUntil(() -> (player[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertEquals(PlayerActivity.class.getName(), player[0].getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(PlayerActivity.class, player[0]).setup().get();
        List<Long> userTracks = server.getUserTrackIds();
        // Polls for up to 10000 ms, because the library arrives from the server asynchronously.
        assertTrue(Host.idleUntil(() -> {
            ListView list = activity.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == userTracks.size();
        }, 10000));
        ListView list = activity.findViewById(R.id.list);
        // The counts already match, so this checks that each row is one of the server's track ids.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(userTracks.contains(((TrackDb) list.getAdapter().getItem(i)).getId()));
        }
    }
}
