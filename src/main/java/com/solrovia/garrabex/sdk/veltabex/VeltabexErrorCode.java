/*
 * Translates integer result codes into named error constants: negative codes are SDK-side
 * failures, zero is success, and positive codes carry libcurl error numbers and HTTP statuses.
 * When the class loads, a code-to-constant map is built from values(), and fromCode looks codes up
 * in it, logging a warning and falling back to GARRABEX_VELTABEX_OPERATION_FAILED for any code it
 * lacks.
 */
package com.solrovia.garrabex.sdk.veltabex;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link VeltabexEngine} specific errors
 */
public enum VeltabexErrorCode {

    GARRABEX_VELTABEX_PLAYBACK_RESTRICTION(-101),
    GARRABEX_VELTABEX_CLASS_NOT_FOUND(-100),
    GARRABEX_VELTABEX_DATA_NULL_FOUND(-99),
    GARRABEX_VELTABEX_INVALID_REQUEST(-98),
    GARRABEX_VELTABEX_JSON_ERROR(-97),
    GARRABEX_VELTABEX_RESPONSE_ERROR(-96),
    GARRABEX_VELTABEX_OUTOF_MEMORY(-95),
    GARRABEX_VELTABEX_INVALID_PARAMS(-94),
    GARRABEX_VELTABEX_INVALID_CREDENTIAL(-93),
    GARRABEX_VELTABEX_RESULTANT_STRING_NULL(-92),
    GARRABEX_VELTABEX_CHECK_API_CALLING_SEQUENCE(-91),

    /**
     * This constant is also the fallback for unknown codes, so fromCode's result alone cannot tell
     * -1 apart from an unmapped code.
     */
    GARRABEX_VELTABEX_OPERATION_FAILED(-1),

    /* For enum positive values */

    GARRABEX_VELTABEX_SUCCESS(0),

    /**
     * Values below 100, including the GARRABEX_LIB constants below, carry libcurl error numbers; 200
     * to 500 are HTTP status codes.
     */
    LIBCURLE_COULDNT_RESOLVE_HOST(6),
    LIBCURLE_OPERATION_TIMEDOUT(28),
    LIBCURLE_SSL_CONNECT_ERROR(35),
    GARRABEX_VELTABEX_REQ_ERROR_EMPTY_REPLY_FROM_SERVER(52),

    GARRABEX_VELTABEX_DATABASE_OPEARATION_FAILED(100),

    GARRABEX_VELTABEX_REQ_ERROR_OK(200),
    GARRABEX_VELTABEX_REQ_CREATED(201),

    GARRABEX_VELTABEX_REQ_ERROR_NOT_MODIFIED(304),

    GARRABEX_VELTABEX_REQ_ERROR_BAD_REQ(400),
    GARRABEX_VELTABEX_REQ_ERROR_UNAUTH(401),
    GARRABEX_VELTABEX_REQ_ERROR_FAILED(402),

    GARRABEX_VELTABEX_REQ_ERROR_NOT_FIND(404),

    GARRABEX_VELTABEX_REQ_ERROR_SERV_ERR(500),

    GARRABEX_LIBCURLE_CONNECTION_FAILED(7),
    GARRABEX_LIB_CURL_SEND_ERROR(55),
    GARRABEX_LIB_CURL_RECV_ERROR(56),
    GARRABEX_SSL_PEER_UNVERIFIED(60);


    /**
     * Keyed by the boxed code, so every code must be unique; a repeated code would let the
     * later-declared constant replace the earlier one.
     */
    private static final Map errorsByCode;

    // initialize errorsByCode map
    static {
        errorsByCode = new HashMap();
        for (VeltabexErrorCode contentTypeCode : VeltabexErrorCode.values()) {
            errorsByCode.put(contentTypeCode.getCode(), contentTypeCode);
        }
    }

    private final int code;

    VeltabexErrorCode(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    /**
     * Maps a code to its error, falling back to {@link #GARRABEX_VELTABEX_OPERATION_FAILED} for unknown codes
     */
    public static VeltabexErrorCode fromCode(int code) {
        // The int is autoboxed to match the Integer keys: fromCode(404) returns
        // GARRABEX_VELTABEX_REQ_ERROR_NOT_FIND, while fromCode(403) finds nothing and falls back.
        VeltabexErrorCode type = (VeltabexErrorCode) errorsByCode.get(code);
        if (type == null) {
            VeltabexLogger.logWarning("[sdk.veltabex] Unknown Enum = " + code);
            type = GARRABEX_VELTABEX_OPERATION_FAILED;
        }
        return type;
    }

}
