package com.solrovia.garrabex.sdk.controller;

/**
 * This class defines the constants for Player pairing availability
 */
public enum PairingAvailability {

    /**
     * getPairingAvailability returns these, but its priority order differs from this declaration
     * order.
     */
    AVAILABLE_TO_PAIR_OR_LINK,
    LINKED_TO_OTHER_DEVICE,
    PAIRED_TO_OTHER_DEVICE,
    CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE,
    CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE,
    AUXILIARY_INPUT_IS_CONNECTED_TO_SPEAKER
}
