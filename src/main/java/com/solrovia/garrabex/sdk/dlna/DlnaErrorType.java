package com.solrovia.garrabex.sdk.dlna;

/**
 * Error kinds the native DLNA library reports through DlnaException. 0 is success; a code the
 * library sends that is not listed maps to GARRABEX_BROWSER_ERROR.
 */
public enum DlnaErrorType {
    SUCCESS(0),
    GARRABEX_SERVER_CONNECTING_FAILED(1),
    GARRABEX_SERVER_SELECTION_FAILED(2),
    GARRABEX_MEDIALIST_EMPTY(3),
    GARRABEX_BROSER_RESPONSE_NULL(4),
    GARRABEX_BROWSER_ERROR(400);

    private final int code;

    DlnaErrorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DlnaErrorType fromCode(int code) {
        for (DlnaErrorType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return GARRABEX_BROWSER_ERROR;
    }
}
