package com.solrovia.garrabex.sdk.tidal;

/**
 * Result codes of the Tidal library. Each constant carries the number the native side reports;
 * fromValue maps a number back and gives UNKNOWN_ERROR for any number it does not know.
 */
public enum TidalResult {
    SUCCESS(0),
    UNKNOWN_ERROR(1),
    NETWORK_TIMEOUT(2),
    COULDNT_RESOLVE_HOST(3),
    TIDAL_REQ_ERROR_FAILED(4),
    GARRABEX_TIDAL_OPERATION_FAILED(5),
    GARRABEX_TIDAL_INVALID_PARAMS(6),
    GARRABEX_TIDAL_ENTITY_NOT_FOUND(7),
    GARRABEX_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION(8),
    GARRABEX_TIDAL_DATABASE_OPEARATION_FAILED(9),
    GARRABEX_TIDAL_INVALID_CREDENTIALS(10),
    GARRABEX_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID(11),
    GARRABEX_TIDAL_USER_PLAYING_ON_ANOTHER_CLIENT(12),
    GARRABEX_TIDAL_NOT_VALID_SUBSCRIPTION(13),
    GARRABEX_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_CLIENT(14),
    GARRABEX_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY(15),
    GARRABEX_TIDAL_ACCOUNT_SUSPENDED(16),
    GARRABEX_TIDAL_TRACK_IS_NOT_VALID(17),
    GARRABEX_TIDAL_TRACK_IS_NOT_AVAILABLE_IN_GEO_LOCATION(18);

    private final int value;

    TidalResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TidalResult fromValue(int value) {
        for (TidalResult result : values()) {
            if (result.value == value) {
                return result;
            }
        }
        return UNKNOWN_ERROR;
    }
}
