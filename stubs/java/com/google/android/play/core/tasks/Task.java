/*
 * Stand-in for Play Core's Task (see AppUpdateManager): an already finished result whose
 * listeners are posted to the main thread.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Complete from creation, unlike Play Core tasks that finish later; matching listeners are posted
 * to the main thread.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            mainThread.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            mainThread.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
