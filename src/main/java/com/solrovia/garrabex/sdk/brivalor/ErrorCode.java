package com.solrovia.garrabex.sdk.brivalor;

/**
 * Result codes of the BrivaLor client. Both success names stand for code 0; fromValue gives
 * GARRABEX_BRIVALOR_SUCCESS for it.
 */
public enum ErrorCode {
    GARRABEX_BRIVALOR_SUCCESS(0),
    SUCCESS(0),
    GARRABEX_BRIVALOR_INVALID_AUTHENTICATION(401),
    GARRABEX_BRIVALOR_NOT_FOUND(404),
    CONNECTION_TIMEOUT(408),
    UNKNOWN_ERROR(-1);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ErrorCode fromValue(int value) {
        for (ErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
