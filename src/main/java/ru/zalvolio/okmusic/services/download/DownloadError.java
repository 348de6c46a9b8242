/*
 * Three kinds of failure passed to MusicDownloadListener.onFailure: network, login, storage.
 */
package ru.zalvolio.okmusic.services.download;

public enum DownloadError {
    NETWORK_ERROR,
    LOGIN_ERROR,
    STORAGE_ERROR,
}
