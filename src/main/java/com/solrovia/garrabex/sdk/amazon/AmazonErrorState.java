package com.solrovia.garrabex.sdk.amazon;

/**
 * The playback error waiting to be shown, if any. One error is shown at a time; reset lets the
 * next one through.
 */
public class AmazonErrorState {

    private Error pendingError;

    private AmazonErrorState() {
    }

    private static abstract class InstanceHolder {
        private static final AmazonErrorState INSTANCE = new AmazonErrorState();
    }

    public static AmazonErrorState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * False when another error is already waiting to be shown.
     */
    synchronized boolean setPending(Error error) {
        if (pendingError != null) {
            return false;
        }
        pendingError = error;
        return true;
    }

    public synchronized Error getPendingError() {
        return pendingError;
    }

    public synchronized void reset() {
        pendingError = null;
    }
}
