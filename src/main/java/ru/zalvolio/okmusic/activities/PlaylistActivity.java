/*
 * Shows the play queue held by CoordinatorService as a list. The user can drag rows to reorder,
 * fling them away to remove, tap to play or pause, and shuffle from the menu. The binding made in
 * onCreate delivers a binder in onServiceConnected, and only then are the list and adapter
 * created. Each edit is applied to the local adapter and passed to the binder. Queue changes from
 * the service arrive through changeListener, and play-state changes arrive as a local broadcast
 * while resumed; both redraw rows on the UI thread.
 */
package ru.zalvolio.okmusic.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.queue.QueueAction;
import ru.zalvolio.okmusic.queue.QueueChangedCallback;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.util.AnalyticsHelper;
import ru.zalvolio.okmusic.util.PreferenceUtil;

import static ru.zalvolio.okmusic.AppConstants.ACTION_IS_PLAYING_CHANGED;

public class PlaylistActivity extends AppCompatActivity {

    /**
     * Preference key read with a default of true and set to false on first display, so the hint
     * appears once.
     */
    private static final String FIRST_LAUNCH = "first_playlist_launch";

    /**
     * binder, songsList and adapter stay null until the service connects.
     */
    private QueueAdapter adapter;

    private CoordinatorService.CoordinatorServiceBinder binder;

    /**
     * The same list object is handed to the adapter, so updateList refills it in place rather than
     * replacing it.
     */
    private List<TrackDb> songsList;

    private DragSortListView dragSortListView;

    private DragSortController controller;

    private Toolbar toolbar;

    /**
     * Holds the latest undo popup. The previous one is dismissed before a new one is built, so
     * only one undo is offered at a time.
     */
    private SuperToast undoToast;

    private void showTutorialPopupIfNeeded() {
        boolean firstLaunch = PreferenceUtil.getSharedPreferences(this).getBoolean(FIRST_LAUNCH, true);

        if (firstLaunch) {
            SharedPreferences.Editor prefsEditor = PreferenceUtil.getSharedPreferences(this).edit();
            prefsEditor.putBoolean(FIRST_LAUNCH, false);
            // The flag is stored before the popup shows, so a crash during display does not repeat
            // the hint.
            prefsEditor.apply();

            SuperActivityToast.create(this, new Style(), Style.TYPE_STANDARD)
                    .setDuration(3500)
                    .setFrame(Style.FRAME_LOLLIPOP)
                    .setText(getString(R.string.hint_playlist_popup))
                    .setColor(PaletteUtils.getSolidColor("FF9800"))
                    .setAnimations(Style.ANIMATIONS_POP).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlist);

        showTutorialPopupIfNeeded();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.left_menu_playlist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        dragSortListView = (DragSortListView) findViewById(android.R.id.list);
        // The same controller serves as both the float view manager and the touch listener, so
        // drag and fling handling share its settings.
        controller = buildController(dragSortListView);

        dragSortListView.setFloatViewManager(controller);
        dragSortListView.setOnTouchListener(controller);
        dragSortListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop onto the same index is not a move, but it is still recorded in analytics.
                // For example, dragging row 2 to row 0 removes the item at 2, inserts it at 0, and
                // calls binder.move(2, 0).
                if (from != to) {
                    TrackDb item = adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);

                    binder.move(from, to);
                }

                AnalyticsHelper.playlist(PlaylistActivity.this, "drag");
            }
        });
        dragSortListView.setRemoveListener(new DragSortListView.RemoveListener() {

            private final String SUPER_TOAST_TAG = "superactivitytoast";

            @Override
            public void remove(final int position) {
                AnalyticsHelper.playlist(PlaylistActivity.this, "remove");

                // The item is captured before removal, so the undo button can put it back.
                final TrackDb item = adapter.getItem(position);

                if (undoToast != null && undoToast.isShowing()) undoToast.dismiss();
                undoToast = SuperActivityToast.create(
                        PlaylistActivity.this,
                        new Style(),
                        Style.TYPE_BUTTON)
                        .setButtonText(getString(R.string.undo))
                        .setButtonIconResource(R.drawable.ic_undo)
                        .setOnButtonClickListener("good_tag_name",
                                null,
                                new SuperActivityToast.OnButtonClickListener() {

                                    //restore current state
                                    @Override
                                    public void onClick(View view, Parcelable token) {
                                        undoToast.dismiss();
                                        // Undo puts the track back at its old index in the service
                                        // queue only. The local adapter is not touched here, so
                                        // the row reappears when changeListener receives an ADD
                                        // action and reloads the list.
                                        binder.addTrackToQueue(item, position);
                                    }
                                })
                        .setDuration(3500)
                        .setFrame(Style.FRAME_LOLLIPOP)
                        .setText(getString(R.string.undo_popup_text))
                        .setColor(PaletteUtils.getSolidColor("FF9800"))
                        .setAnimations(Style.ANIMATIONS_POP);

                boolean needToPlay = false;

                // Tracks are compared by id. A removed current track is stopped before removal, as
                // a row click stops the old track, so no later play() resumes it. If it was
                // playing, playback restarts afterwards on whatever track the service then makes
                // current.
                if (item.equals(binder.getCurrentTrack())) {
                    needToPlay = binder.isPlaying();
                    binder.stop(false);
                }

                // The local row is removed first, then the service entry at the same position, so
                // both lists keep matching indices.
                adapter.remove(item);
                binder.removeFromQueue(position);

                if (needToPlay) binder.play(false);

                undoToast.show();
            }
        });

        // A row whose track id matches the current track toggles between play and pause. Any other
        // row stops the current track, makes the tapped position current, and plays it.
        dragSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //if current playing track clicked
                if (binder.getQueue()[position].getId() == binder.getCurrentTrack().getId()) {

                    if (binder.isPlaying()) {
                        binder.pause();
                    } else {
                        binder.play();
                    }
                } else {
                    binder.stop(false); //stop but don't take pause
                    // The position is valid in the service queue because the adapter rows are
                    // loaded from that queue in the same order.
                    binder.setCurrentTrack(position);
                    binder.play(false);

                    AnalyticsHelper.playlist(PlaylistActivity.this, "click");
                }
            }
        });

        AdView adView = (AdView) findViewById(R.id.adView);

        // The banner is loaded only when PlayerActivity.ADS_DISABLED is false; otherwise it is
        // hidden.
        if (!PlayerActivity.ADS_DISABLED) {
            adView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else adView.setVisibility(View.GONE);

        Intent intent = new Intent(this, CoordinatorService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and the binder arrives at
        // serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        AnalyticsHelper.playlist(this, "opened");
    }

    /**
     * Returns a fresh copy of the service queue, or an empty list before the service connects.
     */
    private List<TrackDb> getSongsList() {
        List<TrackDb> result = new ArrayList<>();
        if (binder != null) {
            result.addAll(Arrays.asList(binder.getQueue()));
        }
        return result;
    }

    private void updateList() {
        // Does nothing before the service connects, because songsList is null until then.
        if (songsList != null) {
            songsList.clear();
            songsList.addAll(getSongsList());
            adapter.notifyDataSetChanged();
        }
    }

    private void updateListPosition() {
        // -1 means there is no current track, so no scroll happens.
        if (binder != null && binder.getCurrentPosition() != -1) {
            dragSortListView.smoothScrollToPosition(binder.getCurrentPosition());
        }
    }

    private final QueueChangedCallback changeListener = new QueueChangedCallback() {
        @Override
        public void onQueueChanged(final QueueAction action) {
            // Structural changes reload the whole list from the service, and REFRESH_ALL and MOVE
            // also scroll to the current track.
            if (action == QueueAction.REFRESH_ALL
                    || action == QueueAction.ADD_FIRST
                    || action == QueueAction.ADD_LAST
                    || action == QueueAction.ADD_AT
                    || action == QueueAction.REMOVE
                    || action == QueueAction.MOVE
                    ) {
                // Posted with runOnUiThread so the adapter and list are only touched on the UI
                // thread, whichever thread the service calls from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();

                        if (action == QueueAction.REFRESH_ALL || action == QueueAction.MOVE) {
                            updateListPosition();
                        }
                    }
                });
            } else if (action == QueueAction.CHANGE_CURRENT_TRACK
                    || action == QueueAction.MOVE_TO_NEXT
                    || action == QueueAction.MOVE_TO_PREV
                    ) {
                // A change of current track leaves the rows unchanged, so only the icons are
                // redrawn and the list scrolls to the new position.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        updateListPosition();
                    }
                });

            }

        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (CoordinatorService.CoordinatorServiceBinder) service;
            // The callback is registered before the list is loaded, so later changes are not lost.
            // setSelection below jumps to the current row without animation.
            binder.addQueueCallback(changeListener);

            songsList = getSongsList();
            adapter = new QueueAdapter(PlaylistActivity.this, R.layout.item_queue, R.id.text, songsList);
            dragSortListView.setAdapter(adapter);

            //scroll to the current track
            dragSortListView.setSelection(binder.getCurrentPosition());
        }

        // Left empty, so the binder field keeps its last value after a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onBindingDied(ComponentName name) {

        }
    };

    /**
     * Dragging starts as soon as the drag handle is touched, and a fling removes the row. The
     * transparent background keeps the floating row see-through.
     */
    private DragSortController buildController(DragSortListView dragSortListView) {
        DragSortController controller = new DragSortController(dragSortListView);

        controller.setDragHandleId(R.id.drag_handle);
        controller.setRemoveEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);

        controller.setBackgroundColor(Color.TRANSPARENT);

        return controller;
    }

    @Override
    protected void onDestroy() {
        // binder is null if the service never connected. The binding made in onCreate is released
        // either way.
        if (binder != null) binder.removeQueueCallback(changeListener);
        unbindService(serviceConnection);
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.shuffle:
                // Before the service connects there is no queue to shuffle.
                if (binder == null) break;
                AnalyticsHelper.playlist(this, "shuffle");

                // Shuffles a copy rather than songsList, so the adapter's list is not reordered
                // before the service has the new order. Stopping, clearing, re-adding and then
                // playing rebuilds the queue in the shuffled order.
                List<TrackDb> shuffledList = new ArrayList<>(songsList);
                Collections.shuffle(shuffledList);

                binder.stop();
                binder.clearQueue();
                binder.addTracksToQueue(shuffledList);
                binder.play(false);

                break;
        }
        // Handled items still fall through to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated into the toolbar directly. Clearing it first keeps repeated calls
        // from adding duplicate items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.playlist_menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register playStateChangedReceiver to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(playStateChangedReceiver,
                new IntentFilter(ACTION_IS_PLAYING_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playStateChangedReceiver);
    }

    private final BroadcastReceiver playStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws rows so the play or pause icon matches the new state. Before the service
            // connects there is no adapter, and no rows.
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    };

    /**
     * Each row shows the track name. Only the current track's row shows the icon: play while
     * paused, pause while playing.
     */
    private final class QueueAdapter extends ArrayAdapter<TrackDb> {

        public QueueAdapter(Context context, int resource, int textViewResourceId, List<TrackDb> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // assign the view we are converting to a local variable
            View v = super.getView(position, convertView, parent);

            TextView text = (TextView) v.findViewById(R.id.text);
            text.setText(getItem(position).getName());

            ImageView queuePlayButton = (ImageView) v.findViewById(R.id.queuePlayButton);
            TrackDb currentTrack = binder.getCurrentTrack();

            // Current track and row are matched by id. Rows are recycled, so the icon has to be
            // hidden explicitly on every other row.
            if (currentTrack != null && currentTrack.getId() == getItem(position).getId()) {
                queuePlayButton.setImageResource(!binder.isPlaying() ? R.drawable.ic_play_arrow_black_48dp : R.drawable.ic_pause_black_48dp);
                queuePlayButton.setVisibility(View.VISIBLE);
            } else {
                queuePlayButton.setVisibility(View.GONE);
            }

            return v;
        }
    }
}
