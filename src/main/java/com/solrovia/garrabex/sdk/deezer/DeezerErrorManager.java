package com.solrovia.garrabex.sdk.deezer;

import android.content.Context;
import android.content.Intent;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Shows a Deezer playback error that happened away from the Deezer screens by opening the Deezer
 * activity with the error. One error is shown at a time: later ones are dropped until the
 * activity clears the shown one.
 */
public class DeezerErrorManager {
    private DeezerErrorCode pendingError;
    private ZoneId pendingZone;

    private DeezerErrorManager() {
    }

    private static abstract class InstanceHolder {
        private static final DeezerErrorManager INSTANCE = new DeezerErrorManager();
    }

    public static DeezerErrorManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void reportError(DeezerErrorCode errorCode, ZoneId zone) {
        if (pendingError != null) {
            return;
        }
        pendingError = errorCode;
        pendingZone = zone;
        Context context = DeezerPlaybackManager.getInstance().getContext();
        if (context != null) {
            Intent intent = new Intent();
            intent.setClassName(context, "com.solrovia.garrabex.deezer.ui.DeezerActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("DeezerLaunchedErrorDialogExternally", true);
            intent.putExtra("com.solrovia.garrabex.sdk.deezer.error_enum", errorCode);
            context.startActivity(intent);
        }
    }

    public synchronized DeezerErrorCode getPendingError() {
        return pendingError;
    }

    public synchronized ZoneId getPendingZone() {
        return pendingZone;
    }

    public synchronized void clearError() {
        pendingError = null;
        pendingZone = null;
    }
}
