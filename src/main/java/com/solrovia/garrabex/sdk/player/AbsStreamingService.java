/*
 * Base Android service that keeps the player's notification in the foreground. A start command, or
 * a local broadcast carrying the subclass's update action, builds a notification from the
 * GarraBexPlayer singleton and promotes the service with it. onCreate registers that receiver;
 * onDestroy clears the player facade, unregisters the receiver and drops the notification.
 * Subclasses supply the update action and may override shouldStopService to end the service right
 * after an update. Binding is refused, so the service runs only when started.
 */
package com.solrovia.garrabex.sdk.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.sdk.controller.GarraBexErrorCallback;

public abstract class AbsStreamingService extends Service {

    /** LocalBroadCastManager instance */
    protected LocalBroadcastManager broadcastManager;
    /**
     * Read once when the service object is built and may be null, so every log call below checks
     * it first.
     */
    private final GarraBexErrorCallback callback = GarraBexPlayer.getInstance().getErrorCallback();

    /** flag to keep track of foreground state */
    private boolean foregroundStarted;

    /** BroadcastReceiver instance handle for notification action */
    private BroadcastReceiver notificationReceiver;

    /** @return True if this Service should be stopped */
    protected boolean shouldStopService(GarraBexPlayer playbackManager) {
        // The default never asks to stop. Subclasses override it to drop the notification and stop
        // the service after each update.
        return false;
    }

    /** @return Foreground state of the notification */
    protected final boolean isForegroundStarted() {
        return foregroundStarted;
    }

    /** @return String representing the Action String of the Update receiver. */
    protected abstract String getUpdateAction();

    /** Shows the player notification and moves the service to the foreground */
    protected void showNotification() {
        if (null != callback) {
            callback.onMessage("AbsStreamingService.showNotification");
        }
        final GarraBexPlayer playbackManager = GarraBexPlayer.getInstance();
        Notification notification = playbackManager.createNotification();
        // With no notification there is nothing to show, so the method returns before promotion
        // and before the stop hook runs.
        if (null == notification) {
            return;
        }
        if (null != callback) {
            callback.onMessage("AbsStreamingService.showNotification Notification [" + notification + "]");
        }
        // The same id is used on every call, so a repeated call replaces the existing foreground
        // notification instead of adding another.
        int notificationId = 109901;
        try {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Promotion happens only on API 24 and later with notifications enabled, because
            // areNotificationsEnabled does not exist earlier. Otherwise the service stays in the
            // background and foregroundStarted keeps its old value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationManager.areNotificationsEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From API 29 the three-argument overload also declares the media-playback
                    // service type.
                    startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(notificationId, notification);
                }
                foregroundStarted = true;
            }
        } catch (final RuntimeException e) {
            // A failure during promotion logs the process memory figures and is then rethrown, so
            // the caller still sees the original exception.
            if (null != callback) {
                final Runtime runtime = Runtime.getRuntime();
                callback.onMessage("Memory : Max [" + runtime.maxMemory() + "] Free [" + runtime.freeMemory() + "] Total [" + runtime.totalMemory() + "]");
            }
            throw e;
        }

        // A true result removes the notification and stops the service.
        if (shouldStopService(playbackManager)) {
            stopForeground(true);
            stopSelf();
        }
    }

    private void registerUpdateNotificationBroadcastReceiver() {
        final IntentFilter filter = new IntentFilter(getUpdateAction());
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                showNotification();
            }
        };

        if (null != callback) {
            callback.onMessage("AbsStreamingService registerUpdateNotificationBroadcastReceiver");
        }
        // Registered with the app-local broadcast manager, so only broadcasts sent inside this app
        // through LocalBroadcastManager reach it.
        broadcastManager.registerReceiver(notificationReceiver, filter);
    }

    private void unregisterUpdateNotificationBroadcastReceiver() {
        if (null != notificationReceiver) {
            if (null != callback) {
                callback.onMessage("AbsStreamingService unregisterUpdateNotificationBroadcastReceiver");
            }
            broadcastManager.unregisterReceiver(notificationReceiver);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Throwing here means bindService can never attach to this service.
        throw new UnsupportedOperationException("Bind not supported");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receiver is registered below, since registration uses it.
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        notificationReceiver = null;

        // register broadcast receivers only on onCreate()
        registerUpdateNotificationBroadcastReceiver();

        if (null != callback) {
            callback.onMessage("AbsStreamingService.onCreate");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the player facade before the receiver and notification are torn down.
        PlayerFacade.getInstance().clearAll();
        // unregister broadcast receivers only on onDestroy()
        unregisterUpdateNotificationBroadcastReceiver();

        // Service is being killed, stop the notification as well
        stopForeground(true);
        if (null != callback) {
            callback.onMessage("AbsStreamingService.onDestroy");
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != callback) {
            callback.onMessage("AbsStreamingService.onStartCommand");
        }
        showNotification();
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

}
