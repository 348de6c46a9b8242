/*
 * Tests ApiWrapperImpl against the stub MusicApiServer, which is started for each test and stopped
 * afterwards, and drives SplashActivity and LoginActivity under Robolectric. The API test signs in
 * through TestSupport and checks each call's mapped response against the state the server records,
 * such as user track ids, history and statuses. The token test moves through no token, an expired
 * token, a revoked sign-in, a declined sign-in, logout and an unreachable server, expecting
 * NotLoggedInException or IOException where a call cannot succeed. The activity tests read the
 * next started activity through nextStarted, which idles the host until one appears.
 */
package ru.zalvolio.okmusic.library;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import ru.ok.android.sdk.OkSignIn;
import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.TestSupport;
import ru.zalvolio.okmusic.activities.LoginActivity;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.activities.SplashActivity;
import ru.zalvolio.okmusic.api.ApiWrapperImpl;
import ru.zalvolio.okmusic.api.NotLoggedInException;
import ru.zalvolio.okmusic.dto.GetAlbumResponse;
import ru.zalvolio.okmusic.dto.GetUserMusicResponse;
import ru.zalvolio.okmusic.dto.SearchAlbumsResponse;
import ru.zalvolio.okmusic.dto.SearchArtistsResponse;
import ru.zalvolio.okmusic.dto.SearchTracksResponse;
import ru.zalvolio.okmusic.host.Host;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;
import ru.zalvolio.okmusic.util.PreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music API client against the stub server (every call, tokens, error paths); the splash's
 * routing and the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiAndSignInTest {

    private MusicApiServer server;
    private Application app;
    private ApiWrapperImpl api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startHost();
        api = ApiWrapperImpl.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void everyCallReachesTheServerAndMapsItsAnswer() throws Exception {
        TestSupport.signIn();
        assertTrue(api.isAuthenticated());
        assertEquals("570001", api.getCurrentUser().getUid());
        assertEquals("Anna Listener", api.getCurrentUser().getName());
        assertTrue(api.getCurrentUser().getAvatarUrl().contains("photoType=4"));

        // User music, paged.
        GetUserMusicResponse music = api.getUserMusic("570001", 2, 3);
        assertEquals(7, music.getTotalTracks());
        assertEquals(3, music.getTracks().size());
        assertEquals((long) server.getUserTrackIds().get(2), music.getTracks().get(0).getId());
        assertEquals(2, music.getChunk().getStart());
        assertTrue(music.getChunk().isMore());
        assertFalse(music.getAlbums().isEmpty());
        assertFalse(music.getArtists().isEmpty());
        // Start 5 with count 3 reaches items 5 and 6 of 7, the last two, so the chunk reports no
        // more.
        assertFalse(api.getUserMusic("570001", 5, 3).getChunk().isMore());

        GetAlbumResponse album = api.getAlbum(103);
        assertFalse(album.hasError());
        assertEquals("Paper Moons", album.getAlbum().getName());
        assertEquals(12, album.getAlbum().getArtistId());
        assertEquals("Mira Vale", api.getArtist(12).getArtist().getName());

        // Like puts 1004 at the front of the server's user track list, and dislike removes it
        // again.
        assertFalse(api.like(1004).hasError());
        assertEquals(1004L, (long) server.getUserTrackIds().get(0));
        assertFalse(api.dislike(1004).hasError());
        assertFalse(server.getUserTrackIds().contains(1004L));

        // Search of tracks, albums and artists, paged to the end.
        SearchTracksResponse tracks = api.searchTracks("BLOOM", 0, 30);
        assertEquals(30, tracks.getTracks().size());
        assertTrue(tracks.getChunk().isMore());
        // "BLOOM" and "bloom" page through the same results, so the search ignores case. There are
        // 31 matches: 30 on the first page with more to come, then 1 on the page starting at 30
        // with nothing after it.
        tracks = api.searchTracks("bloom", 30, 30);
        assertEquals(1, tracks.getTracks().size());
        assertEquals(30, tracks.getChunk().getStart());
        assertFalse(tracks.getChunk().isMore());
        SearchAlbumsResponse albums = api.searchAlbums("night", 0, 30);
        assertEquals(1, albums.getAlbums().size());
        assertEquals(105, albums.getAlbums().get(0).getId());
        SearchArtistsResponse artists = api.searchArtists("Static", 0, 30);
        assertEquals("Velvet Static", artists.getArtists().get(0).getName());
        assertFalse(artists.getChunk().isMore());

        // Play gives an audio URL on the server; history, 30 seconds played and status.
        String audio = api.play(1001).getPlay();
        assertTrue(audio.startsWith(server.getBaseUrl()));
        assertFalse(api.notify30SecondsPlayed(1005).hasError());
        // The 30-second notice is recorded first in the server's history, and getHistory returns
        // that same track first.
        assertEquals(1005L, (long) server.getHistoryTrackIds().get(0));
        assertEquals(1005, api.getHistory(0, 10).getTracks().get(0).getId());
        // The status text is built from the name of artist 12, the same name getArtist(12)
        // returned above.
        assertEquals("Listening to Mira Vale", api.postStatus(12).getText());
        assertEquals(1, server.getStatuses().size());
    }

    @Test
    public void tokensAndErrorPaths() throws Exception {
        // Never signed in: no token.
        assertFalse(api.isAuthenticated());
        // With no token the auth screen is required, and any call throws NotLoggedInException
        // before it reaches the server.
        assertTrue(api.mustStartAuthActivity());
        assertNotLoggedIn();

        TestSupport.signIn();
        assertFalse(api.mustStartAuthActivity());

        // An error body.
        GetAlbumResponse missing = api.getAlbum(999);
        assertTrue(missing.hasError());
        assertEquals("album not found", missing.getError());

        // A token the server refuses; a silent refresh from the stored sign-in mends it.
        server.expireAccessTokens();
        assertNotLoggedIn();
        // After the server expires the token the stored sign-in remains, so no auth screen is
        // required and a silent authenticate succeeds.
        assertFalse(api.mustStartAuthActivity());
        assertEquals("success", TestSupport.authenticate(false));
        assertEquals("570001", api.getCurrentUser().getUid());

        // A revoked sign-in: the refresh fails and a new sign-in is needed.
        server.revokeAll();
        assertNotLoggedIn();
        assertEquals("error", TestSupport.authenticate(false));
        // Once the sign-in is revoked the silent refresh returns "error", and the auth screen is
        // required again.
        assertTrue(api.mustStartAuthActivity());

        // Interactive sign-in declined by the user.
        OkSignIn.setUserDeclines(true);
        try {
            assertEquals("cancel", TestSupport.authenticate(true));
        } finally {
            // The decline flag is static on OkSignIn; resetting it in finally keeps it from
            // leaking into later steps or tests, even when the assertion fails.
            OkSignIn.setUserDeclines(false);
        }

        // Logout forgets the sign-in.
        assertEquals("success", TestSupport.authenticate(true));
        api.logout(app);
        assertFalse(api.isAuthenticated());
        assertTrue(api.mustStartAuthActivity());

        // Server unreachable.
        TestSupport.signIn();
        server.stop();
        try {
            api.getCurrentUser();
            fail("IOException expected");
        } catch (IOException expected) {
            // the address from the setting is not answering
        }
    }

    private void assertNotLoggedIn() throws IOException {
        try {
            api.getCurrentUser();
            fail("NotLoggedInException expected");
        } catch (NotLoggedInException expected) {
            // no usable token
        }
    }

    @Test
    public void splashRoutesSignedInUserToPlayer() {
        TestSupport.signIn();
        // setup() runs the activity through create, start and resume; a signed-in user is sent to
        // the player and the splash finishes itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(PlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInOpensPlayerWithUpdateFlagAndBroadcastsSuccess() {
        AtomicInteger broadcasts = new AtomicInteger();
        // The receiver counts auth-success broadcasts, and the wait below expects exactly one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter(AppConstants.BROADCAST_AUTH_SUCCESS));
        assertTrue(api.mustStartAuthActivity());

        // The update flag on the login intent must reach the player intent.
        Intent login = new Intent(app, LoginActivity.class).putExtra(AppConstants.EXTRA_KEY_UPDATE_TRACKS, true);
        Activity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Intent player = nextStarted();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra(AppConstants.EXTRA_KEY_UPDATE_TRACKS, false));
        assertTrue(activity.isFinishing());
        assertTrue(Host.idleUntil(() -> broadcasts.get() == 1, TestSupport.TIMEOUT_MS));
        assertTrue(api.isAuthenticated());
        assertFalse(api.mustStartAuthActivity());
    }

    @Test
    public void noNetworkRetryContinueAndSkip() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be restored for the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the login screen treat the device as offline from its first
        // start.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(app.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth_failed_block).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.auth_progress_block).getVisibility());

        // First launch: continue and skip are refused.
        activity.findViewById(R.id.login_continue_unauthorized_btn).performClick();
        assertEquals(app.getString(R.string.cant_continue_fst_launch), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.login_skip_auth_btn).performClick();
        // Three toasts in all: the network warning at start and one for each refused button. No
        // activity was started.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Retry signs in again and opens the player (without the update flag).
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.login_retry_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth_progress_block).getVisibility());
        Intent player = nextStarted();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The login intent for this screen had no update flag, so the player intent carries none
        // either.
        assertFalse(player.hasExtra(AppConstants.EXTRA_KEY_UPDATE_TRACKS));

        // After the first launch, skip cancels the refresh in flight and opens the player.
        PreferenceUtil.getSharedPreferences(app).edit().putBoolean(AppConstants.FIRST_LAUNCH_KEY, true).commit();
        // A loopback socket on a free port accepts the connection but never answers, so the
        // refresh the login screen starts stays in flight; the base URL preference points the
        // client at it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PreferenceUtil.getSharedPreferences(app).edit().putString(ApiWrapperImpl.PREF_BASE_URL,
                    "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/").commit();
            // accept waits at most TIMEOUT_MS, so the test fails with a timeout instead of hanging
            // if the app never connects.
            silent.setSoTimeout((int) TestSupport.TIMEOUT_MS);
            activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // accept returns once the refresh has connected, so skip is pressed while that request
            // is still open.
            Socket refresh = silent.accept();
            activity.findViewById(R.id.login_skip_auth_btn).performClick();
            assertEquals(PlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
            // The refresh's connection is dropped (long before its own 10 s timeout) and its
            // outcome never reaches the screen.
            refresh.setSoTimeout(8000);
            InputStream in = refresh.getInputStream();
            // read returns -1 only when the app closes its end; if that doesn't happen within 8 s,
            // read throws and the test fails.
            while (in.read() != -1) {
                // reads the request until the app closes the connection
            }
            // The condition is never true, so this only idles for 500 ms to let any late callback
            // of the dropped refresh run; the result is ignored.
            Host.idleUntil(() -> false, 500);
            // No second activity was started, and the stored sign-in survived the cancelled
            // refresh.
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(api.mustStartAuthActivity());
        }

        // Continue after the first launch opens the player too.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.login_continue_unauthorized_btn).performClick();
        assertEquals(PlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private Intent nextStarted() {
        // getNextStartedActivity takes the intent off Robolectric's list, so the lambda keeps the
        // one it fetched in this one-element array rather than calling it again.
        Intent[] started = new Intent[1];
        assertTrue(Host.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null,
                TestSupport.TIMEOUT_MS));
        return started[0];
    }
}
