package com.solrovia.garrabex.sdk.amazon;

import java.net.HttpURLConnection;

/**
 * Result codes of the Amazon Music client. Transport failures come first, then the HTTP status
 * classes of the music service, then the client's own outcomes. The ordinal travels in
 * Error.getErrorCode, so the order is part of the wire format.
 */
public enum AmazonResult {
    SUCCESS,
    UNKNOWN_ERROR,
    CONNECTION_FAILED,
    COULD_NOT_RESOLVE_HOST,
    OPERATION_TIMED_OUT,
    SSL_ERROR,
    AMAZON_REQ_ERROR_BAD_REQ,
    AMAZON_REQ_ERROR_UN_AUTH,
    AMAZON_REQ_ERROR_FORBIDDEN,
    AMAZON_REQ_ERROR_NOT_FIND,
    AMAZON_REQ_METHOD_NOT_ALLOWED,
    AMAZON_REQ_ERROR_SERVER_ERR,
    AMAZON_REQ_ERROR_FAILED,
    GARRABEX_AMAZON_AUTHENTICATION_REQUIRED,
    GARRABEX_AMAZON_INVALID_CREDENTIAL,
    GARRABEX_AMAZON_INVALID_PARAMS,
    GARRABEX_AMAZON_INVALID_REQUEST,
    GARRABEX_AMAZON_BROWSE_REQUEST_FAILED,
    GARRABEX_AMAZON_RESPONSE_ERROR,
    GARRABEX_AMAZON_SERVER_UNAVAILABLE,
    GARRABEX_AMAZON_TRACK_EXPIRED,
    GARRABEX_AMAZON_BASEURL_CHANGED;

    /**
     * UNKNOWN_ERROR for an ordinal out of range.
     */
    public static AmazonResult fromOrdinal(int ordinal) {
        AmazonResult[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : UNKNOWN_ERROR;
    }

    /**
     * The result for a failed HTTP status of the music service.
     */
    static AmazonResult fromHttpStatus(int status) {
        switch (status) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return AMAZON_REQ_ERROR_BAD_REQ;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return AMAZON_REQ_ERROR_UN_AUTH;
            case HttpURLConnection.HTTP_FORBIDDEN:
                return AMAZON_REQ_ERROR_FORBIDDEN;
            case HttpURLConnection.HTTP_NOT_FOUND:
                return AMAZON_REQ_ERROR_NOT_FIND;
            case HttpURLConnection.HTTP_BAD_METHOD:
                return AMAZON_REQ_METHOD_NOT_ALLOWED;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                return GARRABEX_AMAZON_SERVER_UNAVAILABLE;
            default:
                return status >= 500 ? AMAZON_REQ_ERROR_SERVER_ERR : AMAZON_REQ_ERROR_FAILED;
        }
    }
}
