package com.solrovia.garrabex.sdk.jalsalin;

import android.os.Handler;
import android.os.Looper;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Holds the last JalsaLin playback error and the zone it happened on, and tells the listener
 * (the screen that shows it) on the main thread.
 */
public class ErrorNotifier
{
    public interface ErrorListener
    {
        void onError(JalsaLinErrorCode error, ZoneId zoneId);
    }

    private JalsaLinErrorCode error;
    private ZoneId zoneId;
    private ErrorListener listener;

    private abstract static class InstanceHolder
    {
        private static final ErrorNotifier INSTANCE = new ErrorNotifier();
    }

    public static ErrorNotifier getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void setListener(ErrorListener listener)
    {
        this.listener = listener;
    }

    public synchronized JalsaLinErrorCode getError()
    { return (error); }

    public synchronized ZoneId getZoneId()
    { return (zoneId); }

    public synchronized void clearError()
    {
        error = null;
        zoneId = null;
    }

    public synchronized void notifyError(final JalsaLinErrorCode error, final ZoneId zoneId)
    {
        this.error = error;
        this.zoneId = zoneId;
        final ErrorListener current = listener;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    current.onError(error, zoneId);
                }
            });
        }
    }
}
