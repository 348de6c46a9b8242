package ru.zalvolio.okmusic.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

import roboguice.RoboGuice;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.activities.LoginActivity;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.api.ApiWrapper;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.util.PreferenceUtil;
import ru.zalvolio.okmusic.util.StorageHelper;
import ru.zalvolio.okmusic.util.db_helpers.AlbumDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.ArtistDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;

/**
 * Settings screen. The cache-clear action reaches the player through the ContentFragment given to
 * setSettingsFragment, so it must be set before that preference is clicked.
 */
public class SettingsPreferenceFragment extends PreferenceFragmentCompat {
    private static final String KEY_LOG_OUT = "preference_log_out";
    private static final String KEY_CLEAR_CACHE = "preference_clear_cache";

    private static final String KEY_USAGE = "preference_usage";

    private static final String KEY_ADS = "preference_ads_enable";

    private ContentFragment settingsFragment;

    @Inject
    ApiWrapper apiWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferenceFragmentCompat calls onCreatePreferences from its own onCreate, so the
        // preferences already exist when the summaries are filled in here.
        updateUsage();
        updateUserName();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.findPreference(KEY_CLEAR_CACHE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Every track row is passed to removeFromCache, downloaded or not. The usage
                // summary is then recomputed so it reflects the deleted files.
                List<TrackDb> downloadedTracks = TrackDatabaseHelper.getInstance(getActivity()).getAll();
                for (TrackDb trackDb : downloadedTracks) {
                    settingsFragment.getCoordinatorBinder().removeFromCache(trackDb);
                }

                updateUsage();

                return true;
            }
        });
        preferenceManager.findPreference(KEY_LOG_OUT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new RemoveAllTask().execute();
                return true;
            }
        });


        preferenceManager.findPreference(AppConstants.KEY_WIFI_ONLY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AppConstants.BROADCAST_WIFI_SETTING_CHANGED));
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Members are injected only here. apiWrapper stays null until the activity is created, and
        // the log-out task depends on it.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

    private void updateUserName() {
        SharedPreferences sharedPreferences = PreferenceUtil.getSharedPreferences(getActivity());
        String username = sharedPreferences.getString(PlayerActivity.USER_NAME_KEY, null);
        if (username != null) {
            getPreferenceManager().findPreference(KEY_LOG_OUT).setSummary(username);
        }
    }

    public void setSettingsFragment(ContentFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    /**
     * Обновляет информацию о занятом на конкретном устройстве месте
     */
    public void updateUsage() {
        // byteCountToDisplaySize rounds down to whole units, e.g. 1,572,864 bytes shows as "1 MB".
        long totalSize = StorageHelper.getTotalSize();
        getPreferenceManager().findPreference(KEY_USAGE).setSummary(FileUtils.byteCountToDisplaySize(totalSize));
    }

    /**
     * Log-out runs off the UI thread behind a progress dialog. It wipes music files, images and
     * the album, artist and track tables, then opens LoginActivity. The activity is taken once at
     * the start, as the fragment may be detached (e.g. on rotation) before the task ends.
     */
    private class RemoveAllTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private Activity activity;

        @Override
        protected Void doInBackground(Void... params) {
            CoordinatorService.CoordinatorServiceBinder coordinatorServiceBinder = ((PlayerActivity) activity).getCoordinatorServiceBinder();

            // Playback is stopped and the queue emptied first, so the player holds no tracks whose
            // files and rows are deleted below.
            coordinatorServiceBinder.stop();
            coordinatorServiceBinder.clearQueue();

            apiWrapper.logout(activity);

            File cacheDir = StorageHelper.getCacheDir(StorageHelper.FileTypes.MUSIC);
            if (cacheDir != null) {
                File[] files = cacheDir.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
            ImageLoader.getInstance().clearDiscCache();
            ImageLoader.getInstance().clearMemoryCache();

            AlbumDatabaseHelper.getInstance(activity).deleteAll();
            ArtistDatabaseHelper.getInstance(activity).deleteAll();
            TrackDatabaseHelper.getInstance(activity).deleteAll();

            SharedPreferences.Editor sp = PreferenceUtil.getSharedPreferences(activity.getApplicationContext()).edit();
            // first_launch is written as false rather than removed, so it survives the wipe. The
            // stored user is removed, so the next sign-in fetches the user and loads the library.
            sp.putBoolean(AppConstants.FIRST_LAUNCH_KEY, false);
            sp.remove(PlayerActivity.USER_NAME_KEY).remove(PlayerActivity.USER_ID_KEY).remove(PlayerActivity.AVATAR_KEY);
            sp.apply();

            return null;
        }

        @Override
        protected void onPreExecute() {
            activity = getActivity();
            dialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading_please_wait));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before the activity finishes, so no window is left attached
            // to a finished activity. A destroyed activity has already removed the dialog's window,
            // and a dismiss would then throw.
            if (ViewCompat.isAttachedToWindow(dialog.getWindow().getDecorView())) {
                dialog.dismiss();
            }

            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
