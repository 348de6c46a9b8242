/*
 * TrackQueue calls it with the kind of change while holding the queue's lock.
 */
package ru.zalvolio.okmusic.queue;

public interface QueueChangedCallback {

    void onQueueChanged(QueueAction action);

}
