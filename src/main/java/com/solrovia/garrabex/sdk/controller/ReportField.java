/*
 * Maps each report field constant to the key string that getLabel returns. These keys are mostly
 * lowercase snake_case, but PARTNER_ID and PRODUCT_ID use camelCase, so a key must be taken from
 * getLabel rather than built from the constant name.
 */
package com.solrovia.garrabex.sdk.controller;

public enum ReportField {
    MEDIA_FORMAT("media_format"),
    BIT_RATE("bitrate"),
    SAMPLE_RATE("samplerate"),
    BIT_DEPTH("bitdepth"),
    CRITICAL_LISTENING("critical_listening"),
    CONNECTED_DEVICE_COUNT("connected_device_count"),
    TOTAL_DEVICE_COUNT("total_device_count"),
    DURATION("duration"),
    SLING("sling"),
    OLD_TO_NEW_VER("old_to_new_ver"),
    APP_VERSION("app_version"),
    STATUS_CODE("status_code"),
    SUCCESS_COUNT("success_count"),
    DESCRIPTION("description"),
    FAILURE_COUNT("failure_count"),
    PARTNER_ID("partnerID"),
    PRODUCT_ID("productID"),
    MUSIC_SERVICE("music_service"),
    /**
     * This key is capitalized, unlike the lowercase keys above.
     */
    TYPE("Type");

    private final String label;

    ReportField(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
