/*
 * STAND-IN for Google Play services' Task (play-services-tasks, not on Maven Central): a task that
 * is already complete, successfully or not; listeners are called at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
