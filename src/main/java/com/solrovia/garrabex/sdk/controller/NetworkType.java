package com.solrovia.garrabex.sdk.controller;

/**
 * Enum for the type of connection for a network.
 */
public enum NetworkType {
    WIRED, WIRELESS_2_4_G, WIRELESS_5_G, OTHER_NETWORK_TYPE;

    /**
     * One label per constant, shared by every holder; the last setLabel wins.
     */
    private String label;
    /**
     * Get the network label.
     * @return the label.
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
