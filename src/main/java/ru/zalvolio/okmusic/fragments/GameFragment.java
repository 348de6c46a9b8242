/*
 * Hosts the game screen. Once the view exists, it finds MainGameView and gives it this fragment so
 * the view can call back into it. The reset and undo menu items are forwarded to the game object
 * held by MainGameView and logged to analytics. Starting an artist replaces the player's queue
 * with that artist's stored tracks in random order, then refreshes the bottom panel on the UI
 * thread.
 */
package ru.zalvolio.okmusic.fragments;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.game.MainGameView;
import ru.zalvolio.okmusic.greendao.ArtistDb;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.util.AnalyticsHelper;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;

public class GameFragment extends ContentFragment {

    private static final int DEFAULT_RES_ID = R.layout.fragment_game_layout;

    private MainGameView mainGameView;

    public GameFragment(int resId) {
        super(resId);
    }

    public GameFragment() {
        this(DEFAULT_RES_ID);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If a layout passed to the one-argument constructor has no mainGameView, findViewById
        // returns null and the next line throws.
        mainGameView = (MainGameView) getView().findViewById(R.id.mainGameView);
        mainGameView.setParentFragment(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for the two handled ids, so any other item is reported as not
        // consumed.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.reset:
                mainGameView.game.newGame(true);
                AnalyticsHelper.game(getContext(), "new_game");
                break;
            case R.id.undo:
                mainGameView.game.revertUndoState();
                AnalyticsHelper.game(getContext(), "undo");
                break;
            default:
                result = false;
        }
        return result;
    }

    public void startPlayingArtist(ArtistDb artist) {
        AnalyticsHelper.game(getContext(), "tap");
        CoordinatorService.CoordinatorServiceBinder coordinatorBinder = getCoordinatorBinder();
        // Stopping and clearing first leaves the queue holding only this artist's tracks before
        // playback restarts.
        coordinatorBinder.stop();
        coordinatorBinder.clearQueue();
        List<TrackDb> tracks = new ArrayList<>();
        // Scans every stored track and keeps those whose artist id equals the tapped artist's id.
        // equals is used because the ids are objects, so a track with a null artist id would throw
        // here.
        for (TrackDb trackDb : TrackDatabaseHelper.getInstance(getContext()).getAll()) {
            if (trackDb.getArtistId().equals(artist.getId())) {
                tracks.add(trackDb);
            }
        }
        // The order is random on each tap. If the artist has no stored tracks, an empty list is
        // queued.
        Collections.shuffle(tracks);
        coordinatorBinder.addTracksToQueue(tracks);
        coordinatorBinder.play(false);
        // updateBottomPanel touches views, so it is posted through runOnUiThread and runs on the
        // UI thread whichever thread calls this method.
        getPlayerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBottomPanel();
            }
        });
    }
}
