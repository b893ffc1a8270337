/*
 * Lists the kinds of media error, each bound to a fixed numeric code that package code reads
 * through getCode.
 */
package com.solrovia.garrabex.sdk.player;

public enum MediaError {

    /**
     * Codes are unique but not in numeric order, and nothing here maps a code back to its
     * constant.
     */
    MEDIA_ERROR_UNKNOWN(1),
    MEDIA_ERROR_COULD_NOT_RESOLVE_HOSTNAME(3),
    MEDIA_ERROR_OUTPUT_FILE_OR_HOST_ERROR(6),
    MEDIA_ERROR_FILE_NOT_SUPPORTED(12),
    MEDIA_ERROR_CONNECTION_RESET_BY_PEER(10),
    MEDIA_ERROR_FORBIDDEN(5),
    MEDIA_ERROR_STREAM_CONTAINS_NO_DATA(4),
    MEDIA_ERROR_OUTPUT_HOST_NOT_SPECIFIED(22),
    MEDIA_ERROR_NO_ROUTE_TO_HOST(99),
    MEDIA_ERROR_INPUT_IS_ENCRYPTED(98),
    MEDIA_ERROR_COULD_NOT_CONNECT_TO_STREAMING_SERVER(97),
    MEDIA_ERROR_SERVER_DIED(100),
    MEDIA_ERROR_PLAYBACK_URL_INVALID(102),
    MEDIA_ERROR_PREFETCH_PLAYBACK_FAIL(200);


    private int code;

    private MediaError(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
