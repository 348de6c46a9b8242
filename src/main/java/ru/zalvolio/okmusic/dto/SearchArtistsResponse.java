/*
 * Reply to an artist search. It carries the list of artists for one page, the Chunk that places
 * that page within the full result set, and the relevance counts. Each is exposed through a plain
 * getter and setter pair so a mapper can fill it.
 */
package ru.zalvolio.okmusic.dto;

import java.util.List;

public class SearchArtistsResponse extends Response {

    private List<ArtistInfo> artists;

    private Chunk chunk;

    private RelevantCounts relevantCounts;

    public List<ArtistInfo> getArtists() {
        return artists;
    }

    public void setArtists(List<ArtistInfo> artists) {
        this.artists = artists;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public RelevantCounts getRelevantCounts() {
        return relevantCounts;
    }

    public void setRelevantCounts(RelevantCounts relevantCounts) {
        this.relevantCounts = relevantCounts;
    }
}
