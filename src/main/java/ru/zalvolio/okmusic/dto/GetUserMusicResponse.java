package ru.zalvolio.okmusic.dto;

import java.util.List;

/**
 * One page of the user's own list, in the user's order. totalTracks counts the whole list; albums
 * and artists name those of the tracks on this page.
 */
public class GetUserMusicResponse extends Response {

    private int totalTracks;

    private List<Track> tracks;

    private List<AlbumReference> albums;

    private List<ArtistReference> artists;

    private Chunk chunk;

    public int getTotalTracks() {
        return totalTracks;
    }

    public void setTotalTracks(int totalTracks) {
        this.totalTracks = totalTracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public List<AlbumReference> getAlbums() {
        return albums;
    }

    public void setAlbums(List<AlbumReference> albums) {
        this.albums = albums;
    }

    public List<ArtistReference> getArtists() {
        return artists;
    }

    public void setArtists(List<ArtistReference> artists) {
        this.artists = artists;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }
}
