package ru.zalvolio.okmusic;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;

import ru.ok.android.sdk.OkTokenRequestListener;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.api.ApiWrapperImpl;
import ru.zalvolio.okmusic.host.Host;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;
import ru.zalvolio.okmusic.util.db_helpers.AlbumDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.ArtistDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Shared test steps. Robolectric keeps static fields between tests of one class loader, so the
 * app's database singletons are dropped first: each test gets the new Application's database.
 */
public final class TestSupport {

    public static final long TIMEOUT_MS = 10000;

    private TestSupport() {
    }

    /** Forgets the database and broadcast singletons, starts the server and the services (the host's part). */
    public static MusicApiServer startHost() throws Exception {
        forgetSingletons();
        MusicApiServer server = Host.startServer();
        Host.startServices();
        return server;
    }

    /** Drops the app's database singletons and the broadcast manager left by earlier tests. */
    public static void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {TrackDatabaseHelper.class, AlbumDatabaseHelper.class,
                ArtistDatabaseHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // LocalBroadcastManager's instance outlives the test's Application too: without this, the
        // services of earlier tests would hear this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Signs in through the app's ApiWrapper, as LoginActivity does, and waits for the answer. */
    public static void signIn() {
        assertEquals("success", authenticate(true));
    }

    /** Runs the app's authenticate, with or without the sign-in dialog; returns which answer came. */
    public static String authenticate(boolean dialog) {
        Application app = RuntimeEnvironment.getApplication();
        final String[] answer = new String[1];
        ApiWrapperImpl.getInstance(app).authenticate(app, new OkTokenRequestListener() {
            @Override
            public void onSuccess(String token) {
                answer[0] = "success";
            }

            @Override
            public void onError() {
                answer[0] = "error";
            }

            @Override
            public void onCancel() {
                answer[0] = "cancel";
            }
        }, dialog);
        assertTrue(Host.idleUntil(() -> answer[0] != null, TIMEOUT_MS));
        return answer[0];
    }

    /**
     * Signs in and opens PlayerActivity, which loads the user's library on its first start; waits
     * until the songs list shows every track of the user's list and the loading dialog is gone. The
     * list can fill before the refresh ends, and the refresh's end refills the queue.
     */
    public static PlayerActivity openPlayer(MusicApiServer server) {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        List<Long> userTracks = server.getUserTrackIds();
        assertTrue(Host.idleUntil(() -> {
            ListView list = activity.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == userTracks.size()
                    && activity.getCoordinatorServiceBinder() != null && ShadowDialog.getShownDialogs().stream()
                    .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
        }, TIMEOUT_MS));
        return activity;
    }

    /** What the device's player was given to open: a file path or the proxy's URL. */
    public static String source(ShadowMediaPlayer player) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(player.getDataSource());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
