package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (no registry serves it): an
 * IntentService that turns each delivered intent into onRegistered, onUnregistered,
 * onRegistrationError or onMessage.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
            onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
        } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
            onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
        } else if (intent.hasExtra(EXTRA_ERROR)) {
            onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
        } else {
            onMessage(intent);
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onUnregistered(String registrationId);
}
