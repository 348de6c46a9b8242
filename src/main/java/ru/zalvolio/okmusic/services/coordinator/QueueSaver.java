/*
 * Saves a track queue's serialized form to shared preferences on one background thread, debounced:
 * each save call bumps a counter and schedules a write one second later, and only the run whose
 * number is still the latest writes, so a burst of calls writes once with the queue as it stands
 * then. A queue whose current track is a TrackDbFake is not saved, and serialization failures are
 * only logged.
 */
package ru.zalvolio.okmusic.services.coordinator;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.models.TrackDbFake;
import ru.zalvolio.okmusic.queue.TrackQueue;
import ru.zalvolio.okmusic.util.Logger;
import ru.zalvolio.okmusic.util.PreferenceUtil;

public class QueueSaver {
    private final AtomicInteger lastId = new AtomicInteger(0);
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public void save(final Context context, final TrackQueue queue) {
        final int id = lastId.incrementAndGet();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // Calls numbered 1, 2 and 3 within one second: runs 1 and 2 find lastId at 3 and
                // do nothing, and run 3 saves.
                if (id == lastId.get()) {
                    doSaveQueue(context, queue);
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    private void doSaveQueue(Context context, TrackQueue queue) {
        try {
            if (queue.getCurrentTrack() == null || !(queue.getCurrentTrack() instanceof TrackDbFake)) {
                String data = queue.serialize();
                SharedPreferences.Editor edit = PreferenceUtil.getSharedPreferences(context).edit();
                edit.putString(AppConstants.QUEUE_PREFS_KEY, data);
                edit.commit();
                Logger.d("Queue saved");
            }
        } catch (JsonProcessingException e) {
            Logger.e("Could not serialize queue: " + e);
        }
    }
}
