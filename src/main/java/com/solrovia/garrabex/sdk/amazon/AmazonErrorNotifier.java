package com.solrovia.garrabex.sdk.amazon;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Sends an error of the music service to the Amazon screen, which shows it in the playback error
 * dialog. While one error waits to be shown, later ones are dropped.
 */
public class AmazonErrorNotifier {

    private AmazonErrorNotifier() {
    }

    private static abstract class InstanceHolder {
        private static final AmazonErrorNotifier INSTANCE = new AmazonErrorNotifier();
    }

    public static AmazonErrorNotifier getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Forgets the error waiting to be shown, so the next one is shown.
     */
    public void clear() {
        AmazonErrorState.getInstance().reset();
    }

    public void notifyError(Error error, ZoneId zone) {
        if (error == null || !AmazonErrorState.getInstance().setPending(error)) {
            return;
        }
        Context context = GarraBexController.getInstance().getContext();
        if (context != null) {
            Intent intent = new Intent("com.solrovia.garrabex.amazon.playback_error_reporting_dialog_intent_action");
            intent.putExtra("com.solrovia.garrabex.amazon.playback_error_reporting_dialog", error);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            AmazonErrorState.getInstance().reset();
        }
    }
}
