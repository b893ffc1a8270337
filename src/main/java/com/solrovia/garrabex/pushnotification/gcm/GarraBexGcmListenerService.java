/*
 * Receives Firebase Cloud Messaging messages and token changes. Message data is copied into a
 * Bundle for PushMessageRouter, and a new token is saved to encrypted prefs before a registration
 * job is queued.
 */
package com.solrovia.garrabex.pushnotification.gcm;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.widget.job.JobHelper;

import java.util.Map;

import pushnotification.PushMessageRouter;

public class GarraBexGcmListenerService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Bundle extras = new Bundle();
        // Each data entry becomes a string extra with the same key; an empty data map yields an
        // empty Bundle.
        for (Map.Entry<String, String> entry : message.getData().entrySet())
        {
            extras.putString(entry.getKey(), entry.getValue());
        }
        PushMessageRouter.route(this, extras);
    }

    /**
     * Called when the Firebase Cloud Messaging server creates a new registration token for the app.
     * @param token the new token.
     */
    @Override
    public void onNewToken(String token)
    {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(this);
        // Stored under the key GarraBexRegistrationIntentService reads first, so the queued job
        // registers this token without asking Firebase again.
        prefs.putString("FCMPushNotificationDeviceToken", token);
        JobHelper.getInstance(this).enqueueJob(GarraBexRegistrationIntentService.class, 12);
    }
}
