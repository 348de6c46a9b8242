// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Play services tasks are not
// available): the producer side of a Task.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final TaskImpl task = new TaskImpl();

    public Task<TResult> getTask() {
        return task;
    }

    public void setException(Exception exception) {
        task.complete(exception);
    }

    private final class TaskImpl extends Task<TResult> {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private Exception exception;

        synchronized void complete(Exception exception) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.exception = exception;
            for (Runnable notification : pending) {
                mainHandler.post(notification);
            }
            pending.clear();
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public synchronized Task<TResult> addOnCompleteListener(
                final Activity activity, final OnCompleteListener<TResult> listener) {
            final Runnable notification = new Runnable() {
                @Override
                public void run() {
                    // Skips the call only if the activity is finishing or destroyed when it runs;
                    // Play services drops such a listener once the activity stops, so a stopped
                    // activity is still called here.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        listener.onComplete(TaskImpl.this);
                    }
                }
            };
            if (complete) {
                mainHandler.post(notification);
            } else {
                pending.add(notification);
            }
            return this;
        }
    }
}
