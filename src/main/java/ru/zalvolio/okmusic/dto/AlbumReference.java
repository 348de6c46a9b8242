package ru.zalvolio.okmusic.dto;

/**
 * Short mention of an album inside a track list answer; the details come from getAlbum.
 */
public class AlbumReference {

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
