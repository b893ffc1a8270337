/*
 * Keeps a long-running job alive as a foreground service. onStartCommand builds an ongoing
 * notification that opens the launcher activity, promotes the service to the foreground with it,
 * then calls the subclass's startProcessing. Subclasses supply only the notification string
 * resource and the work itself.
 */
package com.solrovia.garrabex.renvoro;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

public abstract class AbsRearNotificationService extends Service {

    /**
     * Subclass string shown as the content text and the expanded big text.
     */
    protected abstract int getNotificationTextRes();

    /**
     * Called on every start command, after the service is already in the foreground.
     */
    protected abstract void startProcessing();

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Bind is not supported");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        final Notification notification = buildNotification();
        // The overload taking a foreground service type exists only from Q onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A fixed id means repeated starts replace one notification rather than adding more.
            startForeground(109942, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(109942, notification);
        }
        startProcessing();
        // The system will not restart the service after killing it, so work resumes only on a new
        // start.
        return Service.START_NOT_STICKY;
    }

    /**
     * Build notification for foreground start
     *
     * @return notification
     */
    private Notification buildNotification() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        final Resources resources = getResources();
        final String notificationTitle = resources.getString(getNotificationTextRes());
        final String notificationText = resources.getString(StringResourceIds.notificationText);
        // The "update" channel must already exist on Android 8 and later for this notification to
        // be shown.
        return new NotificationCompat.Builder(this, "update")
                .setOngoing(true)
                .setShowWhen(false)
                .setSmallIcon(ResourceIds.resourceId2131231747)
                .setContentIntent(pendingIntent)
                .setContentText(notificationTitle)
                .setContentTitle(notificationText)
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(notificationTitle)
                ).build();
    }
}
