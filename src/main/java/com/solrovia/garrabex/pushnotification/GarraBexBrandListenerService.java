package com.solrovia.garrabex.pushnotification;

import android.content.Context;
import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.widget.job.PeriodicJobIntentService;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link PeriodicJobIntentService} subclass for running a background Push Notification job
 * that listens for new brands of Speaker and saves them to be given to Amazon Web Services
 * to create/update our registered subscriptions.
 */
public final class GarraBexBrandListenerService extends PeriodicJobIntentService {

    /**
     * Fixed id for this periodic job. The push jobs in this package enqueue with 12, 14 and 16, so
     * keep this one different from those.
     */
    @Override
    public int getJobId() {
        return 10;
    }

    /**
     * Collects each push-supported brand seen among the current devices, drops brands the manager
     * already lists as pending, and broadcasts the rest. PushNotificationManager then marks them
     * enabled and forces a registration. Nothing is sent when the device list is null or no new
     * brand is found.
     */
    @Override
    protected void onHandlePeriodicWork(Intent intent) {
        List<DeviceGroup> garraBexDeviceList = GarraBexController.getInstance().getDeviceList();

        if (garraBexDeviceList != null) {
            List<Brand> foundBrands = new ArrayList<>();

            for (DeviceGroup garrabexDevice : garraBexDeviceList) {

                // GroupDevice needs to go through individual slaves.
                // All other devices need to go through aliases.
                if (garrabexDevice instanceof SpeakerLayout) {
                    List<ChannelInfo> deviceList = ((SpeakerLayout) garrabexDevice).getDevices();
                    for (ChannelInfo slave : deviceList) {
                        addBrandIfSupported(slave.getStreamFormat(), foundBrands);
                    }
                } else {
                    for (String garrabexDeviceName : garrabexDevice.getAllNames()) {
                        addBrandIfSupported(garrabexDeviceName, foundBrands);
                    }
                }
            }

            // If we found brands that aren't pending yet, broadcast them.
            if (!foundBrands.isEmpty()) {
                Context context = getApplicationContext();
                PushNotificationManager notificationManager = PushNotificationManager.getInstance(context);

                // Pending brands are the ones addBrandTopics already subscribed, so only new
                // brands trigger another forced registration each period. getPendingBrands returns
                // a copy, so this removal leaves the manager's list untouched.
                foundBrands.removeAll(notificationManager.getPendingBrands());

                if (!foundBrands.isEmpty()) {
                    // We have brands that have not yet been added. Broadcast them and wait to hear a result.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PushNotificationManager.BRAND_FOUND_INTENT_ACTION);
                    broadcastIntent.putStringArrayListExtra(
                            PushNotificationManager.BRAND_INTENT_EXTRA,
                            PushNotificationManager.brandsToStrings(foundBrands));
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(
                            context).
                            sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    /**
     * A brand is added only if it is push-supported and not already listed. Many speakers of one
     * brand therefore yield a single entry.
     */
    private void addBrandIfSupported(String speakerName, List<Brand> brands) {
        Brand brand = ApplicationSingleton.detectPartner(speakerName);

        if (PushNotificationManager.brands.contains(brand) && !brands.contains(brand)) {
            brands.add(brand);
        }
    }
}
