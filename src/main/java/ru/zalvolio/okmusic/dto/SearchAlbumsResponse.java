/*
 * Reply to an album search. It carries the list of albums for one page, the Chunk that places that
 * page within the full result set, and the relevance counts. Each is exposed through a plain
 * getter and setter pair so a mapper can fill it.
 */
package ru.zalvolio.okmusic.dto;

import java.util.List;

public class SearchAlbumsResponse extends Response {

    private List<AlbumInfo> albums;

    private Chunk chunk;

    private RelevantCounts relevantCounts;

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

    public List<AlbumInfo> getAlbums() {
        return albums;
    }

    public void setAlbums(List<AlbumInfo> albums) {
        this.albums = albums;
    }
}
