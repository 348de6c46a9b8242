/*
 * TrackDb that works without a DAO session: its album is a local AlbumDbFake holding the given
 * icon URL, and its artist is always null. setArtistDb, refresh, update and delete do nothing.
 */
package ru.zalvolio.okmusic.models;

import ru.zalvolio.okmusic.greendao.AlbumDb;
import ru.zalvolio.okmusic.greendao.ArtistDb;
import ru.zalvolio.okmusic.greendao.TrackDb;

public class TrackDbFake extends TrackDb {

    private AlbumDb albumDb = new AlbumDbFake();

    public TrackDbFake(Long id, String name, String artistName, Long artistId, Long albumId, int duration,
            boolean isDownloaded, int userListId, String iconUrl) {
        super(id, name, artistName, artistId, albumId, duration, isDownloaded, userListId);
        // Field initializers run after super returns, so albumDb already exists here.
        albumDb.setImageUrl(iconUrl);
    }

    @Override
    public AlbumDb getAlbumDb() {
        return albumDb;
    }

    @Override
    public void setArtistDb(ArtistDb artistDb) {

    }

    @Override
    public ArtistDb getArtistDb() {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void update() {

    }

    @Override
    public void delete() {

    }

}
