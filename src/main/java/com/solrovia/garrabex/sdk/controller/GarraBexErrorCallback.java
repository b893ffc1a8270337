/*
 * Receives plain messages, exceptions and failures, each passed to its own method.
 */
package com.solrovia.garrabex.sdk.controller;

public interface GarraBexErrorCallback {

    void onMessage(String object);

    void onException(Throwable exception);

    void onFailure(Throwable exception);

}
