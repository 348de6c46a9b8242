/*
 * Reply to a track search that SearchFragment pages through. It holds the tracks of one page
 * together with referenced artists and albums, a search-enabled flag, relevance counts and the
 * Chunk whose start and isMore drive loading of the next page. Every property has a plain getter
 * and setter so Jackson can populate it.
 */
package ru.zalvolio.okmusic.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * ignoreUnknown makes Jackson skip reply properties with no matching field instead of failing the
 * whole parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchTracksResponse extends Response {

    private List<ArtistReference> artists;

    /**
     * SearchFragment adds the page size to this chunk's start to request the next page, and it
     * stops paging once isMore is false.
     */
    private Chunk chunk;

    private boolean searchEnabled;

    /**
     * Jackson leaves this null when the reply has no tracks property, which is why SearchFragment
     * checks for null before appending.
     */
    private List<Track> tracks;

    private List<AlbumReference> albums;

    private RelevantCounts relevantCounts;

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

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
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

    public RelevantCounts getRelevantCounts() {
        return relevantCounts;
    }

    public void setRelevantCounts(RelevantCounts relevantCounts) {
        this.relevantCounts = relevantCounts;
    }

}
