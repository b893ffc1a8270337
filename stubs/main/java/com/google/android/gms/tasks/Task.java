package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task (no registry serves it): a result that completes once,
 * successfully or with an exception, and tells its listeners.
 */
public class Task<T> {

    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) {
            listener.onComplete(this);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /** Completes the task; used by the stand-ins that issue tasks. */
    public void complete(T value, Exception error) {
        List<OnCompleteListener<T>> toCall;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = error;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : toCall) {
            listener.onComplete(this);
        }
    }
}
