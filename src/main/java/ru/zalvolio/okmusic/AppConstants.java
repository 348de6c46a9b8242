/*
 * Shared string keys, intent action names, HTTP status values and a buffer size used across the
 * app. The private constructor keeps the class from being instantiated.
 */
package ru.zalvolio.okmusic;

import android.content.Intent;

public class AppConstants {

    private AppConstants() {}

    /**
     * LoginActivity reads this key with a default of false and treats an absent or false value as
     * the first launch.
     */
    public static final String FIRST_LAUNCH_KEY = "first_launch";

    /**
     * Name of the shared preferences file.
     */
    public static final String PREFERENCES_FILE = "sharedprefs";

    public static final String KEY_WIFI_ONLY = "preference_wi_fi_only";

    public static final String QUEUE_PREFS_KEY = "play_queue";

    /**
     * These prebuilt intents carry the same action strings as ACTION_PLAY, ACTION_PREV,
     * ACTION_NEXT and ACTION_STOP below. A change to one string has to be made in both places.
     */
    public static final Intent PLAY_INTENT = new Intent("ru.zalvolio.okmusic.ACTION_PLAY");

    public static final Intent PREV_INTENT = new Intent("ru.zalvolio.okmusic.ACTION_PREV");

    public static final Intent NEXT_INTENT = new Intent("ru.zalvolio.okmusic.ACTION_NEXT");

    public static final Intent STOP_INTENT = new Intent("ru.zalvolio.okmusic.ACTION_STOP");

    public static final String ACTION_PLAY = "ru.zalvolio.okmusic.ACTION_PLAY";

    public static final String ACTION_PREV = "ru.zalvolio.okmusic.ACTION_PREV";

    public static final String ACTION_NEXT = "ru.zalvolio.okmusic.ACTION_NEXT";

    public static final String ACTION_STOP = "ru.zalvolio.okmusic.ACTION_STOP";

    public static final String ACTION_REFRESH_WIDGET = "ru.zalvolio.okmusic.ACTION_REFRESH_WIDGET";

    public static final String COORDINATOR_SERVICE_START = "ru.zalvolio.okmusic.COORDINATOR_SERVICE_START";

    /**
     * Intent extra keys, read and written with the matching get and put calls on Intent.
     */
    public static final String EXTRA_KEY_WIDGET_IDS = "EXTRA_KEY_WIDGET_IDS";

    public static final String URI_KEY_CACHE_ENABLED = "cache";

    /**
     * 8192 bytes, which is 8 KiB.
     */
    public static final int MUSIC_DOWNLOAD_BUFFER_SIZE = 8192;

    public static final String ACTION_DOWNLOAD_SUCCEEDED = "action_download_succeded";

    public static final String ACTION_IS_PLAYING_CHANGED = "action_is_playing_changed";

    public static final String BROADCAST_DATASET_CHANGED = "BROADCAST_DATASET_CHANGED";

    public static final String BROADCAST_AUTH_SUCCESS = "BROADCAST_AUTH_SUCCESS";

    public static final String BROADCAST_CANCEL_DOWNLOADS = "BROADCAST_CANCEL_DOWNLOADS";

    public static final String BROADCAST_WIFI_SETTING_CHANGED = "BROADCAST_WIFI_SETTING_CHANGED";

    /**
     * Codes and reason phrases paired as in an HTTP status line. For example, 206 Partial Content
     * is the answer to a request that carries a Range header, and it names the returned bytes in
     * Content-Range.
     */
    public static final int HTTP_CODE_OK = 200;

    public static final String HTTP_PHRASE_OK = "OK";

    public static final int HTTP_CODE_PARTIAL = 206;

    public static final String HTTP_PHRASE_PARTIAL_CONTENT = "Partial Content";

    public static final String HTTP_HEADER_CONTENT_RANGE = "Content-Range";

    public static final String HTTP_HEADER_RANGE = "Range";

    public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";

    public static final String EXTRA_TRACK_ID = "track_id";

    public static final String EXTRA_KEY_UPDATE_TRACKS = "EXTRA_KEY_UPDATE_TRACKS";

    public static final String EXTRA_KEY_START_AUTH_ACTIVITY = "EXTRA_KEY_START_AUTH_ACTIVITY";

    /**
     * Sent as the User-Agent header value.
     */
    public static final String USER_AGENT = "OKMusicPlayer/1.0";
}
