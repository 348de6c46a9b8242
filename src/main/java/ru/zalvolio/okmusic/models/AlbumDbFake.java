/*
 * AlbumDb whose refresh, update and delete do nothing and whose artist is always null, so it needs
 * no DAO session.
 */
package ru.zalvolio.okmusic.models;

import ru.zalvolio.okmusic.greendao.AlbumDb;
import ru.zalvolio.okmusic.greendao.ArtistDb;

public class AlbumDbFake extends AlbumDb {

    @Override
    public void refresh() {

    }

    @Override
    public void update() {

    }

    @Override
    public void delete() {

    }

    @Override
    public ArtistDb getArtistDb() {
        return null;
    }

    @Override
    public void setArtistDb(ArtistDb artistDb) {

    }

}
