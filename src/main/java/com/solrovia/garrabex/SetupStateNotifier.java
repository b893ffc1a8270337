package com.solrovia.garrabex;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells the screens that follow speaker setup that the setup state changed, as a local broadcast
 * of {@link #ACTION_SETUP_STATE_CHANGED}.
 */
public final class SetupStateNotifier {

    public static final String ACTION_SETUP_STATE_CHANGED = "com.solrovia.garrabex.setup.setup_state_changed";

    private SetupStateNotifier() {
    }

    public static void notifyChanged() {
        Context context = ApplicationSingleton.getInstance().getAppContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SETUP_STATE_CHANGED));
        }
    }
}
