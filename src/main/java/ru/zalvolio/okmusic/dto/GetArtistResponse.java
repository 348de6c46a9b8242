/*
 * Answer of getArtist: the artist's details next to the error field that Response holds.
 */
package ru.zalvolio.okmusic.dto;

public class GetArtistResponse extends Response {

    private ArtistInfo artist;

    public ArtistInfo getArtist() {
        return artist;
    }

    public void setArtist(ArtistInfo artist) {
        this.artist = artist;
    }
}
