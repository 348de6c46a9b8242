package ru.zalvolio.okmusic.dto;

import ru.zalvolio.okmusic.greendao.TrackDb;

/**
 * Track as the server sends it. duration is in seconds. userListId is not sent: the client sets it
 * to the track's position in the user's list before storing the track.
 */
public class Track {

    private long id;

    private String name;

    private String artistName;

    private long artistId;

    private long albumId;

    private int duration;

    private String imageUrl;

    private int userListId;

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

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getUserListId() {
        return userListId;
    }

    public void setUserListId(int userListId) {
        this.userListId = userListId;
    }

    /**
     * A new, not yet downloaded database row for this track.
     */
    public TrackDb convertToTrack() {
        return new TrackDb(id, name, artistName, artistId, albumId, duration, false, userListId);
    }
}
