/*
 * Lists stored TrackDb rows with artist, name, a downloaded marker and a cover, and reports taps
 * on each row's options control. Each getView call picks the cover in order: the album's image,
 * looked up through AlbumDatabaseHelper when the album id is zero or more, else the image of the
 * track's ArtistDb when the artist id is zero or more, else a placeholder. The row layout and the
 * text view id come from the caller, unlike the search adapter, which fixes its own.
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
import ru.zalvolio.okmusic.greendao.AlbumDb;
import ru.zalvolio.okmusic.greendao.ArtistDb;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.util.db_helpers.AlbumDatabaseHelper;

public class SongsListAdapter extends ArrayAdapter<TrackDb> {
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;
    private final AlbumDatabaseHelper albumDatabaseHelper;
    private final OnDotsClickListener onDotsClickListener;

    public SongsListAdapter(Context context, int resource, int textViewResourceId, List<TrackDb> objects, ImageLoader imageLoader, DisplayImageOptions options, OnDotsClickListener onDotsClickListener) {
        super(context, resource, textViewResourceId, objects);
        this.imageLoader = imageLoader;
        this.options = options;
        this.onDotsClickListener = onDotsClickListener;
        albumDatabaseHelper = AlbumDatabaseHelper.getInstance(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Only the position is captured, so getItem runs at tap time; if the list changes between
        // bind and tap, the listener gets whatever item now sits at that position.
        view.findViewById(R.id.textViewOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDotsClickListener.onClick(getItem(position), view);
            }
        });

        ((TextView) view.findViewById(R.id.artistTextView)).setText(getItem(position).getArtistName());
        ((TextView) view.findViewById(R.id.albumTextView)).setText(getItem(position).getName());
        // Set in both states, because the recycled row may still show the previous item's marker.
        view.findViewById(R.id.isCached).setVisibility(getItem(position).getIsDownloaded() ? View.VISIBLE : View.GONE);

        // Negative ids mean no album/artist: fall back to the artist image, then to the placeholder
        if (getItem(position).getAlbumId() < 0){
            if (getItem(position).getArtistId() < 0) {
                ((ImageView) view.findViewById(R.id.cover)).setImageResource(R.drawable.ic_empty_state);
            } else {
                // Reached only when the album id is negative and the artist id is zero or more, so
                // the artist image stands in for a missing album cover.
                ArtistDb artistDb = getItem(position).getArtistDb();
                imageLoader.displayImage(artistDb.getImageUrl(), (ImageView) view.findViewById(R.id.cover), options);
            }
        }
        else {
            // The album is read by id on every bind; an id such as 5 with no matching row returns
            // null and falls to the placeholder below, just as a negative id would.
            AlbumDb albumDb = albumDatabaseHelper.getAlbumById(getItem(position).getAlbumId());
            if (albumDb == null) {
                ((ImageView) view.findViewById(R.id.cover)).setImageResource(R.drawable.ic_empty_state);
            } else {
                imageLoader.displayImage(albumDb.getImageUrl(), (ImageView) view.findViewById(R.id.cover), options);
            }
        }

        return view;
    }

    /**
     * The callback receives the tapped options view along with the track.
     */
    public interface OnDotsClickListener {
        void onClick(TrackDb trackDb, View view);
    }
}
