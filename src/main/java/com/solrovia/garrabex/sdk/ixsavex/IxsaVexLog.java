package com.solrovia.garrabex.sdk.ixsavex;

import android.util.Log;

/**
 * Log output of the sound machine client.
 */
/* package */ abstract class IxsaVexLog {

    /* package */ static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /* package */ static void logException(Throwable exception) {
        Log.e("IxsaVex", String.valueOf(exception.getMessage()), exception);
    }
}
