/*
 * Immutable pair of the track to download and an id, which cancelAll returns for the running task.
 */
package ru.zalvolio.okmusic.services.download;

import ru.zalvolio.okmusic.greendao.TrackDb;

public class DownloadTask {
    public final TrackDb track;
    public final int id;

    public DownloadTask(TrackDb track, int id) {
        this.track = track;
        this.id = id;
    }

}
