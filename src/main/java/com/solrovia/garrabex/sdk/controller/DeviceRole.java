package com.solrovia.garrabex.sdk.controller;

/**
 * Role of a device.
 */
public enum DeviceRole {
    /**
     * PlayerDevice picks RECEIVER when speakerRouting starts with "receiver".
     */
    SPEAKER, RECEIVER;
}
