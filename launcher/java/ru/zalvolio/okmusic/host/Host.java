package ru.zalvolio.okmusic.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zalvolio.okmusic.api.ApiWrapperImpl;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.services.download.DownloadService;
import ru.zalvolio.okmusic.services.play.PlayService;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;
import ru.zalvolio.okmusic.util.PreferenceUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's (device's) part that Robolectric does not do by itself, shared by the launcher and the
 * tests: the stub music API server on a free loopback port with the app's API setting pointed at
 * it, the three services created with their binders handed to bindService, and media info for
 * MediaPlayer. The app's own code does the rest.
 */
public final class Host {

    /** Length that MediaPlayer reports for every source. */
    public static final int MEDIA_DURATION_MS = 30000;

    private Host() {
    }

    /** Starts the music API server and points the app at it. */
    public static MusicApiServer startServer() throws Exception {
        MusicApiServer server = new MusicApiServer();
        server.start();
        PreferenceUtil.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiWrapperImpl.PREF_BASE_URL, server.getBaseUrl()).commit();
        return server;
    }

    /** Creates PlayService, CoordinatorService and DownloadService, as the system would on startService. */
    public static List<Service> startServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        List<ServiceController<? extends Service>> controllers = new ArrayList<>();
        controllers.add(Robolectric.buildService(PlayService.class));
        controllers.add(Robolectric.buildService(CoordinatorService.class));
        controllers.add(Robolectric.buildService(DownloadService.class));
        List<Service> services = new ArrayList<>();
        for (ServiceController<? extends Service> controller : controllers) {
            Service service = controller.get();
            Intent intent = new Intent(app, service.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, service.getClass()), service.onBind(intent));
            services.add(service);
        }
        for (ServiceController<? extends Service> controller : controllers) {
            controller.create();
        }
        return services;
    }

    /**
     * Runs the main looper, letting background threads post to it, until the condition holds or
     * the time is up. Returns the condition's last value.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
