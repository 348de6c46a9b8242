/*
 * Runs the app's music playback as a sticky bound service that binds PlayService, which drives the
 * player, and DownloadService, which fetches tracks for offline use. The TrackQueue is restored
 * from shared preferences and saved on each change. Its current track plays from a downloaded file
 * when one exists; otherwise it streams through a local HttpProxyCacheServer whose callbacks
 * report download progress. Each play-state change passes through setPlayingChanged, which handles
 * the wake lock and refreshes the foreground notification, widgets and lock-screen metadata.
 * Commands that arrive before PlayService binds are retried on the main-thread handler after 500
 * ms.
 */
package ru.zalvolio.okmusic.services.coordinator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import roboguice.service.RoboService;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.activities.DownloadCancelActivity;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.api.ApiWrapper;
import ru.zalvolio.okmusic.api.NotLoggedInException;
import ru.zalvolio.okmusic.dto.PlayResponse;
import ru.zalvolio.okmusic.dto.Track;
import ru.zalvolio.okmusic.greendao.AlbumDb;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.models.ProgressModel;
import ru.zalvolio.okmusic.models.TrackDbFake;
import ru.zalvolio.okmusic.queue.QueueAction;
import ru.zalvolio.okmusic.queue.QueueChangedCallback;
import ru.zalvolio.okmusic.queue.TrackQueue;
import ru.zalvolio.okmusic.services.download.DownloadError;
import ru.zalvolio.okmusic.services.download.DownloadService;
import ru.zalvolio.okmusic.services.download.DownloadTask;
import ru.zalvolio.okmusic.services.download.MusicDownloadListener;
import ru.zalvolio.okmusic.services.play.PlayService;
import ru.zalvolio.okmusic.services.play.PlayServiceListener;
import ru.zalvolio.okmusic.services.play.PlayerState;
import ru.zalvolio.okmusic.util.AuthUtil;
import ru.zalvolio.okmusic.util.ConnectionUtil;
import ru.zalvolio.okmusic.util.Logger;
import ru.zalvolio.okmusic.util.PreferenceUtil;
import ru.zalvolio.okmusic.util.StorageHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;
import ru.zalvolio.okmusic.widget.MediaButtonReceiver;
import ru.zalvolio.okmusic.widget.MusicWidgetProvider;
import ru.ok.android.sdk.OkTokenRequestListener;

/**
 * Основной сервис приложения.
 * Играет музыку, показывает нотификацию, содержит очередь треков.
 */
public class CoordinatorService extends RoboService implements ServiceConnection {

    private static final String TAG = CoordinatorService.class.getSimpleName();

    /**
     * Notification ids: 1 is the foreground playback notification, 2 the login prompt and 3 the
     * waiting-downloads count. Per-download notifications start at 32 so they stay clear of these
     * three.
     */
    private static final int PLAY_NOTIFICATION_ID = 1;

    private static final int LOGIN_NEEDED_NOTIFICATION_ID = 2;

    private static final int WAITING_DOWNLOADS_COUNT_NOTIFICATION_ID = 3;

    private static final int DOWNLOAD_NOTIFICATION_ID_START = 32;

    @Inject
    private ApiWrapper apiWrapper;

    private NotificationManager notificationManager;

    /**
     * Hands out one notification id per download task through getAndIncrement, so tasks created
     * from any thread get distinct ids: 32, 33, 34 and so on.
     */
    private final AtomicInteger currentNotificationId = new AtomicInteger(DOWNLOAD_NOTIFICATION_ID_START);

    /**
     * Monitor held by publishProgress so that progress deliveries to listeners do not interleave.
     */
    private final Object lock = new Object();

    /**
     * Partial wake lock held while isPlaying is true. It is created once in onCreate and is not
     * reference-counted, so a single release drops it however many times setPlayingChanged(true)
     * acquired it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Component of MediaButtonReceiver. It is registered with AudioManager when playback starts
     * and unregistered on a full stop, on permanent focus loss and on destroy.
     */
    private ComponentName mediaButtonReceiverComponent;

    private AudioManager audioManager;

    /**
     * The single binder returned from onBind. The service's own callbacks and receivers also call
     * it, so they share the same play, pause, next and stop logic.
     */
    private final CoordinatorServiceBinder binder = new CoordinatorServiceBinder();

    /**
     * Created on the thread that constructs the service, which is the main thread, so posted
     * toasts, retries and playbackFailed all run there.
     */
    private final Handler handler = new Handler();

    /**
     * Percent (0 to 100) of the current track available locally. It is set to 100 after a start
     * from a local file and to 0 when streaming begins, then raised by the proxy cache callbacks.
     * seek refuses any target above it.
     */
    private volatile byte lastDownloadProgress = 0;

    /**
     * Play percent last computed by getCurrentProgress. It is passed to listeners together with
     * the download progress.
     */
    private volatile int lastPlayProgress = 0;

    /**
     * REGULAR while the current queue track plays. FROM_SEARCH while a search result with no
     * database row plays through a TrackDbFake placeholder; in that mode notification updates read
     * trackFromSearch instead.
     */
    private volatile PlayMode mode = PlayMode.REGULAR;

    /**
     * The search result being played in FROM_SEARCH mode. The cache listener also accepts its id
     * as the current stream.
     */
    private volatile Track trackFromSearch = null;

    private final QueueSaver queueSaver = new QueueSaver();

    /**
     * Progress listeners. The list is synchronized because binder calls add and remove entries
     * while publishProgress copies it.
     */
    private final List<TrackProgressChangeListener> listeners =
            Collections.synchronizedList(new ArrayList<TrackProgressChangeListener>());

    /**
     * Local binder returned from onBind. Queue methods delegate to trackQueue, player methods to
     * the PlayService binder and download methods to the DownloadService binder. play and
     * playNonUser postpone themselves by 500 ms while the player binding is not yet in place.
     */
    public class CoordinatorServiceBinder extends Binder {

        public TrackDb getCurrentTrack() {
            return trackQueue.getCurrentTrack();
        }

        /**
         * Read by onFileEnded: when true, a finished track restarts instead of advancing.
         */
        public void setRepeatSong(boolean needToRepeatSong) {
            CoordinatorService.this.repeatSong = needToRepeatSong;
        }

        public boolean getRepeatSong() {
            return repeatSong;
        }

        public int getCurrentPosition() {
            return trackQueue.getCurrentPosition();
        }

        public TrackDb[] getQueue() {
            return trackQueue.getAll();
        }

        public void removeFromQueue(int position) {
            trackQueue.removeAt(position);
        }

        public void clearQueue() {
            trackQueue.clear();
        }

        public void setCurrentTrack(int position) {
            trackQueue.setCurrentTrack(position);
        }

        public void setCurrentTrackById(long id) {
            trackQueue.setCurrentTrackId(id);
        }

        /**
         * Возвращает состояние плеера
         *
         * @return Playing, Paused или Stopped
         */
        public PlayerState getCurrentPlayingState() {
            return playServiceBinder.getState();
        }

        /**
         * Возвращает модель с информацией о проценте загрузки и проигрывания текущего трека
         *
         * @return ProgressModel
         */
        public
        @NotNull
        ProgressModel getCurrentProgress() {
            // With an empty queue both percentages are zero and the player is not consulted.
            TrackDb current = getCurrentTrack();
            if (current == null) {
                return new ProgressModel(BYTE_ZERO, 0);
            }

            long currentPositionMs = playServiceBinder.getCurrentPosition();
            // Play percent is whole seconds played divided by the duration in seconds, scaled to
            // ProgressModel.MAX_VALUE and rounded up. For example, 61 500 ms becomes 61 s; on a
            // 240 s track that is about 0.254 of MAX_VALUE before rounding up.
            int progress = (int) Math.ceil(
                    ((double) TimeUnit.MILLISECONDS.toSeconds(currentPositionMs)
                            / (double) current.getDuration()) * ProgressModel.MAX_VALUE);
            // Stored so that progress published from the cache callbacks carries the latest play
            // percent.
            lastPlayProgress = progress;
            return new ProgressModel(lastDownloadProgress, lastPlayProgress);
        }

        /**
         * Добавляет трек в конец очереди воспроизведения.
         *
         * @param track трек
         */
        public void addTrackToQueue(TrackDb track) {
            trackQueue.addLast(track);
        }

        /**
         * Добавляет треки в конец очереди воспроизведения.
         *
         * @param track треки
         */
        public void addTracksToQueue(List<TrackDb> track) {
            trackQueue.addAll(track);
        }

        /**
         * Добавляет трек в заданную позицию в очереди воспроизведения.
         *
         * @param track трек
         * @param position позиция
         */
        public void addTrackToQueue(TrackDb track, int position) {
            trackQueue.addAt(position, track);
        }

        /**
         * Воспроизводит текущий трек, возобновляя воспроизведение, если трек на паузе.
         */
        public void play() {
            // A paused track resumes rather than restarting.
            play(true);
        }

        /**
         * Воспроизводит текущий трек.
         * Если трек скачан на устройство, будет воспроизведен с устройства, в противном случае
         * будет скачиваться с сервера и попутно воспроизводиться.
         * Проверяет наличие доступного соединения с интернетом, действительность авторизации,
         * а также доступность аудиофокуса.
         *
         * @param mayResume флаг, разрешающий возобновление воспроизведения, если трек на паузе
         */
        public void play(boolean mayResume) {
            // Until PlayService binds, the call retries itself every 500 ms with the same flag.
            if (playServiceBinder == null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        play(mayResume);
                    }
                }, 500);
                return;
            }

            // Resume path. The player keeps its position, so only audio focus is needed; without
            // focus the state stays paused and the user sees a toast.
            if (mayResume && playServiceBinder.getState() == PlayerState.PAUSED) {
                int result = requestAudioFocus();
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    setPlayingChanged(true);
                    playServiceBinder.resume();
                } else {
                    showToast(getString(R.string.start_playback_forbidden));
                }
            } else {
                // Any fresh start returns to queue mode, leaving an earlier search-result mode.
                mode = PlayMode.REGULAR;
                TrackDb current = trackQueue.getCurrentTrack();
                if (current == null) {
                    Logger.d(TAG, "Nothing to play");
                    showToast(getString(R.string.nothing_to_play));
                } else {
                    // Reloads the row so that a download finished since the queue was built is
                    // seen by getIsDownloaded.
                    current.refresh();
                    // Marked as playing before the checks so the notification appears at once. The
                    // network, login and streaming failures below set it back to false.
                    setPlayingChanged(true);
                    if (current.getIsDownloaded()) {
                        File file = StorageHelper.getFileById(current.getId(), StorageHelper.FileTypes.MUSIC);
                        if (file != null && file.exists()) {
                            int result = requestAudioFocus();
                            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                playServiceBinder.play(file);
                            } else {
                                showToast(getString(R.string.start_playback_forbidden));
                            }
                            // A local file is complete, so seek may target any position.
                            lastDownloadProgress = 100;
                            return;
                        }

                        // The flag said downloaded but the file is gone, so the row is corrected
                        // before falling through to streaming.
                        Logger.w(TAG, "Downloaded track is deleted, fallback to download");
                        current.setIsDownloaded(false);
                        current.update();
                    }
                    // Streaming starts with nothing cached; the proxy callbacks raise this value
                    // as data arrives.
                    lastDownloadProgress = 0;
                    if (!ConnectionUtil.isNetworkAvailable(CoordinatorService.this)) {
                        showToast(getString(R.string.cant_play_network));
                        setPlayingChanged(false);
                        playServiceBinder.stop();
                    } else if (!apiWrapper.isAuthenticated()) {
                        // If an interactive login is required, the login notification (id 2) is
                        // posted and playback stops. Otherwise authenticate runs with a listener
                        // that either retries or gives up.
                        if (apiWrapper.mustStartAuthActivity()) {
                            createAuthNotification();
                            playServiceBinder.stop();
                            setPlayingChanged(false);
                        } else {
                            apiWrapper.authenticate(getApplicationContext(),
                                    new OkTokenRequestListener() {
                                        @Override
                                        public void onSuccess(String accessToken) {
                                            // Retries with mayResume false, so the authenticated
                                            // start goes straight to the download and streaming
                                            // checks.
                                            play(false);
                                        }

                                        @Override
                                        public void onError() {
                                            showToast(getString(R.string.auth_error));
                                            setPlayingChanged(false);
                                            createAuthNotification();
                                        }

                                        @Override
                                        public void onCancel() {
                                            showToast(getString(R.string.auth_error));
                                            setPlayingChanged(false);
                                        }
                                    });
                        }
                    } else {
                        // Online and authenticated: the stream URL is requested on a worker
                        // thread.
                        playTrackFromServer(current.getId());
                    }
                }
            }
        }

        /**
         * Plays a search result by replacing the whole queue with it. A track already in the
         * database becomes the sole queue entry and goes through play(false). An unknown track
         * switches to FROM_SEARCH mode with a TrackDbFake placeholder built from the search data,
         * and is then streamed by id.
         */
        public void playNonUser(final Track track) {
            if (playServiceBinder == null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playNonUser(track);
                    }
                }, 500);
                return;
            }

            // Stops the current track before the queue is cleared under it.
            playServiceBinder.stop();
            TrackDb trackDb = TrackDatabaseHelper.getInstance(getApplicationContext()).getById(track.getId());
            trackQueue.clear();
            if (trackDb != null) {
                trackQueue.addFirst(trackDb);
                trackQueue.setCurrentTrack(0);
                play(false);
            } else {
                // Mode and search track are set before setPlayingChanged runs, so the notification
                // update it triggers reads the search track.
                mode = PlayMode.FROM_SEARCH;
                trackFromSearch = track;
                TrackDb fakeTrack = new TrackDbFake(track.getId(),
                        track.getName(),
                        track.getArtistName(),
                        0L,
                        0L,
                        track.getDuration(),
                        false,
                        0,
                        track.getImageUrl());
                trackQueue.addFirst(fakeTrack);
                setPlayingChanged(true);
                if (!apiWrapper.isAuthenticated()) {
                    if (apiWrapper.mustStartAuthActivity()) {
                        createAuthNotification();
                        playServiceBinder.stop();
                        setPlayingChanged(false);
                    } else {
                        apiWrapper.authenticate(getApplicationContext(),
                                new OkTokenRequestListener() {
                                    @Override
                                    public void onSuccess(String accessToken) {
                                        // After login the whole method runs again. The stop, the
                                        // lookup and the queue reset repeat and rebuild the same
                                        // single-entry queue.
                                        playNonUser(track);
                                    }

                                    @Override
                                    public void onError() {
                                        showToast(getString(R.string.auth_error));
                                        setPlayingChanged(false);
                                        createAuthNotification();
                                    }

                                    @Override
                                    public void onCancel() {
                                        showToast(getString(R.string.auth_error));
                                        setPlayingChanged(false);
                                    }
                                });
                    }
                } else {
                    playTrackFromServer(track.getId());
                }
            }
        }

        /**
         * A second pause is ignored. Otherwise isPlaying drops first, so the notification switches
         * to its paused icons.
         */
        public void pause() {
            if (getCurrentPlayingState() != PlayerState.PAUSED) {
                setPlayingChanged(false);
                playServiceBinder.pause();
            }
        }

        /**
         * Service-level flag. It can stay true while the player is paused by a phone call or a
         * transient focus loss.
         */
        public boolean isPlaying() {
            return isPlaying;
        }

        /**
         * position is a percent of the track. A stopped player ignores it, and so does any target
         * beyond what is available: with 40 % downloaded, a seek to 60 is dropped.
         */
        public void seek(int position) {
            if (getCurrentPlayingState() == PlayerState.STOPPED) {
                return;
            }
            TrackDb current = getCurrentTrack();
            if (current != null && lastDownloadProgress >= position) {
                // Percent to milliseconds with the duration in seconds: percent / 100 × seconds ×
                // 1000 equals percent × seconds × 10. For example, 50 on a 200 s track gives 100
                // 000 ms.
                int positionMs = position * current.getDuration() * PERCENT_TO_MS_MULTIPLIER;
                playServiceBinder.seek(positionMs);
            }
        }

        /**
         * Advances the queue. At the end the queue returns null and playback stops fully. Before
         * the next start the player is stopped with false, the same flag value our stop(boolean)
         * forwards when it keeps media buttons and audio focus registered.
         */
        public boolean next() {
            TrackDb current = trackQueue.moveToNext();
            if (current != null) {
                playServiceBinder.stop(false);
                play();
                return true;
            }
            stop();
            return false;
        }

        /**
         * Mirror of next for the previous entry; at the start of the queue playback stops.
         */
        public boolean prev() {
            TrackDb current = trackQueue.moveToPrev();
            if (current != null) {
                playServiceBinder.stop(false);
                play();
                return true;
            }
            stop();
            return false;
        }

        public void stop() {
            stop(true);
        }

        public void stop(boolean fireEvent) {
            stop(fireEvent, false);
        }

        /**
         * When fireStateChange is false, isPlaying is cleared here; when it is true, that step is
         * skipped and the flag is left unchanged. fireEvent true also releases the media-button,
         * remote-control and audio-focus registrations, which setPlayingChanged(true) and
         * requestAudioFocus set up again on the next start.
         */
        public void stop(boolean fireEvent, boolean fireStateChange) {
            if(!fireStateChange){
                setPlayingChanged(false);
            }
            playServiceBinder.stop(fireEvent);
            if (fireEvent) {
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiverComponent);
                audioManager.unregisterRemoteControlClient(remoteControlClient);
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
        }

        public void move(int from, int to) {
            trackQueue.move(from, to);
        }

        /**
         * Pauses queued downloads; onDestroy uses this during teardown.
         */
        public void interruptDownloading() {
            downloadServiceBinder.pauseDownloads();
        }

        public void addTrackProgressChangeListener(TrackProgressChangeListener listener) {
            listeners.add(listener);
        }

        public void removeTrackProgressChangeListener(TrackProgressChangeListener listener) {
            listeners.remove(listener);
        }

        /**
         * Added callbacks sit beside saveQueueCallback, which persists every change.
         */
        public void addQueueCallback(QueueChangedCallback callback) {
            trackQueue.addCallback(callback);
        }

        public void removeQueueCallback(QueueChangedCallback callback) {
            trackQueue.removeCallback(callback);
        }

        /**
         * Возвращает true если идет загрузка трека
         *
         * @return true если загрузка идет в данный момент
         */
        public boolean isDownloadingActive() {
            // True while DownloadService reports waiting tasks; this is the same count the
            // waiting-downloads notification shows.
            return downloadServiceBinder.getWaitingDownloadsCount() > 0;
        }

        /**
         * Добавляет трек в очередь скачивания
         *
         * @param track трек
         */
        public void downloadInBackground(TrackDb track) {
            // Each task takes the next notification id from 32 upward and uses it for its own
            // progress and result notifications.
            downloadServiceBinder.addTask(new DownloadTask(track, currentNotificationId.getAndIncrement()));
        }

        /**
         * Deletes a downloaded file. A current track that is playing or paused is refused with a
         * toast. Returns true only when a file existed and was deleted; the row is then marked not
         * downloaded, and ACTION_DOWNLOAD_SUCCEEDED, the action also sent when a download
         * completes, is broadcast with its id.
         */
        public boolean removeFromCache(TrackDb track) {
            if (track != null) {
                TrackDb current = trackQueue.getCurrentTrack();
                if (current != null && current.getId() == track.getId()
                        && playServiceBinder.getState() != PlayerState.STOPPED) {
                    showToast(getString(R.string.cant_remove_current));
                } else {
                    File file = StorageHelper.getFileById(track.getId(), StorageHelper.FileTypes.MUSIC);
                    if (file != null && file.delete()) {
                        track.setIsDownloaded(false);
                        track.update();
                        Intent musicDownloadSucceededIntent = new Intent(AppConstants.ACTION_DOWNLOAD_SUCCEEDED);
                        musicDownloadSucceededIntent.putExtra(AppConstants.EXTRA_TRACK_ID, track.getId());
                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(musicDownloadSucceededIntent);

                        return true;
                    }
                }
            }

            return false;

        }

        public void clearAllDownloads() {
            if (downloadServiceBinder != null) {
                // cancelAll returns one notification id, which is cleared along with the
                // waiting-count notification. Before DownloadService binds, nothing happens.
                int notificationId = downloadServiceBinder.cancelAll();
                notificationManager.cancel(notificationId);
                notificationManager.cancel(WAITING_DOWNLOADS_COUNT_NOTIFICATION_ID);
            }
        }

        public static final int PERCENT_TO_MS_MULTIPLIER = 10;

        public static final byte BYTE_ZERO = 0;
    }


    private boolean headsetConnected;

    private volatile boolean repeatSong;

    private volatile boolean isPlaying;

    private RemoteControlClient remoteControlClient;

    private volatile HttpProxyCacheServer proxy;

    private volatile TrackQueue trackQueue;

    private DownloadService.DownloadServiceBinder downloadServiceBinder;

    private PlayService.PlayServiceBinder playServiceBinder;

    /**
     * Saves the queue after each change TrackQueue reports. It is removed before the final save in
     * onDestroy.
     */
    private final QueueChangedCallback saveQueueCallback = new QueueChangedCallback() {
        @Override
        public void onQueueChanged(QueueAction action) {
            saveQueue();
        }
    };

    /**
     * Receives PlayService events and mirrors them onto the lock-screen RemoteControlClient.
     * onStop also leaves the foreground and removes the playback notification.
     */
    private final PlayServiceListener playServiceCallback = new PlayServiceListener() {

        // A start reported by the player sets isPlaying only if no caller has done so already,
        // which avoids a second wake-lock acquire and notification rebuild.
        @Override
        public void onStart() {
            Logger.d(TAG, "Started playback");
            if (!isPlaying) {
                setPlayingChanged(true);
            }
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }

        @Override
        public void onResume(int time) {
            Logger.d(TAG, "Resumed playback");
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }

        @Override
        public void onPause(int time) {
            Logger.d(TAG, "Paused playback");
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }

        @Override
        public void onStop(int time) {
            Logger.d(TAG, "Stopped playback");
            dismissNotification();
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }

        // Unknown and server-died errors rebuild the MediaPlayer and, if playback was meant to
        // continue, restart the current track with play(false). For any error, a player not left
        // in PLAYING is reported as stopped and the lock screen shows an error.
        @Override
        public void onError(@Nullable Exception ex, @Nullable PlayService.ErrorDescriptor errorDescriptor) {
            if (ex != null) {
                ex.printStackTrace();
            }

            if (errorDescriptor != null) {
                Logger.e(TAG, "MediaPlayer error: " + errorDescriptor);
                switch (errorDescriptor.what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        playServiceBinder.recreatePlayer();
                        if (isPlaying) binder.play(false);
                        break;
                }
            }
            Logger.d("error received, state: " + playServiceBinder.getState());
            if (playServiceBinder.getState() != PlayerState.PLAYING) {
                setPlayingChanged(false);
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
            }
        }

        // With isPlaying false, the end is only reported to the lock screen. With repeat on, the
        // track rewinds and play() runs, which resumes a PAUSED player and otherwise restarts the
        // track. Without repeat, next() advances or stops at the end of the queue.
        @Override
        public void onFileEnded(int time) {
            Logger.d(TAG, "onFileEnded(" + time + ")");
            if (isPlaying) {
                if (repeatSong) {
                    binder.seek(0);
                    binder.play();
                } else {
                    binder.next();
                }
            } else {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            }
        }

    };

    /**
     * The queue is restored before the services are bound because onServiceConnected hands
     * trackQueue to DownloadService. The wake lock must also exist before the first
     * setPlayingChanged call.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mediaButtonReceiverComponent = new ComponentName(this, MediaButtonReceiver.class);

        Logger.d(TAG, "Coordinator onCreate()");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A missing preference gives an empty queue. An unreadable one is logged and replaced by
        // an empty queue instead of failing the service.
        if (trackQueue == null) {
            SharedPreferences prefs = PreferenceUtil.getSharedPreferences(this);
            String serializedQueue = prefs.getString(AppConstants.QUEUE_PREFS_KEY, null);

            if (serializedQueue == null) {
                trackQueue = new TrackQueue();
            } else {
                try {
                    trackQueue = TrackQueue.deserialize(serializedQueue, getApplicationContext());
                } catch (IOException e) {
                    Logger.e(TAG, "Could not deserialize saved queue: " + e);
                    trackQueue = new TrackQueue();
                }
            }
        }

        // Registered after the restore, so loading the saved queue does not immediately write it
        // back.
        trackQueue.addCallback(saveQueueCallback);

        // Both bindings use this service as the ServiceConnection, and onServiceConnected tells
        // them apart by binder type. Binding is asynchronous, so both binders are still null when
        // onCreate returns.
        Intent service = new Intent(this, DownloadService.class);
        bindService(service, this, BIND_AUTO_CREATE);
        service = new Intent(this, PlayService.class);
        bindService(service, this, BIND_AUTO_CREATE);

        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    CoordinatorService.class.getName());
            wakeLock.setReferenceCounted(false);
        }

        File cacheDir = StorageHelper.getCacheDir(StorageHelper.FileTypes.MUSIC);
        // Cache limits: 2 × 2048 × 1024 × 1024 bytes, which is 4 GiB, and at most 2000 files.
        HttpProxyCacheServer.Builder proxyBuilder = new HttpProxyCacheServer.Builder(this)
                .maxCacheSize((2L * 2048L) * 1024L * 1024L)
                .maxCacheFilesCount(2000)
                .fileNameGenerator(new FileNameGenerator() {
                    @Override
                    public String generate(String url) {
                        // Cache file names come from the URL's fid query parameter, named as
                        // StorageHelper.makeFileNameById names that id. A URL without a numeric
                        // fid makes Long.parseLong throw.
                        Uri parsed = Uri.parse(url);
                        long songId = Long.parseLong(parsed.getQueryParameter("fid"));
                        return StorageHelper.makeFileNameById(songId);
                    }
                });
        // Without a music cache directory the user is warned and the proxy falls back to its
        // default cache location.
        if (cacheDir == null) {
            showToast(getString(R.string.no_storage));
            proxy = proxyBuilder.build();
        } else {
            proxy = proxyBuilder.cacheDirectory(cacheDir).build();
        }
        // Notification buttons, widgets and the system send these actions, and the receiver stays
        // registered until onDestroy. ACTION_HEADSET_PLUG is a sticky broadcast, so the current
        // headset state arrives right after registration.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(ACTION_PHONE_STATE);
        intentFilter.addAction(AppConstants.ACTION_PLAY);
        intentFilter.addAction(AppConstants.ACTION_PREV);
        intentFilter.addAction(AppConstants.ACTION_NEXT);
        intentFilter.addAction(AppConstants.ACTION_STOP);
        intentFilter.addAction(AppConstants.ACTION_REFRESH_WIDGET);
        registerReceiver(externalEventsReceiver, intentFilter);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The remote-control client is built only once. Its media-button intent targets
        // MediaButtonReceiver, and it advertises play/pause, next and previous.
        if (remoteControlClient == null) {
            Intent playPauseIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            playPauseIntent.setComponent(mediaButtonReceiverComponent);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, playPauseIntent, 0);
            remoteControlClient = new RemoteControlClient(mediaPendingIntent);
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
        }

        // App-local events: download cancellation, and login success, which lets DownloadService
        // continue.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.BROADCAST_CANCEL_DOWNLOADS);
        filter.addAction(AppConstants.BROADCAST_AUTH_SUCCESS);
        LocalBroadcastManager.getInstance(this).registerReceiver(internalEventsReceiver, filter);

    }

    /**
     * Handles play, previous and next sent as start commands. START_STICKY lets the system
     * recreate the service after it is killed, in which case the intent is null, hence the check.
     * Before PlayService binds, each of the three commands polls every 500 ms until it can run;
     * for play, the notification is refreshed from the restored queue first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            Logger.d(TAG, "Started service: " + action);

            if (AppConstants.ACTION_PLAY.equals(action)) {
                if (playServiceBinder == null) {
                    Logger.w(TAG, "play service is null");
                    updateWidgets();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (playServiceBinder != null) {
                                togglePlayState();
                            } else {
                                Logger.w(TAG, "playServiceBinder not attached yet");
                                handler.postDelayed(this, 500);
                            }
                        }
                    }, 500);
                } else {
                    togglePlayState();
                }

            } else if (AppConstants.ACTION_PREV.equals(action)) {
                if (playServiceBinder == null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (playServiceBinder != null) {
                                binder.prev();
                            } else {
                                Logger.w(TAG, "playServiceBinder not attached yet");
                                handler.postDelayed(this, 500);
                            }
                        }
                    }, 500);
                } else {
                    binder.prev();
                }
            } else if (AppConstants.ACTION_NEXT.equals(action)) {
                if (playServiceBinder == null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (playServiceBinder != null) {
                                binder.next();
                            } else {
                                Logger.w(TAG, "playServiceBinder not attached yet");
                                handler.postDelayed(this, 500);
                            }
                        }
                    }, 500);
                } else {
                    binder.next();
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Pauses when isPlaying is true, otherwise plays with resume allowed, so a paused track
     * continues from its position.
     */
    private void togglePlayState() {
        if (isPlaying) {
            binder.pause();
        } else {
            binder.play(true);
        }
    }

    /**
     * Teardown order: pause and stop downloads first, then detach the save callback before one
     * final save so the queue is written once. After that, system registrations are released, both
     * services unbound, the proxy shut down, and the wake lock dropped last.
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        binder.pause();
        binder.interruptDownloading();
        unregisterReceiver(externalEventsReceiver);
        trackQueue.removeCallback(saveQueueCallback);
        saveQueue();
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiverComponent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(internalEventsReceiver);
        unbindService(this);
        proxy.unregisterCacheListener(proxyCacheListener);
        proxy.shutdown();
        wakeLock.release();
        super.onDestroy();
    }

    private void saveQueue() {
        queueSaver.save(getApplicationContext(), trackQueue);
    }

    /**
     * Rebuilds the foreground notification, home-screen widgets and lock-screen metadata for the
     * current queue track; with an empty queue nothing is touched. In FROM_SEARCH mode the search
     * track is shown instead.
     */
    private void updateWidgets() {
        if (mode == PlayMode.FROM_SEARCH) {
            updateWidgetsForSearch();
            return;
        }

        TrackDb track = trackQueue.getCurrentTrack();
        if (track == null) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        // The small icon is ic_play_light while playing and ic_pause_light otherwise. The expanded
        // view's button, set below, shows the opposite, the action a tap performs.
        builder.setSmallIcon(isPlaying ? R.drawable.ic_play_light :
                R.drawable.ic_pause_light);

        Intent intent = new Intent(this, PlayerActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, 0);
        String fullTitle = track.getArtistName() + " - " + track.getName();

        builder.setContentText(fullTitle)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(
                        isPlaying ? R.string.playing : R.string.paused));
        Bitmap icon = getCachedBitmap(track);
        builder.setLargeIcon(icon);

        Notification notification;
        // On Jelly Bean and later the notification also gets an expanded layout with cover, titles
        // and four buttons that broadcast AppConstants' play, previous, next and stop intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);

            remoteViews.setTextViewText(R.id.notification_title, track.getName());
            remoteViews.setTextViewText(R.id.notification_artist, track.getArtistName());

            if (icon != null) {
                remoteViews.setImageViewBitmap(R.id.notification_cover, icon);
            } else {
                // Without cached artwork the empty-state image fills the cover.
                remoteViews.setImageViewResource(R.id.notification_cover, R.drawable.ic_empty_state);
            }

            remoteViews.setImageViewResource(R.id.notification_play, isPlaying ?
                    android.R.drawable.ic_media_pause :
                    android.R.drawable.ic_media_play);

            notification = builder.setPriority(Notification.PRIORITY_MAX).build();

            remoteViews.setOnClickPendingIntent(R.id.notification_play, createBroadcastIntent(AppConstants.PLAY_INTENT));
            remoteViews.setOnClickPendingIntent(R.id.notification_prev, createBroadcastIntent(AppConstants.PREV_INTENT));
            remoteViews.setOnClickPendingIntent(R.id.notification_next, createBroadcastIntent(AppConstants.NEXT_INTENT));
            remoteViews.setOnClickPendingIntent(R.id.close_notification, createBroadcastIntent(AppConstants.STOP_INTENT));

            notification.bigContentView = remoteViews;
        } else {
            notification = builder.build();
        }

        // Calling startForeground with the same id replaces the earlier notification and keeps the
        // service in the foreground even while paused. Only the player's onStop removes it.
        startForeground(PLAY_NOTIFICATION_ID, notification);

        MusicWidgetProvider provider = MusicWidgetProvider.getInstance();
        provider.updateWidgets(this, null, icon);

        // editMetadata(true) clears earlier values, so an album or artwork missing now does not
        // linger from the previous track.
        RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);

        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getName());
        // Track durations are in seconds and the lock screen takes milliseconds, so 215 becomes
        // 215 000.
        metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(track.getDuration()));

        String artist = track.getArtistName();
        if (artist != null) {
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        }
        AlbumDb album = track.getAlbumDb();
        if (album != null) {
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album.getName());
        }
        if (icon != null) {
            metadataEditor
                    .putBitmap(
                            RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                            icon);
        }

        metadataEditor.apply();
    }

    /**
     * Same notification, widget and lock-screen update as updateWidgets, but filled from
     * trackFromSearch. There is no album line, and artwork comes only from the memory cache.
     */
    private void updateWidgetsForSearch() {
        // The volatile field is read once into a local, so the rest of the update works on one
        // track.
        final Track track = trackFromSearch;
        if (trackFromSearch == null) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        builder.setSmallIcon(isPlaying ? R.drawable.ic_play_light :
                R.drawable.ic_pause_light);

        Intent intent = new Intent(this, PlayerActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String fullTitle = track.getArtistName() + " - " + track.getName();

        builder.setContentText(fullTitle)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(
                        isPlaying ? R.string.playing : R.string.paused));
        Bitmap icon = getCachedBitmap(track);
        builder.setLargeIcon(icon);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);

            remoteViews.setTextViewText(R.id.notification_title, track.getName());
            remoteViews.setTextViewText(R.id.notification_artist, track.getArtistName());

            if (icon != null) {
                remoteViews.setImageViewBitmap(R.id.notification_cover, icon);
            } else {
                remoteViews.setImageViewResource(R.id.notification_cover, R.drawable.ic_empty_state);
            }

            remoteViews.setImageViewResource(R.id.notification_play, isPlaying ?
                    android.R.drawable.ic_media_pause :
                    android.R.drawable.ic_media_play);

            notification = builder.setPriority(Notification.PRIORITY_MAX).build();

            remoteViews.setOnClickPendingIntent(R.id.notification_play, createBroadcastIntent(AppConstants.PLAY_INTENT));
            remoteViews.setOnClickPendingIntent(R.id.notification_prev, createBroadcastIntent(AppConstants.PREV_INTENT));
            remoteViews.setOnClickPendingIntent(R.id.notification_next, createBroadcastIntent(AppConstants.NEXT_INTENT));
            remoteViews.setOnClickPendingIntent(R.id.close_notification, createBroadcastIntent(AppConstants.STOP_INTENT));

            notification.bigContentView = remoteViews;
        } else {
            notification = builder.build();
        }

        startForeground(PLAY_NOTIFICATION_ID, notification);

        MusicWidgetProvider provider = MusicWidgetProvider.getInstance();
        provider.updateWidgets(this, null, icon);

        RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);

        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getName());
        metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(track.getDuration()));

        String artist = track.getArtistName();
        if (artist != null) {
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        }
        if (icon != null) {
            metadataEditor
                    .putBitmap(
                            RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                            icon);
        }

        metadataEditor.apply();
    }

    /**
     * Album artwork for a database track. Without an album the result is null. With an image URL
     * the memory cache is tried first, then the disk-cache file is decoded. With no URL the
     * bundled empty-state drawable is decoded instead.
     */
    private Bitmap getCachedBitmap(@NotNull TrackDb trackDb) {
        AlbumDb albumDb = trackDb.getAlbumDb();
        if (albumDb == null) return null;
        ImageLoader imageLoader = ImageLoader.getInstance();
        Bitmap bitmap = albumDb.getImageUrl() != null ?
                imageLoader.getMemoryCache().get(albumDb.getImageUrl()) :
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_empty_state);
        if (bitmap == null) {
            File currentFile = imageLoader.getDiscCache().get(albumDb.getImageUrl());
            if (currentFile.exists()) {
                bitmap = BitmapFactory.decodeFile(currentFile.getAbsolutePath());
            }
        }
        return bitmap;
    }

    /**
     * Search results use only the memory cache. A miss or a missing URL gives null, and the
     * notification then shows the empty-state image.
     */
    private Bitmap getCachedBitmap(@NotNull Track track) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        return track.getImageUrl() != null ?
                imageLoader.getMemoryCache().get(track.getImageUrl()) :
                null;
    }


    /**
     * All buttons share request code 0, so their intents must differ by Intent.filterEquals
     * (action, data, component and so on) to remain separate PendingIntents. FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing one.
     */
    private PendingIntent createBroadcastIntent(Intent playIntent) {
        return PendingIntent.getBroadcast(this,
                0,
                playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Leaves the foreground and removes the playback notification (id 1).
     */
    private void dismissNotification() {
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * The place where playback state changes go through, apart from the listener's onStart guard.
     * Starting takes the wake lock and registers media buttons and the remote-control client.
     * Stopping only releases the wake lock, because a full stop drops the registrations. In both
     * cases the notification and widgets are rebuilt and ACTION_IS_PLAYING_CHANGED is broadcast
     * locally.
     */
    private void setPlayingChanged(boolean isPlaying) {
        this.isPlaying = isPlaying;
        if (isPlaying) {
            wakeLock.acquire();
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverComponent);
            audioManager.registerRemoteControlClient(remoteControlClient);
        } else {
            wakeLock.release();
        }
        updateWidgets();
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent(AppConstants.ACTION_IS_PLAYING_CHANGED));
    }

    /**
     * Streams a track by id. The lock screen shows playing before focus is requested. With focus
     * granted, apiWrapper.play, which can throw IOException, runs on a worker thread off the main
     * thread, and the proxy URL is then handed to the player. Each failure inside the thread ends
     * in playbackFailed, so the stop runs on the main thread.
     */
    private void playTrackFromServer(final long id) {
        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        int result = requestAudioFocus();
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PlayResponse response = apiWrapper.play(id);
                        String url = response.getPlay();
                        // An error response or a missing URL is treated as a login problem: the
                        // user gets the login notification plus a loading-error toast.
                        if (response.hasError() || url == null) {
                            createAuthNotification();
                            showToast(getString(R.string.error_loading_tracks));
                            playbackFailed();
                        } else {
                            File localFile = StorageHelper
                                    .getFileById(id, StorageHelper.FileTypes.MUSIC);
                            // Without storage for the track's file, playback is abandoned.
                            if (localFile == null) {
                                showToast(getString(R.string.no_storage));
                                playbackFailed();
                            } else {
                                // The listener is registered for this URL before the player opens
                                // the proxy URL, so progress for it reaches proxyCacheListener
                                // from the start.
                                proxy.registerCacheListener(proxyCacheListener, url);
                                playServiceBinder.play(proxy.getProxyUrl(url,
                                        false));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        showToast(getString(R.string.cant_play_network));
                        playbackFailed();
                    } catch (NotLoggedInException e) {
                        e.printStackTrace();
                        createAuthNotification();
                        playbackFailed();
                    }
                }
            }).start();
        } else {
            showToast(getString(R.string.start_playback_forbidden));
            setPlayingChanged(false);
        }
    }

    /**
     * Ends playback that the play request's thread could not start, on the main thread, as play()
     * does when it refuses to stream.
     */
    private void playbackFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setPlayingChanged(false);
                playServiceBinder.stop();
            }
        });
    }

    /**
     * Posts or replaces the login-expired notification (id 2). Tapping it opens the login intent
     * and dismisses the notification.
     */
    private void createAuthNotification() {
        Intent intent = AuthUtil.getLoginIntent(getApplicationContext(), true);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.auth_expired))
                .setContentText(getString(R.string.press_to_relogin))
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        notificationManager.notify(LOGIN_NEEDED_NOTIFICATION_ID, builder.build());
    }

    /**
     * Requests long-term focus on the music stream. Callers compare the result with
     * AUDIOFOCUS_REQUEST_GRANTED and refuse to play otherwise.
     */
    private int requestAudioFocus() {
        return audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );
    }

    /**
     * Receives caching progress from the proxy for registered URLs. The track id comes from the
     * URL's fid parameter. Updates are ignored with an empty queue, and are published only when
     * they belong to the current or search track and the percent changed, for example 37 after 36.
     */
    private final CacheListener proxyCacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File file, String url, int percents) {
            long trackId = Long.parseLong(Uri.parse(url).getQueryParameter("fid"));
            TrackDb current = trackQueue.getCurrentTrack();
            if (current == null) {
                Logger.w(TAG, "update for nothing");
                return;
            }
            if (trackId == current.getId() || (
                    trackFromSearch != null && trackFromSearch.getId() == trackId)) {
                // Publishing only on change keeps listeners from getting the same value
                // repeatedly.
                if (lastDownloadProgress != percents) {
                    lastDownloadProgress = (byte) percents;
                    Logger.v("Progress for track " + trackId + ":" + percents);
                    publishProgress(current, lastDownloadProgress, lastPlayProgress);
                }
            }

            // When a stream reaches 100 % in regular mode with storage present, its track (the
            // current one, else the database's row, if any) is marked as downloaded. Listeners then
            // get "action_download_succeded" with the streamed id. In search mode the queue holds
            // only a TrackDbFake placeholder.
            TrackDb streamed = percents != 100 ? null : trackId == current.getId() ? current
                    : TrackDatabaseHelper.getInstance(getApplicationContext()).getById(trackId);
            if (streamed != null && mode == PlayMode.REGULAR && StorageHelper.getCacheDir(StorageHelper.FileTypes.MUSIC) != null) {
                Intent musicDownloadSucceededIntent = new Intent(AppConstants.ACTION_DOWNLOAD_SUCCEEDED);
                musicDownloadSucceededIntent.putExtra(AppConstants.EXTRA_TRACK_ID, trackId);
                streamed.setIsDownloaded(true);
                streamed.update();
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(musicDownloadSucceededIntent);
            }
        }
    };

    /**
     * Toasts need a Looper thread, so they are posted to the main handler. This lets the worker
     * thread in playTrackFromServer report errors.
     */
    private void showToast(final String string) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CoordinatorService.this, string, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Turns DownloadService task events into notifications. One builder is shared for the
     * in-progress notification and reposted under each task's id; results replace it under the
     * same id.
     */
    private final MusicDownloadListener musicDownloadListener = new MusicDownloadListener() {

        private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CoordinatorService.this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true);

        // A new task only changes the waiting count.
        @Override
        public void onCreate(DownloadTask task) {
            updateCountInfo();
        }

        @Override
        public void onStart(DownloadTask task) {
            updateCountInfo();

            setCancelIntent(notificationBuilder);

            // The bar stays indeterminate until the first progress report.
            notificationBuilder
                    .setProgress(100, 0, true)
                    .setContentTitle(getString(R.string.downloading_track))
                    .setContentText(task.track.getArtistName() + " - " + task.track.getName());

            notificationManager.notify(task.id, notificationBuilder.build());
        }

        // The task's row is marked downloaded, its notification becomes a dismissible success
        // entry, and ACTION_DOWNLOAD_SUCCEEDED carries the track id to local receivers.
        @Override
        public void onSuccess(DownloadTask task) {
            updateCountInfo();

            Logger.d(TAG, "Download " + task.track.getName() + " succeeded");
            task.track.setIsDownloaded(true);
            task.track.update();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(getString(R.string.download_succeeded))
                    .setContentText(task.track.getArtistName() + " - " + task.track.getName())
                    .setOngoing(false)
                    .setAutoCancel(true);
            notificationManager.notify(task.id, builder.build());

            Intent musicDownloadSucceededIntent = new Intent(AppConstants.ACTION_DOWNLOAD_SUCCEEDED);
            musicDownloadSucceededIntent.putExtra(AppConstants.EXTRA_TRACK_ID, task.track.getId());
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(musicDownloadSucceededIntent);
        }

        // The progress notification is removed, then the error type decides what follows: a login
        // prompt, a dismissible connection-lost notification under the task id, or a storage
        // toast. A generic loading-error toast follows in every case, so a storage error shows two
        // toasts.
        @Override
        public void onFailure(DownloadTask task, DownloadError error) {
            updateCountInfo();

            notificationManager.cancel(task.id);
            switch (error) {
                case LOGIN_ERROR:
                    createAuthNotification();
                    break;
                case NETWORK_ERROR:
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(CoordinatorService.this);
                    builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle(getString(R.string.download_failed))
                            .setAutoCancel(true);

                    builder.setContentText(getString(R.string.connection_lost));
                    notificationManager.notify(task.id, builder.build());
                    break;
                case STORAGE_ERROR:
                    showToast(getString(R.string.no_storage));
                    break;
            }
            showToast(getString(R.string.error_loading_tracks));
        }

        @Override
        public void onProgressChanged(DownloadTask task, byte progress) {
            // Switches the shared builder to a determinate bar out of 100.
            notificationBuilder.setProgress(100, progress, false);
            notificationBuilder
                    .setContentText(task.track.getArtistName() + " - " + task.track.getName());
            notificationManager.notify(task.id, notificationBuilder.build());
        }
    };

    /**
     * A completed login lets DownloadService continue; a cancel request clears all downloads and
     * their notifications.
     */
    private final BroadcastReceiver internalEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AppConstants.BROADCAST_AUTH_SUCCESS.equals(action)) {
                if (downloadServiceBinder != null) {
                    downloadServiceBinder.authenticationCompleted();
                }
            } else if (AppConstants.BROADCAST_CANCEL_DOWNLOADS.equals(action)) {
                binder.clearAllDownloads();
            }
        }
    };

    /**
     * System and notification events. A headset unplug pauses only after a plug was seen. Ringing
     * pauses the player without clearing isPlaying, so a return to idle resumes only playback the
     * call interrupted, not playback the user paused.
     */
    private final BroadcastReceiver externalEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // state is 1 when a headset is plugged in and 0 when it is unplugged; a missing
                // extra counts as unplugged.
                int state = intent.getIntExtra("state", 0);
                Logger.d(TAG, "Headset state changed: " + state);
                if (state == 0 && headsetConnected) {
                    headsetConnected = false;
                    if (isPlaying) {
                        binder.pause();
                    }
                } else if (state == 1) {
                    if (!headsetConnected) {
                        headsetConnected = true;
                    }
                }
            } else if (ACTION_PHONE_STATE.equals(action)) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                Logger.d(TAG, "Phone state changed: " + state);
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    if (isPlaying) {
                        playServiceBinder.pause();
                    }
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    if (isPlaying && binder.getCurrentPlayingState() == PlayerState.PAUSED) {
                        playServiceBinder.resume();
                    }
                }
            } else if (AppConstants.ACTION_PLAY.equals(action)) {
                Logger.d(TAG, "Play notification button");
                togglePlayState();
            } else if (AppConstants.ACTION_PREV.equals(action)) {
                Logger.d(TAG, "Prev notification button");
                binder.prev();
            } else if (AppConstants.ACTION_NEXT.equals(action)) {
                Logger.d(TAG, "Next notification button");
                binder.next();
            } else if (AppConstants.ACTION_STOP.equals(action)) {
                Logger.d(TAG, "Stop notification button");
                binder.stop();
            } else if (AppConstants.ACTION_REFRESH_WIDGET.equals(action)) {
                // Widget refresh requests redraw only the given widget ids, and do nothing when
                // the queue is empty.
                int[] appWidgetIds = intent.getIntArrayExtra(AppConstants.EXTRA_KEY_WIDGET_IDS);
                MusicWidgetProvider provider = MusicWidgetProvider.getInstance();
                TrackDb track = trackQueue.getCurrentTrack();
                if (track != null) {
                    Bitmap icon = getCachedBitmap(track);
                    provider.updateWidgets(CoordinatorService.this, appWidgetIds, icon);
                }
            }
        }
    };


    /**
     * Focus gain resumes only while isPlaying is still true, which is the case after a transient
     * loss that paused the player without clearing the flag. A permanent loss stops playback
     * fully. Other changes, such as ducking, are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener
            audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (isPlaying) playServiceBinder.resume();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    binder.stop();
                    audioManager.unregisterRemoteControlClient(remoteControlClient);
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiverComponent);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying) playServiceBinder.pause();
                    break;
            }
        }
    };

    /**
     * Action string of the system phone-state broadcast, which carries
     * TelephonyManager.EXTRA_STATE.
     */
    private static final String ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE";

    /**
     * The waiting-count notification (id 3) is removed at zero and stays ongoing otherwise.
     * Tapping it opens DownloadCancelActivity. The caller's and the download worker's calls take
     * turns, so a count read before the worker took a task is never shown after the worker's own.
     */
    private synchronized void updateCountInfo() {
        // Called from every task event except progress. Those events come from DownloadService, so
        // its binder is already bound here.
        int waitingCount = downloadServiceBinder.getWaitingDownloadsCount();
        if (waitingCount == 0) {
            notificationManager.cancel(WAITING_DOWNLOADS_COUNT_NOTIFICATION_ID);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            String countInfo = getString(R.string.download_count, waitingCount);
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(getString(R.string.downloads))
                    .setContentText(countInfo)
                    .setOngoing(true);

            setCancelIntent(builder);

            notificationManager.notify(WAITING_DOWNLOADS_COUNT_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Both the count and progress notifications get an activity PendingIntent built with request
     * code 0 and no flags.
     */
    private void setCancelIntent(NotificationCompat.Builder builder) {
        Intent cancelIntent = new Intent(getApplicationContext(), DownloadCancelActivity.class);

        PendingIntent cancelPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, cancelIntent, 0);
        builder.setContentIntent(cancelPendingIntent);
    }

    /**
     * Runs the whole delivery under lock, so calls from different threads do not interleave their
     * listener calls.
     */
    private void publishProgress(TrackDb track, byte downloadProgress, int playProgress) {
        synchronized (lock) {
            ProgressModel progressModel = new ProgressModel(downloadProgress, playProgress);
            // The copy is taken under the list's own lock, so listeners added or removed meanwhile
            // do not break the loop.
            for (TrackProgressChangeListener progressChangeListener : new ArrayList<>(listeners)) {
                progressChangeListener.onProgressChanged(track, progressModel);
            }
        }
    }

    /**
     * Binders are told apart by type, and anything that is not the download binder is taken as the
     * player binder. The download binder gets the queue and the listener; the player binder gets
     * the event callback.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof DownloadService.DownloadServiceBinder) {
            downloadServiceBinder = (DownloadService.DownloadServiceBinder) service;
            downloadServiceBinder.setTrackQueue(trackQueue);
            downloadServiceBinder.addListener(musicDownloadListener);
        } else {
            playServiceBinder = (PlayService.PlayServiceBinder) service;
            playServiceBinder.addCallback(playServiceCallback);
        }
    }

    /**
     * Setting a binder to null makes play and the command handlers wait again until that service
     * reconnects.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // ComponentName.getClassName() returns the fully qualified class name
        if (DownloadService.class.getName().equals(name.getClassName())) {
            downloadServiceBinder.removeListener(musicDownloadListener);
            downloadServiceBinder = null;
        } else {
            playServiceBinder.removeCallback(playServiceCallback);
            playServiceBinder = null;
        }
    }
}
