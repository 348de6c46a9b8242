/*
 * Holds one album's details as read from an API answer, and copies them into the AlbumDb entity
 * the app stores.
 */
package ru.zalvolio.okmusic.dto;

import ru.zalvolio.okmusic.greendao.AlbumDb;

/**
 * Album details. image is the cover URL, whose last character is the size digit.
 */
public class AlbumInfo {

    private long id;

    private String name;

    /**
     * Kept as the full URL, and copied unchanged into AlbumDb's image URL.
     */
    private String image;

    private long artistId;

    private String artistName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    /**
     * artistName is not copied. The stored album keeps only the artist's id, so the name must come
     * from elsewhere.
     */
    public AlbumDb convertToAlbum() {
        AlbumDb album = new AlbumDb();
        album.setId(id);
        album.setName(name);
        album.setImageUrl(image);
        album.setArtistId(artistId);
        return album;
    }
}
