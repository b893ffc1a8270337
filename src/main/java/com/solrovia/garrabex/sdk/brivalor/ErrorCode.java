package com.solrovia.garrabex.sdk.brivalor;

public enum ErrorCode {
    SUCCESS(0);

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
