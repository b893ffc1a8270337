package com.solrovia.garrabex.pushnotification.gcm;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.pushnotification.PushNotificationManager;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;

import n9.f_2;
import n9.l_2;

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
        // A missing extra means an ordinary, unforced registration.
        final boolean forceRegistration = intent.getBooleanExtra("force_registration_intent_extra", false);
        try
        {
            EncryptedPrefs prefs = EncryptedPrefs.getInstance(this);
            // An empty stored token starts a fresh token request; any other value is registered
            // directly in the else branch.
            final String existingToken = prefs.getString2("FCMPushNotificationDeviceToken", "");
            if (existingToken.isEmpty())
            {
                final FirebaseMessaging firebaseMessaging = FirebaseMessaging.n();
                l_2 task = firebaseMessaging.q();
                task.c(new f_2() {

                    private void registerToken(PushNotificationManager registrationManager, String token, boolean forceRegistration)
                    {
                        // A failed registration schedules a retry with the same force flag.
                        registered = registrationManager.registerWithPlatform(token, PushNotificationManager.PushPlatform.GCM, forceRegistration);
                        if (!registered)
                        {
                            registrationManager.scheduleRegister(forceRegistration);
                        }
                    }

                    @Override
                    public void a(l_2 task)
                    {
                        // Nothing is stored or registered unless task.p() returns true.
                        if (task.p())
                        {
                            String token = (String) task.l();
                            // The token is saved before registering, so a later run takes the
                            // direct branch even if this registration fails.
                            EncryptedPrefs.getInstance(GarraBexRegistrationIntentService.this.getApplicationContext())
                              .putString("FCMPushNotificationDeviceToken", token);

                            //Register on a background thread.
                            new Thread(() -> registerToken(registrationManager, token, forceRegistration)).start();
                        }
                    }
                });
            }
            else
            {
                registered = registrationManager.registerWithPlatform(existingToken, PushNotificationManager.PushPlatform.GCM, forceRegistration);
                if (!registered)
                {
                    registrationManager.scheduleRegister(forceRegistration);
                }
            }
        }
        catch (SecurityException exception)
        {
            // This path only gathers diagnostics: Google Play services availability and the
            // installed package version are logged with the exception message.
            com.google.android.gms.common.a_2 googleApi = com.google.android.gms.common.a_2.m();
            int checkGmsAvailability = googleApi.g(this);
            // Stays -1 when the Google Play services package is not installed.
            int version = -1;
            try
            {
                PackageInfo packageInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                version = packageInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException ignore){ }
            DebugLogger.logException(new Throwable(exception.getMessage() +
                    " Availability [" + checkGmsAvailability + "] Lib Version [" + com.google.android.gms.common.a_2.d + "] Version [" + version + "]"));
            // No retry is scheduled after a SecurityException.
            registered = false;
        }
    }
}
