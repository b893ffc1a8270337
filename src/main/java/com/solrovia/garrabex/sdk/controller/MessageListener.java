package com.solrovia.garrabex.sdk.controller;

/**
 * Receives the messages of a registered state receiver (see
 * GarraBexController.registerStateListener).
 */
public interface MessageListener {

    void onMessage(String key, String value);
}
