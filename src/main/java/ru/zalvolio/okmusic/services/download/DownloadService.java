/*
 * Bound Android service that downloads track audio into cache files, one task at a time, on its
 * own worker thread. Clients use the binder to queue tasks, add listeners, pause and resume, mark
 * a login's start and end, and cancel. The worker takes tasks from the front of a deque and,
 * between steps, reads one combined status built from the pause, login, wi-fi wait and one-shot
 * cancel flags; a plain pause puts the task back at the front so it resumes later from the partial
 * file. Each task gets a stream URL from the API, downloads it with an HTTP range request to
 * continue, and reports start, progress, success or failure. Wake and wi-fi locks are taken on
 * every add and released by reports that find the queue empty, by cancelAll and by onDestroy.
 */
package ru.zalvolio.okmusic.services.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import roboguice.service.RoboService;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.api.ApiWrapper;
import ru.zalvolio.okmusic.api.NotLoggedInException;
import ru.zalvolio.okmusic.dto.PlayResponse;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.queue.TrackQueue;
import ru.zalvolio.okmusic.util.HttpUtil;
import ru.zalvolio.okmusic.util.Logger;
import ru.zalvolio.okmusic.util.StorageHelper;
import ru.ok.android.sdk.OkTokenRequestListener;

public class DownloadService extends RoboService {

    /**
     * Results of getInterruptStatus: go on, stop and keep the task for later, or stop and drop it.
     */
    private static final int NOT_PAUSED = 0;
    private static final int PAUSED_NORMAL = 1;
    private static final int PAUSED_CLEAR_QUEUE = 2;

    /**
     * A task for this queue's current track is skipped: its stream saves it. Listeners hear only
     * onCreate, to refresh the waiting count.
     */
    private volatile TrackQueue trackQueue;
    /**
     * addTask appends at the back, while the worker takes from the front and puts a paused task
     * back at the front, so that task is the next one resumed.
     */
    private final BlockingDeque<DownloadTask> tasks = new LinkedBlockingDeque<>();
    /**
     * -1 while no task runs: reset by every success or error report, by a skip and before the next
     * task is taken. Returned by cancelAll.
     */
    private volatile int currentTaskId = -1;

    /**
     * Listeners are called on the worker thread, on the thread that calls addTask, and from the
     * authentication callbacks.
     */
    private final List<MusicDownloadListener> listeners =
            Collections.synchronizedList(new ArrayList<MusicDownloadListener>());

    private final DownloadServiceBinder binder = new DownloadServiceBinder();
    private final HttpClient httpClient;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Keeps the worker loop going; cleared only in onDestroy.
     */
    private volatile boolean running;
    /**
     * Set by pauseDownloads and onDestroy, cleared by continueDownloads.
     */
    private volatile boolean paused;
    /**
     * Set once the API reports not logged in; cleared only by authenticationCompleted.
     */
    private volatile boolean authenticating;
    /**
     * Set by cancelAll while a task runs, and cleared by the first getInterruptStatus call that
     * sees it.
     */
    private volatile boolean pausedOneShot;
    /**
     * True in wi-fi only mode while no wi-fi connection has reached the completed state.
     */
    private volatile boolean waitingForWifi;

    private Thread worker;
    /**
     * Monitor the worker waits on while paused; each call that clears a pause reason notifies it.
     */
    private final Object lock = new Object();

    /**
     * Active only in wi-fi only mode: a COMPLETED supplicant state lets downloads run, while any
     * other state, or an intent without one, makes the worker pause at its next status check.
     */
    private final BroadcastReceiver wifiStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SupplicantState wifiState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            if (wifiState == null) {
                waitingForWifi = true;
            } else {
                switch (wifiState) {
                    case COMPLETED:
                        unlockWaitingForWifi();
                        break;
                    default:
                        waitingForWifi = true;
                        break;
                }
            }

        }
    };

    public DownloadService() {
        HttpParams params = new BasicHttpParams();
        // Connect and read both time out after 5000 ms, so a stalled transfer ends in an
        // IOException and a NETWORK_ERROR instead of blocking the worker.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        httpClient = new DefaultHttpClient(params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        paused = false;
        authenticating = false;
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DownloadService.class.getName());
        wifiLock = wm.createWifiLock(DownloadService.class.getName());
        // Without reference counting a single release frees each lock however many addTask calls
        // acquired it, so one release at the end of the queue is enough.
        wakeLock.setReferenceCounted(false);
        wifiLock.setReferenceCounted(false);
        worker = new Thread(workerRunnable);
        worker.start();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean wifiOnly = sharedPreferences.getBoolean(AppConstants.KEY_WIFI_ONLY, false);
        if (wifiOnly) {
            // Registers the wi-fi receiver and sets the starting wait state, as a change does.
            settingChangeReceiver.onReceive(this, null);
        }

        // Later changes of the wi-fi only setting arrive as local broadcasts and re-run the same
        // receiver.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(settingChangeReceiver, new IntentFilter(AppConstants.BROADCAST_WIFI_SETTING_CHANGED));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(settingChangeReceiver);
        try {
            unregisterReceiver(wifiStateChangeReceiver);
        } catch (IllegalArgumentException ignored) {
            // the receiver is only registered in wi-fi only mode
        }
        // Clearing running ends the loop; setting paused makes any status check in a running task
        // put the task back and return; the interrupt wakes the worker from lock.wait or
        // takeFirst.
        running = false;
        paused = true;
        worker.interrupt();
        // The locks that addTask took are freed, whatever tasks are left.
        wakeLock.release();
        wifiLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final Runnable workerRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pass waits out any pause, then runs at most one task.
            while (running) {
                try {
                    synchronized (lock) {
                        Logger.d("downloads paused");
                        // The status is checked and waited on while holding the lock, so a notify
                        // from another thread cannot slip in between. A cancel read here has no
                        // task left to drop, so it ends the wait.
                        while (getInterruptStatus() == PAUSED_NORMAL) {
                            lock.wait();
                        }
                        Logger.d("downloads started");
                    }
                } catch (InterruptedException ignored) {
                    // An interrupt, as onDestroy sends, goes back to the running check.
                    continue;
                }

                runTask();
            }
        }

        private void runTask() {
            DownloadTask currentTask;
            // Reset before blocking, so a cancelAll that arrives while the queue is empty returns
            // -1 and sets no one-shot cancel.
            currentTaskId = -1;
            try {
                // Blocks until a task is queued; an interrupt returns to the loop.
                currentTask = tasks.takeFirst();
                currentTaskId = currentTask.id;
            } catch (InterruptedException e) {
                return;
            }

            // Compared by id; a task for any other track, or when there is no queue or no current
            // track, is downloaded.
            TrackDb current = trackQueue == null ? null : trackQueue.getCurrentTrack();
            if (current == null || current.getId() != currentTask.track.getId()) {
                // Every status check after a step keeps one rule: a normal pause puts the task
                // back at the front and returns, a one-shot cancel returns and drops the task with
                // no report to listeners, and only NOT_PAUSED goes on.
                int status = getInterruptStatus();
                if (status != NOT_PAUSED) {
                    if (status == PAUSED_NORMAL) {
                        tasks.addFirst(currentTask);
                    }
                    return;
                }
                TrackDb track = currentTask.track;
                for (MusicDownloadListener listener : listeners) {
                    // onStart fires only once a task has passed its first status check.
                    listener.onStart(currentTask);
                }
                // Reloads the row, so a track that was downloaded elsewhere meanwhile is reported
                // as a success, which ends the task as a download does, without any network call.
                track.refresh();
                if (track.getIsDownloaded()) {
                    reportSuccess(currentTask);
                } else {
                    PlayResponse playResponse;
                    try {
                        // The response's play field is the URL fetched below.
                        playResponse = apiWrapper.play(track.getId());
                        status = getInterruptStatus();
                        if (status != NOT_PAUSED) {
                            if (status == PAUSED_NORMAL) {
                                tasks.addFirst(currentTask);
                            }
                            return;
                        }
                    } catch (IOException e) {
                        Logger.e("IO error: " + e);
                        // notify is true, so if no other task waits, both locks are released.
                        reportError(currentTask, DownloadError.NETWORK_ERROR, true);
                        return;
                    } catch (NotLoggedInException e) {
                        // With authenticating set, every later status check is a normal pause and
                        // the worker waits at the top of its loop until authenticationCompleted
                        // clears it.
                        binder.startAuthentication();

                        // Back at the front, so this task is the first retried after login.
                        tasks.addFirst(currentTask);
                        if (apiWrapper.mustStartAuthActivity()) {
                            // The task stays queued, so notify is false and both locks stay held.
                            reportError(currentTask, DownloadError.LOGIN_ERROR, false);
                            return;
                        }

                        // On success the flag is cleared and the worker resumes with this task; on
                        // error or cancel only a LOGIN_ERROR is reported, and the task stays at
                        // the front.
                        apiWrapper.authenticate(getApplicationContext(), new OkTokenRequestListener() {
                            @Override
                            public void onSuccess(String token) {
                                binder.authenticationCompleted();
                            }

                            @Override
                            public void onError() {
                                reportError(currentTask, DownloadError.LOGIN_ERROR, false);
                            }

                            @Override
                            public void onCancel() {
                                reportError(currentTask, DownloadError.LOGIN_ERROR, false);
                            }
                        });

                        return;
                    }
                    if (playResponse.hasError()) {
                        reportError(currentTask, DownloadError.LOGIN_ERROR, true);
                        return;
                    }

                    // A null file from StorageHelper ends the task as STORAGE_ERROR, and notify
                    // false keeps both locks held.
                    File cacheFile = StorageHelper.getFileById(track.getId(), StorageHelper.FileTypes.MUSIC);
                    if (cacheFile == null) {
                        reportError(currentTask, DownloadError.STORAGE_ERROR, false);
                        return;
                    } else {
                        // A response without a play URL is reported as a login error.
                        if (playResponse.getPlay() == null) {
                            reportError(currentTask, DownloadError.LOGIN_ERROR, true);
                            return;
                        }
                        HttpGet get = new HttpGet(playResponse.getPlay());

                        Logger.d("Starting download ");

                        // resume a partial download: re-request the last stored byte and skip it
                        long currentFileSize = cacheFile.length();
                        long skipBytes = 0;
                        boolean decrementSizeBecauseOfRange = false;
                        // For a 1000-byte file skipBytes is 999, so the server sends from byte 999
                        // and the first byte received, a copy of the stored last byte, is dropped
                        // below.
                        if (currentFileSize > 0) {
                            skipBytes = currentFileSize - 1;
                            decrementSizeBecauseOfRange = true;
                        }

                        // A file that exists but is empty still gets a range from 0; a file that
                        // does not exist gets no range header.
                        if (cacheFile.exists()) {
                            HttpUtil.addRangeHeader(get, skipBytes);
                            Logger.d("Cache file exists");
                        }

                        try {
                            HttpResponse response = httpClient.execute(get);
                            // Checked again once the server answers, before anything is written.
                            status = getInterruptStatus();
                            if (status != NOT_PAUSED) {
                                if (status == PAUSED_NORMAL) {
                                    tasks.addFirst(currentTask);
                                }
                                return;
                            }
                            StatusLine statusLine = response.getStatusLine();
                            // Starts from the bytes already stored; the response's Content-Length
                            // is added below.
                            long totalSize = currentFileSize;
                            switch (statusLine.getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    // A 200 to a range request carries the whole file: sizes
                                    // restart at 0, no first byte is dropped and the file is
                                    // opened without append, so it is overwritten.
                                    if (currentFileSize > 0) {
                                        Logger.e("Server answered with 200 to partial download request");
                                        totalSize = 0;
                                        currentFileSize = totalSize;
                                        decrementSizeBecauseOfRange = false;
                                    }
                                    break;
                                case HttpStatus.SC_PARTIAL_CONTENT:
                                    Header[] rangeHeaders = response.getHeaders(AppConstants.HTTP_HEADER_CONTENT_RANGE);
                                    // A 206 must carry exactly one Content-Range starting at
                                    // skipBytes, or the bytes would land at the wrong offset.
                                    if (rangeHeaders.length != 1) {
                                        reportError(currentTask, DownloadError.NETWORK_ERROR, true);
                                        return;
                                    }
                                    if (HttpUtil.getStartOfRange(rangeHeaders[0].getValue()) != skipBytes) {
                                        reportError(currentTask, DownloadError.NETWORK_ERROR, true);
                                        return;
                                    }
                                    break;
                                default:
                                    reportError(currentTask, DownloadError.NETWORK_ERROR, true);
                                    return;
                            }

                            Header[] contentLengthHeaders = response.getHeaders(AppConstants.HTTP_HEADER_CONTENT_LENGTH);
                            if (contentLengthHeaders.length != 1) {
                                reportError(currentTask, DownloadError.NETWORK_ERROR, true);
                                return;
                            }
                            // With 1000 bytes stored and a 206 whose Content-Length is 4001 (bytes
                            // 999 to 4999), totalSize is 1000 + 4001 - 1 = 5000; after a 200 it is
                            // just the Content-Length.
                            totalSize += Long.parseLong(contentLengthHeaders[0].getValue());
                            if (decrementSizeBecauseOfRange) {
                                totalSize -= 1;
                            }
                            // Nothing is left to fetch, e.g. a 206 with Content-Length 1 for a
                            // 1000-byte file gives 1000 + 1 - 1 = 1000.
                            if (totalSize == currentFileSize) {
                                reportSuccess(currentTask);
                                return;
                            }

                            InputStream inputStream = null;
                            OutputStream outputStream = null;
                            try {
                                inputStream = response.getEntity().getContent();
                                // Appends only when bytes are kept; after a 200 currentFileSize is
                                // 0, so the file is truncated.
                                outputStream = new FileOutputStream(cacheFile, currentFileSize > 0);
                                byte[] buffer = new byte[AppConstants.MUSIC_DOWNLOAD_BUFFER_SIZE];
                                byte lastNotifiedPercent = 0;
                                boolean firstTime = true;
                                // Status is checked after every buffer read, so a pause or cancel
                                // stops within one buffer and leaves the bytes written so far for
                                // the next resume.
                                while (true) {
                                    int read = inputStream.read(buffer, 0, buffer.length);
                                    if (read == -1) {
                                        break;
                                    } else {
                                        status = getInterruptStatus();
                                        if (status != NOT_PAUSED) {
                                            if (status == PAUSED_NORMAL) {
                                                tasks.addFirst(currentTask);
                                            }
                                            return;
                                        } else {
                                            int offset = 0;
                                            // Only the first buffer of a range response drops its
                                            // first byte.
                                            if (firstTime && decrementSizeBecauseOfRange) {
                                                offset = 1;
                                            }
                                            firstTime = false;
                                            outputStream.write(buffer, offset, read - offset);
                                            currentFileSize += read - offset;
                                            // E.g. 2500 of 5000 bytes rounds to 50.
                                            byte currentPercent = (byte) Math.round(100.0 * currentFileSize / totalSize);
                                            // Listeners hear only jumps of at least 2 points: from
                                            // a last value of 10, 11 is skipped and 12 is sent.
                                            if (currentPercent > lastNotifiedPercent + 1) {
                                                lastNotifiedPercent = currentPercent;
                                                for (MusicDownloadListener listener : listeners) {
                                                    listener.onProgressChanged(currentTask, lastNotifiedPercent);
                                                }
                                            }
                                        }
                                    }
                                }
                            } finally {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            }
                        } catch (IOException e) {
                            reportError(currentTask, DownloadError.NETWORK_ERROR, true);
                            return;
                        } finally {
                            // The client holds one connection: it is given back on every way out,
                            // body read to the end or not, or the next execute fails.
                            get.releaseConnection();
                        }
                        // Reached only when the stream ends with no interruption.
                        reportSuccess(currentTask);
                        return;
                    }
                }
            } else {
                // The stream saves this track and marks it at 100 %. The skip ends the task as a
                // report does, but tells listeners only onCreate, which refreshes the count.
                currentTaskId = -1;
                if (tasks.isEmpty()) {
                    wakeLock.release();
                    wifiLock.release();
                }
                for (MusicDownloadListener listener : listeners) {
                    listener.onCreate(currentTask);
                }
            }

        }

        // The wake and wi-fi locks are released only when notify is true and no task waits.
        private void reportError(DownloadTask task, DownloadError error, boolean notify) {
            currentTaskId = -1;
            if (notify && tasks.isEmpty()) {
                wakeLock.release();
                wifiLock.release();
            }
            for (MusicDownloadListener listener : listeners) {
                listener.onFailure(task, error);
            }
        }
    };

    /**
     * Any of paused, authenticating or waitingForWifi gives PAUSED_NORMAL, and a pending one-shot
     * cancel takes precedence over all of them.
     */
    private int getInterruptStatus() {
        boolean shouldPause = paused;
        shouldPause |= authenticating;
        shouldPause |= waitingForWifi;
        boolean clearQueue = pausedOneShot;
        shouldPause |= clearQueue;
        int result;
        if (clearQueue) {
            result = PAUSED_CLEAR_QUEUE;
            pausedOneShot = false;
        } else {
            result = !shouldPause ? NOT_PAUSED : PAUSED_NORMAL;
        }
        return result;
    }

    /**
     * Ends a task as done; unlike reportError, it always releases the locks when no task waits.
     */
    private void reportSuccess(DownloadTask currentTask) {
        currentTaskId = -1;
        if (tasks.isEmpty()) {
            wakeLock.release();
            wifiLock.release();
        }
        for (MusicDownloadListener listener : listeners) {
            listener.onSuccess(currentTask);
        }
    }

    /**
     * Clears the wi-fi wait and wakes the worker if it waits on the lock; notifyAll needs the
     * monitor held.
     */
    private void unlockWaitingForWifi() {
        waitingForWifi = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Handed to clients by onBind; its methods run on client threads and touch only the shared
     * flags, the deque, the listener list and the locks.
     */
    public class DownloadServiceBinder extends Binder {
        public void addListener(MusicDownloadListener listener) {
            listeners.add(listener);
        }

        public void removeListener(MusicDownloadListener listener) {
            listeners.remove(listener);
        }

        /**
         * Each add acquires both locks before it queues the task, so a task the worker ends at once
         * still releases them. They are not reference counted: the report or skip that ends a task
         * with none left waiting releases them.
         */
        public void addTask(DownloadTask task) {
            wakeLock.acquire();
            wifiLock.acquire();
            tasks.addLast(task);
            for (MusicDownloadListener listener : listeners) {
                listener.onCreate(task);
            }
        }

        /**
         * No notify is needed: the worker reads the flag at its next status check.
         */
        public void pauseDownloads() {
            paused = true;
        }

        /**
         * The worker still waits if authentication or the wi-fi wait holds.
         */
        public void continueDownloads() {
            paused = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public void startAuthentication() {
            authenticating = true;
        }

        public void authenticationCompleted() {
            authenticating = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Counts queued tasks only, not the one running.
         */
        public int getWaitingDownloadsCount() {
            return tasks.size();
        }

        /**
         * The queue whose current track the worker skips; it may be null, in which case nothing is
         * skipped.
         */
        public void setTrackQueue(TrackQueue binderTrackQueue) {
            trackQueue = binderTrackQueue;
        }

        /**
         * Returns the running task's id, or -1 if no task runs. Queued tasks are dropped at once,
         * and the running one at its next status check.
         */
        public int cancelAll() {
            int result = currentTaskId;
            tasks.clear();
            // Set only while a task runs: a flag left set with nothing running would drop the next
            // task taken, at its first check.
            pausedOneShot = result != -1;
            // Releases both locks now, while the running task may still be working until its next
            // status check.
            while (wakeLock.isHeld()) {
                wakeLock.release();
            }
            while(wifiLock.isHeld()) {
                wifiLock.release();
            }
            return result;
        }
    }

    /**
     * Injected; gives the play response, the login state and authentication.
     */
    @Inject
    private ApiWrapper apiWrapper;

    /**
     * Applies the wi-fi only setting: when on, it listens for supplicant changes and starts
     * waiting unless a connected wi-fi network is active now; when off, it stops listening and
     * lifts the wait.
     */
    private final BroadcastReceiver settingChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean wifiOnly = sharedPreferences.getBoolean(AppConstants.KEY_WIFI_ONLY, false);
            if (wifiOnly) {
                registerReceiver(wifiStateChangeReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    unlockWaitingForWifi();
                } else {
                    waitingForWifi = true;
                }
            } else {
                unregisterReceiver(wifiStateChangeReceiver);
                unlockWaitingForWifi();
            }
        }
    };
}
