package com.solrovia.garrabex.sdk.player;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * User Login Notifier abstract base class
 * <p/>
 */
public abstract class UserLoginNotifier {

    /**
     * Gets the context for the caller.
     *
     * @return The context for the caller
     */
    protected abstract Context getContext();

    /**
     * Broadcasts an intent for a successful music service login.
     *
     * @param serviceType The music service name
     */
    protected final void broadcastUserLoggedIn(MediaSource serviceType) {

        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.pushnotification.user_logged_in_intent_action");
        // MediaSource is an enum, so this uses the Serializable putExtra overload. Receivers read
        // it back with getSerializableExtra.
        intent.putExtra("com.solrovia.garrabex.pushnotification.service_name_intent_extra", serviceType);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
