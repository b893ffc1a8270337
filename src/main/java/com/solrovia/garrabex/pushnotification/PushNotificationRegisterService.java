package com.solrovia.garrabex.pushnotification;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.pushnotification.adm.GarraBexAmazonMessageHandlerService;
import com.solrovia.garrabex.pushnotification.gcm.GarraBexRegistrationIntentService;
import com.solrovia.garrabex.widget.job.JobHelper;

/**
 * An {@link JobIntentService} subclass for registering this device to receive push notifications.
 */

public class PushNotificationRegisterService extends JobIntentService {
    private PushNotificationManager mManager;

    /**
     * Chooses GCM when the Play services check succeeds. It uses ADM when Play is missing, or only
     * temporarily failing on an ADM-capable device. Otherwise it retries after the manager's
     * delay. The force flag is passed on to whichever path runs.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        boolean pushEnabled = PushNotificationManager.isPushEnabled(this, false);

        // Don't ever support Push if everything is disabled.
        if (!pushEnabled) {
            return;
        }

        boolean retryRegistration = false;
        boolean attemptingGCM = false;
        boolean attemptingADM = false;
        boolean forceRegistration = intent.getBooleanExtra(
                PushNotificationManager.FORCE_REGISTRATION_INTENT_EXTRA, false);

        int googlePlayServicesResult =
                com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        switch (googlePlayServicesResult) {
            case ConnectionResult.SUCCESS:
                // Everything is good. Try GCM.
                attemptingGCM = true;
                break;

            // These results count as temporary, so a delayed retry is planned instead of falling
            // through to ADM.
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_UPDATING:
            case ConnectionResult.SERVICE_INVALID:
                // Google Play isn't working on this device right now. Mark that we should retry later.
                retryRegistration = true;
                break;

            // Any other result is treated as Play services being absent on this device.
            default:
                // Google Play isn't available on this device. Try ADM.
                attemptingADM = true;
                break;
        }

        // If we are on Amazon, try ADM instead of retrying later.
        if (retryRegistration && ApplicationSingleton.isAdmSupported()) {
            attemptingADM = true;
            retryRegistration = false;
        }

        // Check if we should use GCM.
        if (attemptingGCM) {
            Intent launchIntent = new Intent();
            launchIntent.putExtra(PushNotificationManager.FORCE_REGISTRATION_INTENT_EXTRA, forceRegistration);
            // Job id 12. The GCM service receives only the force flag and obtains its own token.
            JobHelper.getInstance(this)
                    .enqueueJobWithIntent(GarraBexRegistrationIntentService.class, 12, launchIntent);
        }

        // Should we use ADM?
        else if (attemptingADM && ApplicationSingleton.isAdmSupported()) {
            // Start a service to handle the ADM broadcasts.
            Intent messageHandlerService = new Intent(this, GarraBexAmazonMessageHandlerService.class);
            // ADM support is checked again here because the default case sets attemptingADM
            // unconditionally. Without ADM support, nothing is registered and no retry is planned.
            messageHandlerService.putExtra(PushNotificationManager.FORCE_REGISTRATION_INTENT_EXTRA, forceRegistration);
            startService(messageHandlerService);

            // Try to register a device.
            ADM amazonMessagingManager = new ADM(this);
            String registrationId = amazonMessagingManager.getRegistrationId();

            new StringBuilder().append("Registration Id [").append(registrationId).append("]");

            // With no ADM id yet, registration is only started; no endpoint is created on this
            // pass.
            if (registrationId == null) {
                amazonMessagingManager.startRegister();
            } else {
                // mManager is assigned in onCreate, which runs before onHandleWork.
                boolean success = mManager.registerEndpoint(registrationId,
                        PushNotificationManager.PushPlatform.ADM, forceRegistration);

                if(!success) {
                    retryRegistration = true;
                }
            }

        }

        // Apparently we failed to register. Reschedule in case this was a temporary issue.
        if (retryRegistration) {
            // Re-enqueues this job with the same force flag after 600000 ms (10 minutes).
            mManager.scheduleRegister(forceRegistration);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = PushNotificationManager.getInstance(getApplicationContext());
    }
}
