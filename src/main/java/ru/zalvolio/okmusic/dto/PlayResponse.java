package ru.zalvolio.okmusic.dto;

/**
 * play is the URL the track's audio is fetched from. It carries the track id as its "fid" query
 * parameter, which the cache names its files by.
 */
public class PlayResponse extends Response {

    private String play;

    public String getPlay() {
        return play;
    }

    public void setPlay(String play) {
        this.play = play;
    }
}
