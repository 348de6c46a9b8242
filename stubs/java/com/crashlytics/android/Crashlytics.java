// Stand-in for com.crashlytics.android.Crashlytics (the crash reporting service is not available):
// crashes and logged exceptions are kept in memory and written to Logcat, nothing is sent.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static final List<Throwable> loggedExceptions =
            Collections.synchronizedList(new ArrayList<Throwable>());

    /**
     * Records uncaught exceptions of every thread, then hands them to the handler that was set
     * before, so the process still ends as it would without crash reporting.
     */
    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                logException(throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
        Log.e(TAG, "Recorded exception", throwable);
    }

    /**
     * The exceptions recorded in this process so far, oldest first (for tests).
     */
    public static List<Throwable> getLoggedExceptions() {
        synchronized (loggedExceptions) {
            return new ArrayList<>(loggedExceptions);
        }
    }
}
