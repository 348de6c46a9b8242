/*
 * Keeps the play queue: an ordered TrackDb list plus the entry marked current, and every public
 * instance method holds the object lock. A method that changes the queue adjusts the list, keeps
 * currentTrack on an entry where it can, then tells each registered callback which QueueAction
 * happened, still under the lock. Lookups through indexOf match by TrackDb id, but removeAt and
 * moveToPrev compare currentTrack by reference, so it must be the instance held in the list.
 * serialize and deserialize round-trip the queue through JSON.
 */
package ru.zalvolio.okmusic.queue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import ru.zalvolio.okmusic.greendao.DaoMaster;
import ru.zalvolio.okmusic.greendao.DaoSession;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.util.JsonHelper;
import ru.zalvolio.okmusic.util.db_helpers.BaseDatabaseHelper;

public class TrackQueue {

    /**
     * Listeners live only in memory, so a queue read back from JSON gets the empty list from this
     * initializer.
     */
    private transient List<QueueChangedCallback> callbacks = new ArrayList<>();

    /**
     * Written as its own JSON object, so after reading it is a separate instance from the equal
     * entry in tracks until deserialize points it back.
     */
    @JsonProperty
    private TrackDb currentTrack;

    @JsonProperty
    private LinkedList<TrackDb> tracks = new LinkedList<>();

    public synchronized int size() {
        return tracks.size();
    }

    /**
     * Makes the first track current once an add leaves exactly one entry: addLast(A) on an empty
     * queue sets currentTrack to A, while adds to a longer queue leave it alone.
     */
    private void checkIfHaveOneElement() {
        if (size() == 1) {
            currentTrack = getFirst();
        }
    }

    public synchronized void addFirst(TrackDb track) {
        tracks.addFirst(track);
        checkIfHaveOneElement();
        for (QueueChangedCallback callback : callbacks) {
            callback.onQueueChanged(QueueAction.ADD_FIRST);
        }
    }

    public synchronized void addLast(TrackDb track) {
        tracks.addLast(track);
        checkIfHaveOneElement();
        for (QueueChangedCallback callback : callbacks) {
            callback.onQueueChanged(QueueAction.ADD_LAST);
        }
    }

    public synchronized void addAt(int position, TrackDb track) {
        tracks.add(position, track);
        checkIfHaveOneElement();
        for (QueueChangedCallback callback : callbacks) {
            callback.onQueueChanged(QueueAction.ADD_AT);
        }
    }

    /**
     * The insert index counts in the list after the removal, so [A,B,C,D] with move(0,2) gives
     * [B,C,D] and then [B,C,A,D]. currentTrack keeps its reference, so its position follows the
     * track.
     */
    public synchronized void move(int from, int to) {
        TrackDb track = tracks.get(from);
        tracks.remove(from);
        tracks.add(to, track);
        for (QueueChangedCallback callback : callbacks) {
            callback.onQueueChanged(QueueAction.MOVE);
        }
    }

    public synchronized void clear() {
        tracks.clear();
        currentTrack = null;
        for (QueueChangedCallback callback : callbacks) {
            callback.onQueueChanged(QueueAction.REFRESH_ALL);
        }
    }

    public synchronized TrackDb getFirst() {
        return tracks.isEmpty() ? null : tracks.getFirst();
    }

    public synchronized TrackDb[] getAll() {
        return tracks.toArray(new TrackDb[tracks.size()]);
    }

    /**
     * Before removal, current moves to the next track, or to the previous one if it was last. For
     * example, [A,B,C] with C current and removeAt(2) makes B current, and a lone track leaves
     * null.
     */
    public synchronized void removeAt(int position) {
        if (tracks.get(position) == currentTrack) {
            if (size() == 1) {
                currentTrack = null;
            } else {
                if (tracks.getLast() == currentTrack) {
                    currentTrack = tracks.get(tracks.indexOf(currentTrack) - 1);
                } else {
                    currentTrack = tracks.get(tracks.indexOf(currentTrack) + 1);
                }
            }
        }
        tracks.remove(position);
        for (QueueChangedCallback callback : callbacks) {
            callback.onQueueChanged(QueueAction.REMOVE);
        }
    }

    /** Advances to the next track; returns null when already at the end. */
    public synchronized TrackDb moveToNext() {
        TrackDb result = null;
        // equals compares ids. With no current track, or one not in the list, indexOf gives -1 and
        // the step lands on index 0, so [A,B] with null current moves to A.
        if (!tracks.isEmpty() && !tracks.getLast().equals(currentTrack)) {
            currentTrack = tracks.get(tracks.indexOf(currentTrack) + 1);
            for (QueueChangedCallback callback : callbacks) {
                callback.onQueueChanged(QueueAction.MOVE_TO_NEXT);
            }
            result = currentTrack;
        }
        return result;
    }

    /** Steps back to the previous track; returns null when already at the start. */
    public synchronized TrackDb moveToPrev() {
        TrackDb result = null;
        if (!tracks.isEmpty() && tracks.getFirst() != currentTrack) {
            currentTrack = tracks.get(tracks.indexOf(currentTrack) - 1);
            for (QueueChangedCallback callback : callbacks) {
                callback.onQueueChanged(QueueAction.MOVE_TO_PREV);
            }
            result = currentTrack;
        }
        return result;
    }

    public synchronized void addAll(Collection<TrackDb> tracks) {
        // Only a null currentTrack is filled, using the first element in the collection's
        // iteration order. One REFRESH_ALL follows rather than one event per track.
        if (currentTrack == null && tracks != null && !tracks.isEmpty()) {
            currentTrack = tracks.iterator().next();
        }
        this.tracks.addAll(tracks);
        for (QueueChangedCallback callback : callbacks) {
            callback.onQueueChanged(QueueAction.REFRESH_ALL);
        }
    }

    @JsonIgnore
    public synchronized boolean setCurrentTrack(int position) {
        boolean result = position < size() && getCurrentPosition() != position;
        if (result) {
            currentTrack = tracks.get(position);
            for (QueueChangedCallback callback : callbacks) {
                callback.onQueueChanged(QueueAction.CHANGE_CURRENT_TRACK);
            }
        }
        return result;
    }

    @JsonIgnore
    public synchronized boolean setCurrentTrackId(long id) {
        boolean result = false;
        if (getCurrentTrack() == null || getCurrentTrack().getId() != id) {
            for (TrackDb track : tracks) {
                if (track.getId() == id) {
                    currentTrack = track;
                    for (QueueChangedCallback callback : callbacks) {
                        callback.onQueueChanged(QueueAction.CHANGE_CURRENT_TRACK);
                    }
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public synchronized TrackDb getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Also gives -1 when currentTrack is null or has no id match in the list, since indexOf uses
     * TrackDb.equals.
     */
    public synchronized int getCurrentPosition() {
        return tracks.isEmpty() ? -1 : tracks.indexOf(currentTrack);
    }

    /**
     * Null is dropped. The same callback added twice is notified twice, and each removeCallback
     * call removes one occurrence.
     */
    public synchronized void addCallback(QueueChangedCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(QueueChangedCallback callback) {
        callbacks.remove(callback);
    }

    public synchronized String serialize() throws JsonProcessingException {
        return JsonHelper.getInstance().serialize(this);
    }

    public static TrackQueue deserialize(String json, Context context) throws IOException {
        TrackQueue trackQueue = JsonHelper.getInstance().deserializeObject(json, TrackQueue.class);
        // Each call opens the app database and builds a new session, and the tracks' lazy artist
        // and album lookups go through it.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, BaseDatabaseHelper.DATABASE_NAME, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession session = daoMaster.newSession();
        // Reattach deserialized entities so their relations can be resolved
        for (TrackDb track : trackQueue.tracks) {
            track.__setDaoSession(session);
        }
        // currentTrack is read as its own JSON value: it is pointed back at its list entry, since
        // removeAt and moveToPrev compare by reference, else attached separately.
        int index = trackQueue.tracks.indexOf(trackQueue.currentTrack);
        if (index >= 0) {
            trackQueue.currentTrack = trackQueue.tracks.get(index);
        } else if (trackQueue.currentTrack != null) {
            trackQueue.currentTrack.__setDaoSession(session);
        }
        return trackQueue;
    }

}
