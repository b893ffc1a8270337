/*
 * Runs the job that removes this device's SNS endpoint and subscriptions, only when push is now
 * off; a failed attempt is retried after the manager's delay with the same token.
 */
package com.solrovia.garrabex.pushnotification;

import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * An {@link JobIntentService} subclass for unregistering this device from push notifications.
 */

public class PushNotificationUnregisterService extends JobIntentService {
    private PushNotificationManager mManager;

    @Override
    protected void onHandleWork(Intent intent) {
        // Passing true means an unset push preference counts as on, so it never causes
        // unregistration.
        boolean shouldUnregister = PushNotificationManager.isPushEnabled(this, true);

        if (!shouldUnregister) {
            String tokenString = intent.getStringExtra(PushNotificationManager.TOKEN_STRING_EXTRA);

            boolean success = mManager.unregisterEndpoint(tokenString);
            if (!success) {
                mManager.scheduleUnregister(tokenString);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = PushNotificationManager.getInstance(getApplicationContext());
    }
}
