package com.solrovia.garrabex.sdk.rhapsody.models;

/**
 * Result of a Rhapsody SDK call. The native layer reports the value as an int, the value here.
 */
public enum RhapsodyErrorEnum {
    GARRABEX_NAPSTER_SUCCESS(0),
    GARRABEX_NAPSTER_GENERIC_ERROR(1),
    GARRABEX_NAPSTER_REQ_ERROR_UNAUTH(2),
    GARRABEX_NAPSTER_REQ_ERROR_NOT_FOUND(3),
    GARRABEX_NAPSTER_REQ_ERROR_BAD_REQUEST(4),
    GARRABEX_NAPSTER_NETWORK_ERROR(5);

    private final int value;

    RhapsodyErrorEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return The constant of that value, or GARRABEX_NAPSTER_GENERIC_ERROR for an unknown one.
     */
    public static RhapsodyErrorEnum fromValue(int value) {
        for (RhapsodyErrorEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return GARRABEX_NAPSTER_GENERIC_ERROR;
    }
}
