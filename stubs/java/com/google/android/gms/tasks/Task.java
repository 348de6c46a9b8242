// Stand-in for com.google.android.gms.tasks.Task (Play services tasks are not available): the
// outcome of an asynchronous operation, made and completed through a TaskCompletionSource.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    /**
     * True once the task has completed with a result rather than an exception.
     */
    public abstract boolean isSuccessful();

    /**
     * The exception the task failed with, or null.
     */
    public abstract Exception getException();

    /**
     * Calls the listener on the main thread once the task is complete (at once if it already is),
     * unless the activity is finishing or destroyed by then.
     */
    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
