package com.solrovia.garrabex.sdk.rhapsody;

import android.os.Handler;
import android.os.Looper;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;

/**
 * Error manager for Rhapsody that provides communication of Rhapsody errors to customer app via implemented
 * interface.
 */
public class RhapsodyErrorManager {

    private RhapsodyErrorEnum error;
    private ZoneId session;

    private ErrorListener listener;

    /**
     * Singleton instance holder. Instance will be lazily initialized with this inner class is referenced.
     */
    private static abstract class InstanceHolder {

        /**
         * Created the first time getInstance is called. The JVM initialises this holder class only
         * then, once, and thread-safely.
         */
        private static final RhapsodyErrorManager instance = new RhapsodyErrorManager();
    }

    /**
     * @return The single instance of this manager.
     */
    public static RhapsodyErrorManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * @return The current error associated with the current session.
     */
    public RhapsodyErrorEnum getError() {
        return error;
    }

    /**
     * @return The latest session.
     */
    public ZoneId getSession() {
        return session;
    }

    /**
     * Set the listener so the manager can send error messages for Rhapsody errors.
     *
     * @param listener {@link ErrorListener} for receiving error messages.
     **/
    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Clear the current error.
     */
    public void clearError() {
        // Only the error is cleared; the zone returned by getSession keeps its last value.
        error = null;
    }

    /**
     * Keeps track of errors that occur in Rhapsody. These errors will be forwarded to the {@link ErrorListener} provided
     * via {@link RhapsodyErrorManager#setListener(ErrorListener)}.
     *
     * @param infoErrorEnum The {@link RhapsodyErrorEnum} associated with the error.
     * @param zone          The ZoneId associated with the error.
     **/
    public void setError(RhapsodyErrorEnum infoErrorEnum, final ZoneId zone) {
        // A null error is ignored, which leaves the previous error and zone in place and notifies
        // no one.
        if (infoErrorEnum == null) return;
        error = infoErrorEnum;
        session = zone;
        if (listener != null) {
            final RhapsodyErrorEnum errorEnum = infoErrorEnum;
            // The listener is always called later on the main thread, not on the caller's thread,
            // so the callback can run after setError has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(errorEnum, zone);
                }
            });
        }
    }

    /**
     * Interface for listening to errors that occur in the SDK.
     */
    public interface ErrorListener {

        /**
         * Notifies the listener about a Rhapsody error.
         * @param error The {@link RhapsodyErrorEnum} associated with the error.
         * @param mainZone ZoneId
         */
        void onError(RhapsodyErrorEnum error, ZoneId mainZone);

    }

}
