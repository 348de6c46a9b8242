/*
 * Each data method builds a relative path with its query string and hands it to call. call checks
 * the stored access token, sends one HTTP request to the base URL plus that path, and reads the
 * JSON body into the answer type. Each sign-in or refresh runs OkSignIn on its own thread. The
 * signIns list tracks those in flight so cancel and logout can silence them, and its lock also
 * orders every token write. getInstance keeps one instance per application context.
 */
package ru.zalvolio.okmusic.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ru.ok.android.sdk.OkSignIn;
import ru.ok.android.sdk.OkTokenRequestListener;
import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.dto.EmptyResponse;
import ru.zalvolio.okmusic.dto.GetAlbumResponse;
import ru.zalvolio.okmusic.dto.GetArtistResponse;
import ru.zalvolio.okmusic.dto.GetCurrentUserResponse;
import ru.zalvolio.okmusic.dto.GetHistoryResponse;
import ru.zalvolio.okmusic.dto.GetUserMusicResponse;
import ru.zalvolio.okmusic.dto.PlayResponse;
import ru.zalvolio.okmusic.dto.PostStatusResponse;
import ru.zalvolio.okmusic.dto.Response;
import ru.zalvolio.okmusic.dto.SearchAlbumsResponse;
import ru.zalvolio.okmusic.dto.SearchArtistsResponse;
import ru.zalvolio.okmusic.dto.SearchTracksResponse;
import ru.zalvolio.okmusic.util.JsonHelper;
import ru.zalvolio.okmusic.util.Logger;
import ru.zalvolio.okmusic.util.PreferenceUtil;

/**
 * ApiWrapper over HTTP. Settings and the sign-in live in the app's preferences file
 * (PreferenceUtil):
 * <ul>
 * <li>"api_base_url" (PREF_BASE_URL): address of the music API, ending with '/'. When absent the
 * string resource R.string.api_base_url is used; runs set this key to point at this machine.</li>
 * <li>"api_access_token", "api_access_token_expires" (ms since the epoch, 0 = no known expiry) and
 * "api_refresh_token": the stored sign-in.</li>
 * </ul>
 * Data calls send the access token as "Authorization: Bearer ..."; an answer 401 means the server
 * refused it.
 */
public class ApiWrapperImpl implements ApiWrapper {

    /**
     * Preference keys in the file that PreferenceUtil opens. Host writes PREF_BASE_URL directly
     * before the services start.
     */
    public static final String PREF_BASE_URL = "api_base_url";
    public static final String PREF_ACCESS_TOKEN = "api_access_token";
    public static final String PREF_ACCESS_TOKEN_EXPIRES = "api_access_token_expires";
    public static final String PREF_REFRESH_TOKEN = "api_refresh_token";

    private static final String LOG_TAG = ApiWrapperImpl.class.getName();
    /**
     * The value is applied separately as the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Read and replaced only under the class lock in getInstance.
     */
    private static ApiWrapperImpl instance;

    private final Context context;
    /**
     * Listener callbacks are posted here, so they run on the main thread whichever thread did the
     * sign-in.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Sign-ins and refreshes in flight; cancelAuthenticationRefresh empties it.
     */
    private final List<OkSignIn> signIns = new ArrayList<>();

    public static ApiWrapperImpl getInstance(Context context) {
        // The application context is preferred, so the kept instance never holds an activity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (ApiWrapperImpl.class) {
            // A different application context replaces the instance, together with its list of
            // sign-ins in flight.
            if (instance == null || instance.context != appContext) {
                instance = new ApiWrapperImpl(appContext);
            }
            return instance;
        }
    }

    private ApiWrapperImpl(Context context) {
        this.context = context;
    }

    @Override
    public EmptyResponse dislike(long id) throws IOException, NotLoggedInException {
        // Calls that change state on the server go as POST with an empty body; read calls pass
        // false and go as GET.
        return call(true, "user/music/dislike?tid=" + id, EmptyResponse.class);
    }

    @Override
    public EmptyResponse like(long id) throws IOException, NotLoggedInException {
        return call(true, "user/music/like?tid=" + id, EmptyResponse.class);
    }

    @Override
    public GetAlbumResponse getAlbum(long albumId) throws IOException, NotLoggedInException {
        return call(false, "album?id=" + albumId, GetAlbumResponse.class);
    }

    @Override
    public GetArtistResponse getArtist(long artistId) throws IOException, NotLoggedInException {
        return call(false, "artist?id=" + artistId, GetArtistResponse.class);
    }

    @Override
    public GetCurrentUserResponse getCurrentUser() throws IOException, NotLoggedInException {
        return call(false, "user/current", GetCurrentUserResponse.class);
    }

    @Override
    public GetHistoryResponse getHistory(int offset, int count) throws IOException, NotLoggedInException {
        return call(false, "user/history?start=" + offset + "&count=" + count, GetHistoryResponse.class);
    }

    @Override
    public GetUserMusicResponse getUserMusic(String userId, int offset, int limit)
            throws IOException, NotLoggedInException {
        // userId is URL-encoded, and a null id becomes an empty uid parameter.
        return call(false, "user/music?uid=" + encode(userId) + "&start=" + offset + "&count=" + limit,
                GetUserMusicResponse.class);
    }

    @Override
    public EmptyResponse notify30SecondsPlayed(long trackId) throws IOException, NotLoggedInException {
        return call(true, "user/played30?tid=" + trackId, EmptyResponse.class);
    }

    @Override
    public PlayResponse play(long trackId) throws IOException, NotLoggedInException {
        return call(false, "play?tid=" + trackId, PlayResponse.class);
    }

    @Override
    public PostStatusResponse postStatus(long artistId) throws IOException, NotLoggedInException {
        return call(true, "user/status?artistId=" + artistId, PostStatusResponse.class);
    }

    @Override
    public SearchAlbumsResponse searchAlbums(String query, int offset, int limit)
            throws IOException, NotLoggedInException {
        return call(false, searchPath("albums", query, offset, limit), SearchAlbumsResponse.class);
    }

    @Override
    public SearchArtistsResponse searchArtists(String query, int offset, int limit)
            throws IOException, NotLoggedInException {
        return call(false, searchPath("artists", query, offset, limit), SearchArtistsResponse.class);
    }

    @Override
    public SearchTracksResponse searchTracks(String query, int offset, int limit)
            throws IOException, NotLoggedInException {
        return call(false, searchPath("tracks", query, offset, limit), SearchTracksResponse.class);
    }

    @Override
    public void authenticate(Context activity, OkTokenRequestListener listener) {
        authenticate(activity, listener, false);
    }

    /**
     * Refreshes silently from the stored refresh token, or signs in through the sign-in SDK when a
     * dialog is asked for or nothing is stored. The listener hears the outcome on the main thread.
     */
    @Override
    public void authenticate(Context activity, final OkTokenRequestListener listener,
                             boolean showAuthenticationDialog) {
        final String refreshToken = prefs().getString(PREF_REFRESH_TOKEN, null);
        // For example, a stored refresh token with no dialog asked for gives a silent refresh. No
        // stored token, or showAuthenticationDialog set, gives an interactive sign-in.
        final boolean interactive = showAuthenticationDialog || refreshToken == null;
        // Each call gets its own OkSignIn, so cancel can abort exactly the ones still listed.
        final OkSignIn signIn = new OkSignIn(getBaseUrl());
        synchronized (signIns) {
            // The sign-in is listed before its thread starts, so a cancel issued right after this
            // method returns still reaches it.
            signIns.add(signIn);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkSignIn.Tokens tokens = null;
                boolean failed = false;
                try {
                    // refresh is used only when interactive is false, which means refreshToken is
                    // non-null here.
                    tokens = interactive ? signIn.signIn() : signIn.refresh(refreshToken);
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "Sign-in failed: " + e);
                    failed = true;
                }
                synchronized (signIns) {
                    // Gone from the list: cancelled meanwhile, so nobody hears of it.
                    if (!signIns.remove(signIn)) {
                        return;
                    }
                    if (tokens != null) {
                        // Saving happens under the same lock and after the removal check. A
                        // sign-in cancelled by logout therefore never writes tokens back after
                        // logout cleared them.
                        saveTokens(tokens);
                    } else if (!interactive && !failed) {
                        // The server refused the stored sign-in: only a new sign-in helps now.
                        forgetTokens();
                    }
                }
                // The broadcast is sent from this background thread, before the listener is called
                // on the main thread.
                if (tokens != null) {
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent(AppConstants.BROADCAST_AUTH_SUCCESS));
                    final String accessToken = tokens.accessToken;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(accessToken);
                        }
                    });
                } else {
                    // A declined interactive sign-in is a cancel; anything else is an error.
                    final boolean cancelled = interactive && !failed;
                    // Outcomes: an IOException gives onError. A null interactive result gives
                    // onCancel. A null refresh result without an exception forgets the tokens and
                    // then gives onError.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled) {
                                listener.onCancel();
                            } else {
                                listener.onError();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Aborts every sign-in or refresh in flight; their listeners are not called.
     */
    @Override
    public void cancelAuthenticationRefresh() {
        // Cancelled sign-ins stay silent because their threads later fail to remove themselves
        // from the emptied list.
        synchronized (signIns) {
            for (OkSignIn signIn : signIns) {
                signIn.cancel();
            }
            signIns.clear();
        }
    }

    /**
     * Forgets the stored sign-in and asks the server, in the background, to revoke it.
     */
    @Override
    public void logout(Context activity) {
        // Cancelling first stops any sign-in in flight from storing tokens after they are
        // forgotten below.
        cancelAuthenticationRefresh();
        final String refreshToken;
        synchronized (signIns) {
            // The refresh token is read and the tokens are dropped under one lock, so no sign-in
            // save can land between the two.
            refreshToken = prefs().getString(PREF_REFRESH_TOKEN, null);
            forgetTokens();
        }
        // The local sign-in is already gone before revoke starts. A failed revoke is only logged.
        if (refreshToken != null) {
            final OkSignIn signIn = new OkSignIn(getBaseUrl());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        signIn.revoke(refreshToken);
                    } catch (IOException e) {
                        Logger.e(LOG_TAG, "Couldn't revoke the sign-in: " + e);
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean isAuthenticated() {
        // True only for a stored, unexpired access token. False can still mean a silent refresh
        // would succeed; mustStartAuthActivity tells those cases apart.
        return getUsableAccessToken() != null;
    }

    @Override
    public boolean mustStartAuthActivity() {
        return prefs().getString(PREF_REFRESH_TOKEN, null) == null;
    }

    private <T extends Response> T call(boolean post, String path, Class<T> type)
            throws IOException, NotLoggedInException {
        // A missing or expired token fails here without any network traffic.
        String token = getUsableAccessToken();
        if (token == null) {
            throw new NotLoggedInException("No access token");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", AppConstants.USER_AGENT);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // A fixed length of 0 and closing the output stream send the POST with an empty
                // body.
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }
            // getResponseCode is what actually sends the request and waits for the answer.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Only the access token that was sent is dropped. The refresh token stays, so
                // authenticate can refresh silently.
                forgetAccessToken(token);
                throw new NotLoggedInException("Access token refused");
            }
            // getErrorStream may return null, and a null stream becomes an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : IOUtils.toString(in, "UTF-8");
            try {
                return JsonHelper.getInstance().deserializeObject(body, type);
            } catch (IOException e) {
                // For example, status 500 with a body that is not JSON returns an error response
                // with "HTTP 500". A status 200 body that cannot be read throws the IOException to
                // the caller.
                if (status < 400) {
                    throw e;
                }
                // An error answer without a readable body still reads as an error response.
                return errorResponse(type, "HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static <T extends Response> T errorResponse(Class<T> type, String error) {
        try {
            // This needs an accessible no-argument constructor on the answer type.
            T result = type.getDeclaredConstructor().newInstance();
            result.setError(error);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String searchPath(String kind, String query, int offset, int limit) {
        // For example, searchPath("tracks", "a b", 0, 20) gives
        // "search/tracks?q=a+b&start=0&count=20".
        return "search/" + kind + "?q=" + encode(query) + "&start=" + offset + "&count=" + limit;
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String getBaseUrl() {
        String url = prefs().getString(PREF_BASE_URL, context.getString(R.string.api_base_url));
        // A base URL stored without a trailing '/' gets one, so relative paths join onto it
        // correctly.
        return url.endsWith("/") ? url : url + "/";
    }

    private String getUsableAccessToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString(PREF_ACCESS_TOKEN, null);
        long expires = prefs.getLong(PREF_ACCESS_TOKEN_EXPIRES, 0);
        // An expiry of 0 means the token is used until the server refuses it. A past expiry yields
        // null but leaves the stored token in place.
        return token != null && (expires == 0 || System.currentTimeMillis() < expires) ? token : null;
    }

    private void saveTokens(OkSignIn.Tokens tokens) {
        // expiresIn is in seconds. For example, 3600 stores now + 3,600,000 ms, while 0 or less
        // stores 0, meaning no known expiry.
        SharedPreferences.Editor edit = prefs().edit()
                .putString(PREF_ACCESS_TOKEN, tokens.accessToken)
                .putLong(PREF_ACCESS_TOKEN_EXPIRES,
                        tokens.expiresIn > 0 ? System.currentTimeMillis() + tokens.expiresIn * 1000 : 0);
        // The previous refresh token is kept when the server sends no new one.
        if (tokens.refreshToken != null) {
            edit.putString(PREF_REFRESH_TOKEN, tokens.refreshToken);
        }
        // commit writes synchronously, so the next prefs read on any thread sees the new tokens.
        edit.commit();
    }

    /**
     * Drops the refused access token, unless a newer one has been stored meanwhile. The refresh
     * token stays, so authenticate can still refresh silently.
     */
    private void forgetAccessToken(String token) {
        // The check-then-remove runs under the sign-in lock, so it cannot drop a token that a
        // sign-in has just saved.
        synchronized (signIns) {
            SharedPreferences prefs = prefs();
            if (token.equals(prefs.getString(PREF_ACCESS_TOKEN, null))) {
                prefs.edit().remove(PREF_ACCESS_TOKEN).remove(PREF_ACCESS_TOKEN_EXPIRES).commit();
            }
        }
    }

    /**
     * Both callers hold the signIns lock when calling this.
     */
    private void forgetTokens() {
        prefs().edit()
                .remove(PREF_ACCESS_TOKEN)
                .remove(PREF_ACCESS_TOKEN_EXPIRES)
                .remove(PREF_REFRESH_TOKEN)
                .commit();
    }

    private SharedPreferences prefs() {
        return PreferenceUtil.getSharedPreferences(context);
    }
}
