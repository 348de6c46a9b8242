/*
 * Plain holder for one ARTIST_DB row, which ArtistDbDao binds and reads and MainGameView shows by
 * name on its tiles.
 */
package ru.zalvolio.okmusic.greendao;

/**
 * Artist row. It has no relations, so it needs no session.
 */
public class ArtistDb {

    private long id;

    private String name;

    private String imageUrl;

    public ArtistDb() {
    }

    public ArtistDb(long id) {
        this.id = id;
    }

    /**
     * Used by ArtistDbDao.readEntity; name and imageUrl may be null.
     */
    public ArtistDb(long id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

}
