package com.solrovia.garrabex;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells the app's screens that the set of speakers on the network changed, as a local broadcast
 * of {@link #ACTION_DEVICES_UPDATED}.
 */
public final class AppInitializer {

    public static final String ACTION_DEVICES_UPDATED = "com.solrovia.garrabex.action.devices_updated";

    private AppInitializer() {
    }

    public static void notifyDevicesUpdated() {
        Context context = ApplicationSingleton.getInstance().getAppContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DEVICES_UPDATED));
        }
    }
}
