package com.solrovia.garrabex.sdk.controller;

/**
 * Result of a negotiation with a speaker (see SSLSocketJNI.serviceGroupNegotiationRemove).
 */
public enum NegotiationResultEnum {
    SUCCESS,
    FAIL_CONNECTED,
    FAIL_NOT_CONNECTED
}
