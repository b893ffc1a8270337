package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnCompleteListener (no registry serves it).
 */
public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
