package com.solrovia.garrabex.sdk.update;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * The foreground service class to display the notifications during the update process.
 */
public class UpdateNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }

    /**
     * Moves the service to the foreground with the notification built by GarraBexUpdateSingleton.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // From Android 10 the service type is passed, and it must match a foreground service type
        // declared for this service in the manifest.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The same id is used in both branches, so one notification slot serves all versions.
            startForeground(109902,
                    GarraBexUpdateSingleton.getInstance().buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);

        } else {
            startForeground(109902,
                    GarraBexUpdateSingleton.getInstance().buildNotification());
        }
        // Keeps the base Service restart behavior.
        return super.onStartCommand(intent, flags, startId);
    }

}
