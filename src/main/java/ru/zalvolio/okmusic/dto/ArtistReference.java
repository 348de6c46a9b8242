package ru.zalvolio.okmusic.dto;

/**
 * Short mention of an artist inside a track list answer; the details come from getArtist.
 */
public class ArtistReference {

    private long id;

    private String name;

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
}
