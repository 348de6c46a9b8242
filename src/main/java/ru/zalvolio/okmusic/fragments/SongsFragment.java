/*
 * Shows tracks from the track database in a ListView: either all of them, or only the downloaded
 * ones, depending on a flag fixed when the fragment is built. notifyDatabaseChanged and search
 * each build a fresh SongsListAdapter from getSongsFromDatabase, which uses filterCached to narrow
 * the list when the flag is off. Tapping a row either resumes the current track or replaces the
 * coordinator's queue with the visible list and starts at the tapped row. Multi-select, the
 * context menu, the toolbar and the per-row dots popup send download, cache-removal or
 * library-removal requests to the coordinator binder. A local broadcast receiver, registered in
 * onCreateView and unregistered in onDestroyView, refreshes a row after its download succeeds.
 */
package ru.zalvolio.okmusic.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.greenrobot.dao.DaoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.adapters.SongsListAdapter;
import ru.zalvolio.okmusic.api.ApiWrapperImpl;
import ru.zalvolio.okmusic.api.NotLoggedInException;
import ru.zalvolio.okmusic.dto.Response;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.services.play.PlayerState;
import ru.zalvolio.okmusic.util.AnalyticsHelper;
import ru.zalvolio.okmusic.util.Async;
import ru.zalvolio.okmusic.util.db_helpers.AlbumDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.ArtistDatabaseHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;

/**
 * Фрагмент для отображения списка композиций.
 */
public class SongsFragment extends ContentFragment implements SongsListAdapter.OnDotsClickListener {
    /**
     * Item ids for the long-press context menu built in onCreateContextMenu; a row gets exactly
     * one of the two, chosen by its download state.
     */
    public static final int MENU_DOWNLOAD = 1;
    public static final int MENU_DELETE = 2;
    /**
     * Layout handed to the ContentFragment constructor; it must contain the R.id.list ListView and
     * the R.id.emptyText view that onCreateView looks up.
     */
    protected static final int DEFAULT_RES_ID = R.layout.fragment_base_list_content_layout;
    /**
     * Key of the argument that holds displayAllSongs, so the choice survives fragment recreation.
     */
    private static final String DISPLAY_ALL_SONGS_KEY = "display_all_songs";

    /**
     * Ресивер, который меняет иконки рядом со скачанными композициями после того, как скачивание успешно завершилось.
     */
    private final BroadcastReceiver downloadStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields the default -1, which is treated as no track and ignored.
            long trackId = intent.getLongExtra(AppConstants.EXTRA_TRACK_ID, -1);
            if (trackId == -1) {
                return;
            }
            // Linear scan over the adapter; only the first row whose id matches is updated, and
            // then the receiver returns.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).getId() == trackId) {
                    // The entity is refreshed only while its row still exists in the database; a
                    // DaoException from refresh is printed and swallowed, so the list is redrawn
                    // either way.
                    TrackDb trackDb = TrackDatabaseHelper.getInstance(context).getById(trackId);
                    if (trackDb != null) {
                        try {
                            adapter.getItem(i).refresh();
                        } catch (DaoException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    };
    private ListView listView;
    private SongsListAdapter adapter;
    /**
     * Image options for row artwork: the empty-state drawable is shown while loading and for a
     * missing URI, and results are cached in memory and on disc.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_empty_state)
            .showImageForEmptyUri(R.drawable.ic_empty_state)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .build();
    /**
     * Set by the constructor and kept in the arguments, from which onCreate reads it back. It
     * selects between all and downloaded-only listing, picks the action-mode menu and labels the
     * analytics events.
     */
    private boolean displayAllSongs = true;

    /**
     * Создает экземпляр {@code SongsFragment} для отображения списка скачанных композиций ({@code displayAllSongs = false}),
     * либо всех композиций ({@code displayAllSongs = true})
     *
     * @param displayAllSongs true - все композиции, false - скачанные
     */
    public SongsFragment(boolean displayAllSongs) {
        // When the framework recreates a fragment it uses the no-arg constructor, then hands back
        // the saved arguments, so the value is kept there too.
        super(DEFAULT_RES_ID);
        this.displayAllSongs = displayAllSongs;
        Bundle arguments = new Bundle();
        arguments.putBoolean(DISPLAY_ALL_SONGS_KEY, displayAllSongs);
        setArguments(arguments);
    }

    /**
     * Создает фрагмент для всех композиций
     */
    public SongsFragment() {
        // Defaults to listing every track, the same as new SongsFragment(true).
        this(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both constructors set an arguments bundle, so getArguments is not null here; the
        // restored bundle decides the mode after recreation.
        displayAllSongs = getArguments().getBoolean(DISPLAY_ALL_SONGS_KEY);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Zero serves as both the group id and the order of the added item.
        int groupId = 0;
        if (v.getId() == R.id.list) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            TrackDb track = adapter.getItem(adapterContextMenuInfo.position);

            // The entity is reloaded from the database first, so the menu offers download or
            // removal according to the stored state rather than a stale in-memory flag.
            updateDownloadStatus(track);

            if (!track.getIsDownloaded()) {
                menu.add(groupId, MENU_DOWNLOAD, groupId, getActivity().getString(R.string.download));
            } else {
                menu.add(groupId, MENU_DELETE, groupId, getActivity().getString(R.string.remove_from_cache));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The list position comes from the menu info the ListView attached when the context menu
        // opened.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        TrackDb track = adapter.getItem(adapterContextMenuInfo.position);

        // If the stored download state changed while the menu was open, the list is redrawn and
        // the selection is consumed without acting on the stale choice; otherwise it goes to the
        // superclass.
        if (updateDownloadStatus(track)) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returns whether refreshing changed the download flag. For example, false in memory and true
     * in the database triggers notifyDataSetChanged and returns true; the same value before and
     * after returns false without redrawing.
     */
    private boolean updateDownloadStatus(TrackDb track) {
        boolean isDownloaded = track.getIsDownloaded();
        track.refresh();
        boolean newIsDownloaded = track.getIsDownloaded();
        if (isDownloaded != newIsDownloaded) {
            adapter.notifyDataSetChanged();
        }
        return isDownloaded != newIsDownloaded;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates DEFAULT_RES_ID; the list and its empty view are taken from that
        // view.
        View view = super.onCreateView(inflater, container, savedInstanceState); //здесь создаем listView
        listView = (ListView) view.findViewById(R.id.list);
        // The empty text appears whenever the adapter has no rows, e.g. the downloaded-only list
        // with nothing downloaded or a search with no match.
        listView.setEmptyView(view.findViewById(R.id.emptyText));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CoordinatorService.CoordinatorServiceBinder coordinatorBinder = getCoordinatorBinder();
                // The tapped row is compared with the coordinator's current track using equals,
                // and a null current track goes straight to the restart branch.
                if (coordinatorBinder.getCurrentTrack() != null
                        && coordinatorBinder.getCurrentTrack().equals(adapter.getItem(position))){
                    // Tapping the current track only opens the panel, and calls play only if it is
                    // not already playing, so playback is not restarted.
                    expandPanel(true);
                    if (coordinatorBinder.getCurrentPlayingState() != PlayerState.PLAYING) {
                            coordinatorBinder.play();
                    }
                } else {
                    // Otherwise the queue is rebuilt from every row now in the adapter, so a
                    // filtered search result becomes the queue, and playback starts at the tapped
                    // track's id.
                    coordinatorBinder.stop();
                    coordinatorBinder.clearQueue();
                    List<TrackDb> tracks = new ArrayList<>();
                    for (int i = 0; i < adapter.getCount(); i++){
                        tracks.add(adapter.getItem(i));
                    }
                    coordinatorBinder.addTracksToQueue(tracks);
                    coordinatorBinder.setCurrentTrackById(adapter.getItem(position).getId());
                    coordinatorBinder.play(false);
                    // Bottom panel and panel expansion are posted to the activity's UI thread.
                    getPlayerActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateBottomPanel();
                            expandPanel(false);
                        }
                    });
                }
            }
        });


        // Long-press starts a modal action mode in which several rows can be checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                // The all-songs list and the downloaded list inflate different action menus.
                inflater.inflate(displayAllSongs ? R.menu.songs_context_menu : R.menu.downloaded_context_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // For each checked row the cached file is removed, then the entity is reloaded
                    // so its download flag matches the database before the list is redrawn.
                    case R.id.remove: {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (listView.isItemChecked(i)) {
                                TrackDb track = adapter.getItem(i);
                                getPlayerActivity().getCoordinatorServiceBinder().removeFromCache(track);
                                adapter.getItem(i).refresh(); //обновляем состояние скачанного файла из БД
                            }
                        }
                        // The action mode is finished first, which clears the checks, and then the
                        // adapter redraws.
                        mode.finish();
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                    // Downloads are only requested here; the row icons change later, when
                    // downloadStateChangedReceiver gets the success broadcast.
                    case R.id.download: {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (listView.isItemChecked(i)) {
                                TrackDb track = adapter.getItem(i);
                                getPlayerActivity().getCoordinatorServiceBinder().downloadInBackground(track);
                            }
                        }
                        mode.finish();
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                // Other menu ids are reported as unhandled.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // Registered per view and unregistered in onDestroyView. notifyDatabaseChanged runs after
        // listView is assigned because it sets the adapter on it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadStateChangedReceiver, new IntentFilter(AppConstants.ACTION_DOWNLOAD_SUCCEEDED));
        notifyDatabaseChanged();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadStateChangedReceiver);
    }

    /**
     * Метод оповещает фрагмент о том, что данные обновились. Фрагмент обращается к TrackDatabaseHelper,
     * закидывает все в адаптер и обновляет список
     */
    @Override
    public void notifyDatabaseChanged() {
        super.notifyDatabaseChanged();
        // Each call makes a new adapter from a fresh database query instead of updating the old
        // one, so an active search filter is replaced by the full list.
        adapter = new SongsListAdapter(getActivity(), R.layout.item_songs_list,
                R.id.albumTextView, getSongsFromDatabase(), imageLoader, options, this);
        listView.setAdapter(adapter);
    }

    /**
     * Метод ищет по БД
     *
     * @param query строка для поиска
     */
    @Override
    public void search(String query) {
        // Before the view exists this does nothing. Matching upper-cases both sides in the default
        // locale and checks name or artist name, e.g. "ro" matches "Rock". A null query (search
        // cleared) matches every track.
        if (listView != null) {
            if (query != null) {
                query = query.toUpperCase();
            }
            List<TrackDb> limitedSongs = new ArrayList<>();
            for (TrackDb trackDb : getSongsFromDatabase()) {
                if (query == null || trackDb.getName().toUpperCase().contains(query) || trackDb.getArtistName().toUpperCase().contains(query)) {
                    limitedSongs.add(trackDb);
                }
            }
            // The filtered list gets its own adapter; later row handlers such as downloadAll and
            // item taps work on these filtered rows.
            adapter = new SongsListAdapter(getActivity(), R.layout.item_songs_list,
                    R.id.albumTextView, limitedSongs, imageLoader, options, this);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Получаем треки из БД с учетом фильтра по скачанным
     */
    protected List<TrackDb> getSongsFromDatabase() {
        // Reads every track from the database, then applies the downloaded-only filter when it is
        // in effect.
        return filterCached(TrackDatabaseHelper.getInstance(getActivity()).getAll());
    }

    protected List<TrackDb> filterCached(List<TrackDb> trackInfos) {
        // In all-songs mode the given list is returned as it is, with no copy; otherwise a new
        // list holds only the downloaded tracks, in their original order.
        if (!displayAllSongs) {
            List<TrackDb> resultList = new ArrayList<>();
            for (TrackDb trackDb : trackInfos) {
                if (trackDb.getIsDownloaded()) {
                    resultList.add(trackDb);
                }
            }
            //Если показываются только скачанные, отфильтровываем все, что не скачано
            trackInfos = resultList;
        }
        return trackInfos;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Stays true for the handled ids; an unknown id turns it false so the caller can handle
        // the item. Search only records analytics here.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.search:
                AnalyticsHelper.songsFragmentToolbar(getContext(), displayAllSongs, "search");
                break;

            case R.id.refresh:
                AnalyticsHelper.songsFragmentToolbar(getContext(), displayAllSongs, "refresh");
                // Refreshing the library is left to the player activity.
                getPlayerActivity().refreshUserSongs();
                break;

            case R.id.downloadAll:
                AnalyticsHelper.songsFragmentToolbar(getContext(), displayAllSongs, "download_all");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setTitle(getActivity().getString(R.string.popup_download_all_title));
                builder.setMessage(getActivity().getString(R.string.popup_download_all_message));
                builder.setPositiveButton(getActivity().getString(R.string.popup_download_all_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getActivity(),
                                        getActivity().getString(R.string.warning_download), Toast.LENGTH_LONG).show();
                                // Queues a background download for every row now in the adapter,
                                // so after a search only the matching tracks are requested.
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    TrackDb track = adapter.getItem(i);
                                    getPlayerActivity().getCoordinatorServiceBinder().downloadInBackground(track);
                                }
                            }
                        });
                builder.setNegativeButton(getActivity().getString(R.string.popup_download_all_no),
                        new DialogInterface.OnClickListener() {
                            // The negative button does nothing itself; the dialog closes on its
                            // own.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            default:
                result = false;
        }
        return result;
    }

    /**
     * Когда пользователь нажимает на три точки напротив песни
     */
    @Override
    public void onClick(final TrackDb track, View dotsView) {
        // The popup has two items: the first reads download or remove-from-cache according to the
        // track's current flag, and the second removes the track from the library.
        PopupMenu popup = new PopupMenu(getContext(), dotsView);
        final MenuItem downloadItem = popup.getMenu().add(getPlayerActivity()
                .getString(track.getIsDownloaded() ? R.string.remove_from_cache : R.string.download));
        popup.getMenu().add(getPlayerActivity().getString(R.string.remove_from_library));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are told apart by comparing titles, not ids, because both were added
                // without ids.
                if (downloadItem.getTitle().equals(item.getTitle())) {
                    if (track.getIsDownloaded()) {
                        AnalyticsHelper.songContextMenu(getContext(), "remove_from_cache");
                        getPlayerActivity().getCoordinatorServiceBinder().removeFromCache(track);
                        // Every row with the same id is updated, because the adapter may hold a
                        // different entity instance from the clicked one. The flag is cleared and
                        // then reloaded, and a DaoException is printed so the loop goes on.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.getItem(i).getId() == track.getId()) {
                                try {
                                    adapter.getItem(i).setIsDownloaded(false);
                                    adapter.getItem(i).refresh();
                                } catch (DaoException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        AnalyticsHelper.songContextMenu(getContext(), "cache");
                        getPlayerActivity().getCoordinatorServiceBinder().downloadInBackground(track);
                    }
                } else {
                    AnalyticsHelper.songContextMenu(getContext(), "remove_from_ok");
                    // Removing the track now playing is refused with a toast; a null binder counts
                    // as nothing playing.
                    if (getCoordinatorBinder() == null || !track.equals(getCoordinatorBinder().getCurrentTrack())) {
                        // The cached file is removed before the server request, whatever the
                        // request's outcome.
                        getPlayerActivity().getCoordinatorServiceBinder().removeFromCache(track);
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_please_wait), true);
                        // The dislike request runs through Async.submit behind a progress dialog,
                        // and each of the three callbacks dismisses that dialog.
                        Async.submit(new Async.BulkAction<Response>() {
                            @Override
                            public List<Response> doAction() throws IOException, NotLoggedInException {
                                List<Response> responses = new ArrayList<>();
                                responses.add(ApiWrapperImpl.getInstance(getActivity()).dislike(track.getId()));
                                return responses;
                            }

                            @Override
                            public void onSuccess(@NotNull List<Response> result) {
                                // On success the local data follows: the track row is deleted,
                                // then albums and artists that no longer have tracks are pruned.
                                TrackDatabaseHelper.getInstance(getActivity()).delete(track);
                                AlbumDatabaseHelper.getInstance(getActivity()).removeEmptyAlbums(TrackDatabaseHelper.getInstance(getActivity()));
                                ArtistDatabaseHelper.getInstance(getActivity()).removeEmptyArtists(TrackDatabaseHelper.getInstance(getActivity()));

                                //удаляем из очереди все экземпляры удаленного трека
                                if (getCoordinatorBinder() != null) {
                                    TrackDb[] tracks = getCoordinatorBinder().getQueue();
                                    // Walking the queue backwards keeps the indices not yet
                                    // visited valid while items are removed; e.g. for the queue
                                    // [A, B, A] with A removed, index 2 goes first, then index 0.
                                    for (int i = tracks.length - 1; i >= 0; i--) {
                                        if (track.equals(tracks[i])) {
                                            getCoordinatorBinder().removeFromQueue(i);
                                        }
                                    }
                                }
                                // Other screens listening for BROADCAST_DATASET_CHANGED reload
                                // after the deletion.
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AppConstants.BROADCAST_DATASET_CHANGED));
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onFail(@Nullable List<Response> response, @Nullable Exception ex) {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onNotLoggedIn() {
                                progressDialog.dismiss();
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.cant_remove_current), Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });
        popup.show();
    }
}
