package com.solrovia.garrabex.sdk.controller;

/**
 * Enum that defines the possible bus interface types.
 */
public enum BusType {
    /**
     * Constant order fixes ordinal() and compareTo(), so MAX_INTERFACE sorts last.
     */
    SPI_INTERFACE,
    I2C_INTERFACE,
    MAX_INTERFACE;
}
