/*
 * Tests TrackQueue on the plain JVM. queue() fills a fresh queue with the fixed tracks a, b and c
 * (ids 1 to 3) and records every QueueAction it reports in events. Each test can then check the
 * resulting order, the current slot and which events fired. The last test checks that tracks with
 * equal ids count as one in hashed sets.
 */
package ru.zalvolio.okmusic.playback;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.queue.QueueAction;
import ru.zalvolio.okmusic.queue.TrackQueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The queue's rules: moves, removal of the current track, the ends, the current slot, tracks as keys. */
public class TrackQueueTest {

    private final TrackDb a = new TrackDb(1);
    private final TrackDb b = new TrackDb(2);
    private final TrackDb c = new TrackDb(3);
    private final List<QueueAction> events = new ArrayList<>();

    private TrackQueue queue(TrackDb... tracks) {
        TrackQueue queue = new TrackQueue();
        queue.addAll(Arrays.asList(tracks));
        // The callback is registered after addAll, so filling the queue records nothing and events
        // holds only what the test itself triggers.
        queue.addCallback(events::add);
        return queue;
    }

    @Test
    public void moveAppliesTheTargetToTheShortenedListAndCurrentFollows() {
        TrackQueue queue = queue(a, b, c);
        // Moving 0 to 2 takes a out, leaving [b, c], then inserts it at 2 of that shorter list,
        // giving [b, c, a]; a was current and stays current, now at 2.
        queue.move(0, 2);
        assertArrayEquals(new TrackDb[] {b, c, a}, queue.getAll());
        assertSame(a, queue.getCurrentTrack());
        assertEquals(2, queue.getCurrentPosition());
        // Taking a from 2 leaves [b, c] and inserting at 1 gives [b, a, c], so the current slot
        // follows a to 1.
        queue.move(2, 1);
        assertArrayEquals(new TrackDb[] {b, a, c}, queue.getAll());
        assertEquals(1, queue.getCurrentPosition());
        assertEquals(Arrays.asList(QueueAction.MOVE, QueueAction.MOVE), events);
    }

    @Test
    public void removingTheCurrentTrackPicksTheNextElseThePrevious() {
        TrackQueue queue = queue(a, b, c);
        queue.setCurrentTrack(1);
        // Removing the current b shifts c into slot 1, and c becomes current; removing c then
        // leaves no next track, so the previous track a takes over.
        queue.removeAt(1);
        assertSame(c, queue.getCurrentTrack());
        queue.removeAt(1);
        assertSame(a, queue.getCurrentTrack());
        queue.addLast(b);
        // Removing b, which is not current, leaves a current; removing a then empties the queue,
        // giving null and position -1.
        queue.removeAt(1);
        assertSame(a, queue.getCurrentTrack());
        queue.removeAt(0);
        assertNull(queue.getCurrentTrack());
        assertEquals(-1, queue.getCurrentPosition());
        // The next track added to an empty queue becomes current.
        queue.addLast(c);
        assertSame(c, queue.getCurrentTrack());
    }

    @Test
    public void theEndsStopTheQueueWithoutEvents() {
        TrackQueue queue = queue(a, b);
        // The first track is current after the fill, so going back from it yields null.
        assertNull(queue.moveToPrev());
        assertSame(b, queue.moveToNext());
        assertNull(queue.moveToNext());
        assertSame(b, queue.getCurrentTrack());
        assertSame(a, queue.moveToPrev());
        assertEquals(Arrays.asList(QueueAction.MOVE_TO_NEXT, QueueAction.MOVE_TO_PREV), events);

        // Past the end or the current position: no change, no event.
        assertFalse(queue.setCurrentTrack(2));
        assertFalse(queue.setCurrentTrack(0));
        assertFalse(queue.setCurrentTrackId(99));
        assertEquals(2, events.size());
        assertNull(queue(new TrackDb[0]).moveToNext());
    }

    @Test
    public void tracksWithOneIdAreOneTrackInHashedSets() {
        // new TrackDb(2) is equal to b and the second a collapses, so the three-element list makes
        // the same two-element set; this needs equals and hashCode based on the id.
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(new TrackDb(2), new TrackDb(1), a)));
    }
}
