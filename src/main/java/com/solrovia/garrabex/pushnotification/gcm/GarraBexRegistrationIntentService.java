/*
 * Registers the device's Firebase Cloud Messaging token with PushNotificationManager as a
 * background job. A token cached in encrypted prefs is registered directly on the job's thread.
 * Without one, the token is requested from Firebase, saved, and registered on a new thread once
 * the request completes, so that path finishes after onHandleWork returns. Every failure to
 * register leads to scheduleRegister with the intent's force flag, while a SecurityException is
 * only logged together with Google Play services availability and version details.
 */
package com.solrovia.garrabex.pushnotification.gcm;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.pushnotification.PushNotificationManager;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * The {@link GarraBexRegistrationIntentService} class is responsible for performing the registration on the Firebase Cloud Messaging push channel.
 */
public class GarraBexRegistrationIntentService extends JobIntentService
{
    /**
     * Indicates whether or not the token was registered.
     */
    boolean registered;

    @Override
    protected void onHandleWork(Intent intent)
    {
        final PushNotificationManager registrationManager = PushNotificationManager.getInstance(getApplicationContext());
        // Defaults to false when the extra is absent; it is final so the listener below can use
        // it.
        final boolean forceRegistration = intent.getBooleanExtra("force_registration_intent_extra", false);
        try
        {
            EncryptedPrefs prefs = EncryptedPrefs.getInstance(this);
            // An empty string, the default, means no token has been saved yet by onNewToken or an
            // earlier run.
            final String existingToken = prefs.getString2("FCMPushNotificationDeviceToken", "");
            if (existingToken.isEmpty())
            {
                final FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                // The request is asynchronous: registration happens in the listener, possibly
                // after this job has ended.
                Task task = firebaseMessaging.getToken();
                task.addOnCompleteListener(new OnCompleteListener() {

                    private void registerToken(PushNotificationManager registrationManager, String token, boolean forceRegistration)
                    {
                        // Writes the outer service's registered field from the thread started in
                        // onComplete.
                        registered = registrationManager.registerEndpoint(token, PushNotificationManager.PushPlatform.GCM, forceRegistration);
                        if (!registered)
                        {
                            registrationManager.scheduleRegister(forceRegistration);
                        }
                    }

                    @Override
                    public void onComplete(Task task)
                    {
                        // Nothing is stored or registered unless task.isSuccessful() returns true.
                        if (task.isSuccessful())
                        {
                            String token = (String) task.getResult();
                            // Saving the token means later runs take the cached-token branch and
                            // skip the Firebase request.
                            EncryptedPrefs.getInstance(GarraBexRegistrationIntentService.this.getApplicationContext())
                              .putString("FCMPushNotificationDeviceToken", token);

                            //Register on a background thread.
                            new Thread(() -> registerToken(registrationManager, token, forceRegistration)).start();
                        }
                        else
                        {
                            if (task.getException() != null)
                            {
                                DebugLogger.logException(task.getException());
                            }
                            // When the token request fails, the exception, if any, is logged and a
                            // retry is scheduled.
                            registrationManager.scheduleRegister(forceRegistration);
                        }
                    }
                });
            }
            else
            {
                // Runs synchronously on the job's worker thread, unlike the asynchronous path
                // above.
                registered = registrationManager.registerEndpoint(existingToken, PushNotificationManager.PushPlatform.GCM, forceRegistration);
                if (!registered)
                {
                    registrationManager.scheduleRegister(forceRegistration);
                }
            }
        }
        catch (SecurityException exception)
        {
            // A SecurityException thrown within the try block is not retried. The Play services
            // availability code, the version the client library was built against and the
            // installed version are added to the logged message.
            com.google.android.gms.common.GoogleApiAvailability googleApi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
            int checkGmsAvailability = googleApi.isGooglePlayServicesAvailable(this);
            // Stays -1 when the Play services package is not installed.
            int version = -1;
            try
            {
                PackageInfo packageInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                version = packageInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException ignore){ }
            DebugLogger.logException(new Throwable(exception.getMessage() +
                    " Availability [" + checkGmsAvailability + "] Lib Version [" + com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + "] Version [" + version + "]"));
            registered = false;
        }
    }
}
