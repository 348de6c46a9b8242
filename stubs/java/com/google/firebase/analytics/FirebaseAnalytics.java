// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (the analytics service is not
// available): events are kept in memory for the process and written to Logcat, nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private static final List<LoggedEvent> loggedEvents =
            Collections.synchronizedList(new ArrayList<LoggedEvent>());

    /**
     * Parameter names of events.
     */
    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }

    /**
     * One event as given to {@link #logEvent}.
     */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        final Bundle copy = params == null ? new Bundle() : new Bundle(params);
        loggedEvents.add(new LoggedEvent(name, copy));
        Log.i(TAG, "Event " + name + " " + copy);
    }

    /**
     * The events logged in this process so far, oldest first (for tests).
     */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }
}
