/*
 * Callback interface with one method taking the current track and its progress model.
 */
package ru.zalvolio.okmusic.services.coordinator;

import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.models.ProgressModel;

public interface TrackProgressChangeListener {
    void onProgressChanged(TrackDb currentTrack, ProgressModel progress);
}
