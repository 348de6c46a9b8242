/*
 * Holds one artist's details as read from an API answer, and copies the id, name and picture URL
 * into an ArtistDb entity.
 */
package ru.zalvolio.okmusic.dto;

import ru.zalvolio.okmusic.greendao.ArtistDb;

/**
 * Artist details. image is the picture URL, whose last character is the size digit.
 */
public class ArtistInfo {

    private long id;

    private String name;

    private String image;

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

    /**
     * Each call builds a new entity, and the picture URL is copied unchanged.
     */
    public ArtistDb convertToArtistDb() {
        ArtistDb artist = new ArtistDb();
        artist.setId(id);
        artist.setName(name);
        artist.setImageUrl(image);
        return artist;
    }
}
