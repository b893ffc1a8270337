package com.solrovia.garrabex.sdk.controller;

/**
 * Boolean callback to retrieve callback information
 */
public interface BooleanCallback {
    /**
     * This is the single abstract method, so callers can pass a lambda.
     */
    void onResult(boolean result);
}
