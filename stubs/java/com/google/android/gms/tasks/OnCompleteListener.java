// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Play services tasks are not
// available): told when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
