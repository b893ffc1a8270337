package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's ADM (no registry serves it). There is no ADM server:
 * startRegister issues a registration id for this app, keeps it, and hands it to the app's
 * ADMMessageHandlerBase service through onRegistered, as ADM would.
 */
public class ADM {

    private static String registrationId;
    private static Class<? extends ADMMessageHandlerBase> handler;
    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    /** The handler service ADM delivers to (the manifest's ADM receiver names it on a device). */
    public static void setHandler(Class<? extends ADMMessageHandlerBase> handlerClass) {
        handler = handlerClass;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void startRegister() {
        registrationId = "adm-" + context.getPackageName() + "-" + Long.toHexString(System.nanoTime());
        if (handler != null) {
            Intent intent = new Intent(context, handler);
            intent.putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, registrationId);
            context.startService(intent);
        }
    }
}
