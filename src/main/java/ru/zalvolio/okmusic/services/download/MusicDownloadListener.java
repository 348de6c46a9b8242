/*
 * Callbacks the download service fires when a task is queued or skipped, starts, advances,
 * succeeds or fails.
 */
package ru.zalvolio.okmusic.services.download;

public interface MusicDownloadListener {
    void onStart(DownloadTask task);
    void onProgressChanged(DownloadTask task, byte progress);
    void onCreate(DownloadTask task);
    void onSuccess(DownloadTask task);
    void onFailure(DownloadTask task, DownloadError error);
}
