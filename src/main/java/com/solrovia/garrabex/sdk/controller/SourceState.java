/*
 * Each source state constant carries a label and an active flag that starts false. Enum constants
 * are single shared instances, so the package-private setActive and setLabel change that state for
 * every user of the constant across the whole process.
 */
package com.solrovia.garrabex.sdk.controller;

public enum SourceState {
    SPOTIFY("Spotify"),
    BLUETOOTH("Bluetooth"),
    LINE_IN_ACTIVE("Line In Active"),
    LINE_IN_PAIRED("Line In Paired"),
    EXTERNAL_SOURCE(""),
    IDLE("Idle"),
    PAIRED("Paired"),
    LINKED("Linked"),
    IN_UPDATE("InUpdate"),
    REAR_CHANNEL_ACTIVE("RearChannelActive"),
    REAR_CHANNEL_PAIRED("RearChannelPaired"),
    TV_MULTIROOM_ACTIVE("TvMultiroomActive");

    private boolean active;
    private String label;

    SourceState(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Not synchronized, so setting this from one thread and reading isActive from another has no
     * visibility guarantee.
     */
    void setActive(boolean active) {
        this.active = active;
    }

    void setLabel(String label) {
        this.label = label;
    }
}
