package com.solrovia.garrabex.sdk.deezer;

/**
 * Result codes of the Deezer client. Each constant carries its number; fromValue maps a number
 * back and gives GARRABEX_DEEZER_UNKNOWN_ERROR for a number it does not know.
 */
public enum DeezerErrorCode {
    GARRABEX_DEEZER_SUCCESS(0),
    GARRABEX_DEEZER_UNKNOWN_ERROR(1),
    GARRABEX_DEEZER_EXCEPTION(2),
    GARRABEX_DEEZER_JSON_ERROR(3),
    GARRABEX_DEEZER_RESPONSE_ERROR(4),
    GARRABEX_DEEZER_INVALID_REQUEST(5),
    GARRABEX_DEEZER_INVALID_PARAMS(6),
    GARRABEX_DEEZER_INVALID_CREDENTIAL(7),
    GARRABEX_DEEZER_AUTH_ERROR(8),
    GARRABEX_DEEZER_QUERY_INVALID_ERROR(9),
    GARRABEX_DEEZER_DATA_NOT_FOUND_ERROR(10),
    GARRABEX_DEEZER_ARTIST_NO_RADIO(11),
    GARRABEX_DEEZER_TRACK_UNAVAILABLE(12),
    GARRABEX_DEEZER_HOURLY_SKIP_LIMIT_REACHED(13),
    GARRABEX_DEEZER_REQ_ERROR_FAILED(14),
    GARRABEX_DEEZER_REQ_ERROR_BAD_REQ(15),
    GARRABEX_DEEZER_REQ_ERROR_EMPTY_REPLY_FROM_SERVER(16),
    GARRABEX_LIB_CURL_SEND_ERROR(17),
    GARRABEX_LIB_CURL_RECV_ERROR(18),
    GARRABEX_SSL_PEER_UNVERIFIED(19),
    LIBCURLE_COULDNT_RESOLVE_HOST(20),
    LIBCURLE_OPERATION_TIMEDOUT(21),
    LIBCURLE_SSL_CONNECT_ERROR(22);

    private final int value;

    DeezerErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DeezerErrorCode fromValue(int value) {
        for (DeezerErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return GARRABEX_DEEZER_UNKNOWN_ERROR;
    }
}
