/*
 * Sets up process-wide services when the application starts: crash reporting, the RoboGuice
 * injector, the storage root, the image loader, and three background services. The order matters
 * within this method. The storage path is given to SettingsFacade before StorageHelper is
 * prepared, and the picture cache directory is requested only after that. The services are started
 * last, once injection and storage are configured.
 */
package ru.zalvolio.okmusic;

import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import roboguice.RoboGuice;

import ru.zalvolio.okmusic.di.DependencyInjectionModule;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.services.download.DownloadService;
import ru.zalvolio.okmusic.services.play.PlayService;
import ru.zalvolio.okmusic.util.SettingsFacade;
import ru.zalvolio.okmusic.util.StorageHelper;

public class App extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is registered before the rest of the setup, so it is already active
        // while the later steps run.
        Fabric.with(this, new Crashlytics());

        //Configuring RoboGuice
        RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(this), new DependencyInjectionModule(this));


        // getExternalFilesDir(null) returns null when external storage is unavailable. In that
        // case the user only sees a toast and no path is set, but StorageHelper is still prepared.
        File storagePath = getExternalFilesDir(null);
        if (storagePath == null) {
            Toast.makeText(this, R.string.storage_path_failure, Toast.LENGTH_LONG).show();
        } else {
            SettingsFacade.setStoragePath(storagePath);
        }
        StorageHelper.prepareStorageHelper();

        File pictureCacheDir = StorageHelper.getCacheDir(StorageHelper.FileTypes.PICTURE);
        // Loader threads run two steps below normal priority. Only one decoded size per image is
        // kept in memory, disk files are named by an MD5 of the image URI, and the newest queued
        // request is served first.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs();

        // When the picture cache directory is null, no disc cache is set and the loader keeps its
        // default one.
        if (pictureCacheDir != null) {
            configBuilder = configBuilder.discCache(new UnlimitedDiscCache(pictureCacheDir));
        }

        ImageLoaderConfiguration config = configBuilder.build();
        ImageLoader.getInstance().init(config);

        // Started with startService rather than only bound, so these services keep running after
        // the activities that bind to them unbind.
        startService(new Intent(this, CoordinatorService.class));
        startService(new Intent(this, PlayService.class));
        startService(new Intent(this, DownloadService.class));
    }
}
