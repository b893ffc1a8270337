/*
 * Receives Amazon Device Messaging callbacks. Incoming message extras go unchanged to
 * PushMessageRouter. Registration and unregistration ids go to the shared PushNotificationManager,
 * and a retry is scheduled whenever the immediate call returns false. The force flag from the
 * latest non-null start intent is kept in a field and reused by onRegistered.
 */
package com.solrovia.garrabex.pushnotification.adm;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.solrovia.garrabex.pushnotification.PushNotificationManager;

import pushnotification.PushMessageRouter;

/**
 * The {@link GarraBexAmazonMessageHandlerService} class is used to receive Amazon Device Messaging push notifications.
 */
public class GarraBexAmazonMessageHandlerService extends ADMMessageHandlerBase
{
    /**
     * Obtained in onCreate; the registration callbacks dereference it, so they rely on onCreate
     * having run first.
     */
    private PushNotificationManager registrationManager;

    /**
     * Used to indicate whether the registration should be forced.
     */
    private boolean forceRegistration;

    public GarraBexAmazonMessageHandlerService()
    {
        super(GarraBexAmazonMessageHandlerService.class.getName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        registrationManager = PushNotificationManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onMessage(Intent intent)
    {
        Bundle extras = intent.getExtras();
        PushMessageRouter.route(this, extras);
    }

    @Override
    protected void onRegistered(String newRegistrationId)
    {
        // A false result means the endpoint was not registered now, so a later attempt is
        // scheduled with the same force flag.
        boolean registered = registrationManager.registerEndpoint(newRegistrationId, PushNotificationManager.PushPlatform.ADM,
                forceRegistration);
        if (!registered)
        {
            registrationManager.scheduleRegister(forceRegistration);
        }
    }

    @Override
    protected void onRegistrationError(String error)
    {
        // Registration errors are not handled.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            // Read before delegating to super; a null intent leaves the previous value, which
            // starts as false.
            forceRegistration = intent.getBooleanExtra("force_registration_intent_extra", false);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onUnregistered(String registrationId)
    {
        // On failure the same id is kept for a scheduled unregister.
        boolean unregister = registrationManager.unregisterEndpoint(registrationId);
        if(!unregister)
        {
            registrationManager.scheduleUnregister(registrationId);
        }
    }
}
