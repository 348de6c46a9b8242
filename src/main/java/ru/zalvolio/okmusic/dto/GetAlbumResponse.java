/*
 * Answer of getAlbum: the album's details next to the error field that Response holds.
 */
package ru.zalvolio.okmusic.dto;

public class GetAlbumResponse extends Response {

    private AlbumInfo album;

    public AlbumInfo getAlbum() {
        return album;
    }

    public void setAlbum(AlbumInfo album) {
        this.album = album;
    }
}
