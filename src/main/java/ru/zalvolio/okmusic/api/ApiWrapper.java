/*
 * Declares the remote music calls the app makes, together with the login lifecycle they depend on.
 * Every data call declares IOException and NotLoggedInException, so callers must handle both and
 * cannot treat any result as guaranteed. Track, album and artist ids are longs, while getUserMusic
 * takes its user id as a String. The three search calls page by offset and limit, and getHistory
 * pages by offset and count. The authenticate, logout and refresh-cancel methods take a Context or
 * nothing and declare no checked exceptions.
 */
package ru.zalvolio.okmusic.api;

import android.content.Context;

import java.io.IOException;

import ru.zalvolio.okmusic.dto.EmptyResponse;
import ru.zalvolio.okmusic.dto.GetAlbumResponse;
import ru.zalvolio.okmusic.dto.GetArtistResponse;
import ru.zalvolio.okmusic.dto.GetCurrentUserResponse;
import ru.zalvolio.okmusic.dto.GetHistoryResponse;
import ru.zalvolio.okmusic.dto.GetUserMusicResponse;
import ru.zalvolio.okmusic.dto.PlayResponse;
import ru.zalvolio.okmusic.dto.PostStatusResponse;
import ru.zalvolio.okmusic.dto.SearchAlbumsResponse;
import ru.zalvolio.okmusic.dto.SearchArtistsResponse;
import ru.zalvolio.okmusic.dto.SearchTracksResponse;
import ru.ok.android.sdk.OkTokenRequestListener;

public interface ApiWrapper {
    EmptyResponse dislike(long id) throws IOException, NotLoggedInException;
    EmptyResponse like(long id) throws IOException, NotLoggedInException;
    GetAlbumResponse getAlbum(long albumId) throws IOException, NotLoggedInException;
    GetArtistResponse getArtist(long artistId) throws IOException, NotLoggedInException;
    GetCurrentUserResponse getCurrentUser() throws IOException, NotLoggedInException;
    GetHistoryResponse getHistory(int offset, int count) throws IOException, NotLoggedInException;
    /**
     * The user id here is a String, unlike the numeric ids taken by the other calls.
     */
    GetUserMusicResponse getUserMusic(String userId, int offset, int limit) throws IOException, NotLoggedInException;
    EmptyResponse notify30SecondsPlayed(long trackId) throws IOException, NotLoggedInException;
    PlayResponse play(long trackId) throws IOException, NotLoggedInException;
    PostStatusResponse postStatus(long artistId) throws IOException, NotLoggedInException;
    /**
     * query is the search text; offset and limit page through the results.
     */
    SearchAlbumsResponse searchAlbums(String query, int offset, int limit) throws IOException, NotLoggedInException;
    SearchArtistsResponse searchArtists(String query, int offset, int limit) throws IOException, NotLoggedInException;
    SearchTracksResponse searchTracks(String query, int offset, int limit) throws IOException, NotLoggedInException;
    void authenticate(Context activity, OkTokenRequestListener listener);
    /**
     * This overload adds a flag named for whether an authentication dialog is shown.
     */
    void authenticate(Context activity, OkTokenRequestListener listener, boolean showAuthenticationDialog);
    void cancelAuthenticationRefresh();
    void logout(Context activity);
    boolean isAuthenticated();
    boolean mustStartAuthActivity();
}
