/*
 * Fills search-result rows with a track's artist, name and cover, and shades each row by what the
 * local track database holds for that track's id. Each getView call reuses the row that
 * ArrayAdapter inflates or recycles, then looks up the track in TrackDatabaseHelper to choose the
 * row background and the downloaded marker. Taps on the add button go to the listener passed to
 * the constructor, and covers load through the ImageLoader and options supplied there too.
 */
package ru.zalvolio.okmusic.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.dto.Track;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.util.db_helpers.TrackDatabaseHelper;

public class SearchTracksAdapter extends ArrayAdapter<Track> {
    private final TrackDatabaseHelper trackDatabaseHelper;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;
    private final SearchTracksAdapter.OnAddSongCLickListener onAddSongCLickListener;

    public SearchTracksAdapter(Context context, List<Track> tracks, ImageLoader imageLoader, DisplayImageOptions options, OnAddSongCLickListener addSongCLickListener) {
        // Passing albumTextView as the text field makes ArrayAdapter write the track's toString
        // there first; getView then overwrites it with the track name.
        super(context, R.layout.item_search, R.id.albumTextView, tracks);
        trackDatabaseHelper = TrackDatabaseHelper.getInstance(context);
        this.imageLoader = imageLoader;
        this.options = options;
        this.onAddSongCLickListener = addSongCLickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The parent call inflates item_search when convertView is null and otherwise returns the
        // recycled row, so every view property below must be set on every bind.
        View view = super.getView(position, convertView, parent);

        final Track track = getItem(position);

        ((TextView) view.findViewById(R.id.artistTextView)).setText(track.getArtistName());
        ((TextView) view.findViewById(R.id.albumTextView)).setText(track.getName());

        // A track present in the local database has already been added by the user
        final TrackDb dbTrack = trackDatabaseHelper.getById(track.getId());

        // The listener is replaced on each bind so that a recycled row reports this position's
        // track, which the closure captures, rather than the one it showed before.
        view.findViewById(R.id.addSong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddSongCLickListener.onClick(track);
            }
        });
        // Both branches set visibility, because a recycled row would otherwise keep the marker of
        // the track it last showed.
        if (dbTrack != null && dbTrack.getIsDownloaded()) {
            view.findViewById(R.id.isCached).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.isCached).setVisibility(View.GONE);
        }
        // Any database row, downloaded or not, gives the "added" background; only a missing row
        // gives the plain one.
        if (dbTrack != null) {
            view.findViewById(R.id.root).setBackgroundResource(R.drawable.songs_list_background_selector_added);
        } else {
            view.findViewById(R.id.root).setBackgroundResource(R.drawable.songs_list_background_selector);
        }
        // A null URL sets the placeholder explicitly, which also clears a cover left on a recycled
        // row.
        if (track.getImageUrl() != null) {
            imageLoader.displayImage(track.getImageUrl(), (ImageView) view.findViewById(R.id.cover), options);
        } else {
            ((ImageView) view.findViewById(R.id.cover)).setImageResource(R.drawable.ic_empty_state);
        }
        return view;
    }

    public interface OnAddSongCLickListener {
        void onClick(Track track);
    }
}
