package com.solrovia.garrabex.sdk.controller;

/**
 * Status of a device's pending request in a zone (see GarraBexController.getInputPort).
 */
public enum RequestType {
    NONE,
    PENDING,
    GRANTED,
    REFUSED
}
