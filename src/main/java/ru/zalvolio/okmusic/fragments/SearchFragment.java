/*
 * Searches tracks through ApiWrapper and shows them in a list that loads more pages as the user
 * scrolls. A new search resets the shared state in currentSearch, currentTracks and lastResponse.
 * LoadItemsTask then fetches a page through Async.submit, and on success it appends the tracks and
 * stores the response the scroll listener uses to compute the next offset. Tapping a row plays
 * that track, while the row's add button runs AddTracksTask. That task likes the track on the
 * server, stores it with any unknown artist and album, then broadcasts that the dataset changed.
 * Both tasks rerun themselves after authentication succeeds.
 */
package ru.zalvolio.okmusic.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import roboguice.inject.InjectView;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.adapters.SearchTracksAdapter;
import ru.zalvolio.okmusic.api.ApiWrapper;
import ru.zalvolio.okmusic.api.NotLoggedInException;
import ru.zalvolio.okmusic.dto.AlbumInfo;
import ru.zalvolio.okmusic.dto.ArtistInfo;
import ru.zalvolio.okmusic.dto.SearchTracksResponse;
import ru.zalvolio.okmusic.dto.Track;
import ru.zalvolio.okmusic.greendao.AlbumDb;
import ru.zalvolio.okmusic.greendao.ArtistDb;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.util.AnalyticsHelper;
import ru.zalvolio.okmusic.util.Async;
import ru.zalvolio.okmusic.util.AuthUtil;
import ru.zalvolio.okmusic.util.EndlessScrollListener;
import ru.zalvolio.okmusic.util.Logger;
import ru.zalvolio.okmusic.util.db_helpers.AlbumDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.ArtistDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;
import ru.ok.android.sdk.OkTokenRequestListener;

public class SearchFragment extends ContentFragment {

    private static final int LAYOUT_RES_ID = R.layout.fragment_base_list_content_layout;
    /**
     * Serves as both the request size and the step between page offsets, so requests start at 0,
     * 30, 60 and so on.
     */
    private static final int PAGE_SIZE = 30;

    @InjectView(R.id.list)
    private ListView listView;
    @Inject
    private ApiWrapper apiWrapper;

    private ProgressDialog progressDialog;
    private SearchTracksAdapter adapter;
    /**
     * Final and only mutated in place, because the adapter is built with this list and item clicks
     * index into it by position.
     */
    private final List<Track> currentTracks = new ArrayList<Track>();
    private String currentSearch;
    /**
     * Holds the last page that arrived. It is null before the first page and right after a new
     * search, which keeps the scroll listener from loading more.
     */
    private SearchTracksResponse lastResponse;

    public SearchFragment() {
        super(LAYOUT_RES_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void notifyDatabaseChanged() {
        super.notifyDatabaseChanged();
        // Relies on onViewCreated having run, since adapter is only assigned there.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Loads more only when a page has arrived without error and its chunk reports more
                // results.
                if (lastResponse != null && !lastResponse.hasError() && lastResponse.getChunk().isMore()) {
                    // The listener's page argument is ignored and the offset comes from the last
                    // chunk: a chunk starting at 30 gives a request for 30 tracks starting at 60.
                    int start = lastResponse.getChunk().getStart() + PAGE_SIZE;
                    showDialog();
                    Async.submit(new LoadItemsTask(start, PAGE_SIZE));
                }
            }
        });
        ((TextView) view.findViewById(R.id.emptyText)).setText(getString(R.string.search_hint));
        listView.setEmptyView(view.findViewById(R.id.emptyText));
        // Shows the empty-state drawable while loading and when the URL is empty. Images are
        // cached in memory but not on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_empty_state)
                .showImageForEmptyUri(R.drawable.ic_empty_state)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .considerExifParams(true)
                .build();
        adapter = new SearchTracksAdapter(getActivity(), currentTracks, imageLoader, options,
                new SearchTracksAdapter.OnAddSongCLickListener() {
                    @Override
                    public void onClick(Track track) {
                        AnalyticsHelper.songContextMenu(getContext(), "add_to_ok");
                        // Wrapped in a one-element list because AddTracksTask works on a batch.
                        List<Track> addedTracks = new ArrayList<>();
                        addedTracks.add(track);
                        new AddTracksTask(addedTracks).execute();
                        // The toast appears at once, before the background task has finished or
                        // failed.
                        SuperActivityToast.create(getPlayerActivity(), new Style(),
                                Style.TYPE_STANDARD).setDuration(Style.DURATION_MEDIUM).setFrame(Style.FRAME_LOLLIPOP)
                                .setText(getString(R.string.search_song_added))
                                .setColor(PaletteUtils.getSolidColor("FF9800"))
                                .setAnimations(Style.ANIMATIONS_POP).show();
                    }
                }
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Track track = currentTracks.get(position);
                getPlayerActivity().getCoordinatorServiceBinder().playNonUser(track);
            }

        });
    }

    @Override
    public boolean continuousSearch() {
        return false;
    }

    @Override
    public void search(String query) {
        // An empty query is ignored and keeps the current results. A null query passes this check,
        // since the literal is the receiver of equals.
        if (!"".equals(query)) {
            currentSearch = query;
            // Clearing lastResponse turns off the scroll loader until the first page of the new
            // search returns.
            lastResponse = null;
            currentTracks.clear();
            showDialog();
            Async.submit(new LoadItemsTask(0, PAGE_SIZE));
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    private void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
    }

    private void showDialog() {
        FragmentActivity activity = getActivity();
        // An indeterminate, non-cancelable dialog. Each call overwrites the field, so every
        // dismiss in the task callbacks closes whichever dialog was shown last.
        progressDialog = ProgressDialog.show(activity, "", activity
                .getString(R.string.loading_please_wait), true, false);
    }

    /**
     * Stores only the offset and size of one request. The query is read from currentSearch when
     * doAction runs, so a resubmitted task uses whatever query is current then.
     */
    private final class LoadItemsTask implements Async.Action<SearchTracksResponse> {
        private final int start;
        private final int count;

        private LoadItemsTask(int start, int count) {
            this.start = start;
            this.count = count;
        }

        @Override
        public SearchTracksResponse doAction() throws IOException, NotLoggedInException {
            return apiWrapper.searchTracks(currentSearch, start, count);
        }

        @Override
        public void onSuccess(@NotNull SearchTracksResponse result) {
            progressDialog.dismiss();
            lastResponse = result;
            // A reply with no tracks property adds nothing, but it still becomes lastResponse and
            // so governs further paging.
            if (result.getTracks() != null) {
                // Appends rather than replaces, so pages build up in the order their replies
                // arrive.
                currentTracks.addAll(result.getTracks());
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFail(@Nullable SearchTracksResponse response, @Nullable Exception ex) {
            progressDialog.dismiss();
            showToast(R.string.cant_load_search_results);
            Logger.e("Error loading tracks");
            if (ex != null) {
                Logger.e(ex.getMessage());
            }
            if (response != null) {
                Logger.e(response.getError());
            }
        }

        @Override
        public void onNotLoggedIn() {
            // Either opens the login activity at once, or asks apiWrapper to authenticate and
            // reruns this task on success.
            if (apiWrapper.mustStartAuthActivity()) {
                progressDialog.dismiss();
                startActivity(AuthUtil.getLoginIntent(getActivity(), true));
            } else {
                apiWrapper.authenticate(getActivity(), new OkTokenRequestListener() {
                    @Override
                    public void onSuccess(String accessToken) {
                        // Resubmits this same task, so start and count are kept. The dialog still
                        // on screen is dismissed by that run's callbacks.
                        Async.submit(LoadItemsTask.this);
                    }

                    @Override
                    public void onError() {
                        progressDialog.dismiss();
                        showToast(R.string.cant_load_search_results);
                        startActivity(AuthUtil.getLoginIntent(getActivity(), true));
                    }

                    @Override
                    public void onCancel() {
                        progressDialog.dismiss();
                        showToast(R.string.cant_continue_without_auth);
                    }
                });
            }
        }
    }

    /**
     * In the background, each track not yet stored is liked through apiWrapper and saved with user
     * list id -1. Then each artist and album those new tracks reference is fetched and saved,
     * unless it is already stored.
     */
    private final class AddTracksTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog dialog;
        private final List<Track> addedTracks;

        private AddTracksTask(List<Track> addedTracks) {
            this.addedTracks = addedTracks;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            TrackDatabaseHelper trackDatabaseHelper = TrackDatabaseHelper.getInstance(getActivity());
            // Sets collapse repeated artist and album ids, so each is checked and fetched at most
            // once per run.
            Set<Long> artists = new HashSet<>();
            Set<Long> albums = new HashSet<>();
            try {
                for (Track track : addedTracks) {
                    TrackDb old = trackDatabaseHelper.getById(track.getId());
                    // Tracks already in the database are skipped entirely, so their artists and
                    // albums are not checked again.
                    if (old == null) {
                        // The like request comes before the local insert, so if it throws, that
                        // track is not stored.
                        apiWrapper.like(track.getId());
                        track.setUserListId(-1);
                        trackDatabaseHelper.insertOrReplace(track);
                        // Ids of zero or below are not collected, so no artist or album lookup
                        // happens for them.
                        if (track.getArtistId() > 0) {
                            artists.add(track.getArtistId());
                        }
                        if (track.getAlbumId() > 0) {
                            albums.add(track.getAlbumId());
                        }
                    }
                }
                ArtistDatabaseHelper artistDatabaseHelper = ArtistDatabaseHelper.getInstance(getActivity());
                AlbumDatabaseHelper albumDatabaseHelper = AlbumDatabaseHelper.getInstance(getActivity());
                for (long artistId : artists) {
                    ArtistDb old = artistDatabaseHelper.getArtistById(artistId);
                    if (old == null) {
                        ArtistInfo artist = apiWrapper.getArtist(artistId).getArtist();
                        String url = artist.getImage();
                        if (url != null) {
                            // Replaces the last character of the image URL with 1, so a URL ending
                            // in 2 ends in 1 instead.
                            artist.setImage(url.substring(0, url.length() - 1) + "1");
                        }
                        artistDatabaseHelper.insertOrReplace(artist);
                    }
                }
                for (long albumId : albums) {
                    AlbumDb old = albumDatabaseHelper.getAlbumById(albumId);
                    if (old == null) {
                        AlbumInfo album = apiWrapper.getAlbum(albumId).getAlbum();
                        String url = album.getImage();
                        if (url != null) {
                            album.setImage(url.substring(0, url.length() - 1) + "1");
                        }
                        albumDatabaseHelper.insertOrReplace(album);
                    }
                }
            } catch (IOException e) {
                Logger.e(e.toString());
                return false;
            } catch (NotLoggedInException e) {
                if (apiWrapper.mustStartAuthActivity()) {
                    startActivity(AuthUtil.getLoginIntent(getActivity(), true));
                } else {
                    apiWrapper.authenticate(getActivity(), new OkTokenRequestListener() {
                        @Override
                        public void onSuccess(String accessToken) {
                            // The rerun processes the whole list again, and tracks stored before
                            // the failure are skipped by the existing-record check.
                            new AddTracksTask(addedTracks).execute();
                        }

                        @Override
                        public void onError() {
                            showToast(R.string.auth_error);
                            startActivity(AuthUtil.getLoginIntent(getActivity(), true));
                        }

                        @Override
                        public void onCancel() {
                            showToast(R.string.cant_continue_without_auth);
                        }
                    });
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            FragmentActivity activity = getActivity();
            dialog = ProgressDialog.show(activity, "", activity
                    .getString(R.string.loading_please_wait), true, false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // dialog is always set by the time this runs, because onPreExecute runs before
            // doInBackground.
            dialog.dismiss();
            if (result) {
                adapter.notifyDataSetChanged();
                // Tells local receivers of BROADCAST_DATASET_CHANGED that stored tracks changed.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent(AppConstants.BROADCAST_DATASET_CHANGED));
            } else {
                showToast(R.string.error_adding_tracks);
            }
        }

    }

}
