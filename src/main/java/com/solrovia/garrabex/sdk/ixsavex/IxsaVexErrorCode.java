package com.solrovia.garrabex.sdk.ixsavex;

/**
 * Result codes of the sound machine client: the service's own codes follow the HTTP status of the
 * failed call, the LIBCURLE_ codes name transport failures.
 */
public enum IxsaVexErrorCode {
    GARRABEX_SOUND_MACHINE_SUCCESS(0),
    LIBCURLE_COULDNT_RESOLVE_HOST(6),
    LIBCURLE_OPERATION_TIMEDOUT(28),
    LIBCURLE_SSL_CONNECT_ERROR(35),
    GARRABEX_SOUND_MACHINE_BAD_REQUEST(400),
    GARRABEX_SOUND_MACHINE_INVALID_AUTH(401),
    GARRABEX_SOUND_MACHINE_INVALID_ACTIONS(403),
    GARRABEX_SOUND_MACHINE_DEVICE_IN_USE(409),
    GARRABEX_SOUND_MACHINE_INVALID_PARAMS(422),
    GARRABEX_SOUND_MACHINE_SKIP_LIMIT_REACHED(429),
    GARRABEX_SOUND_MACHINE_ERROR(500),
    GARRABEX_SOUND_MACHINE_UNKNOWN_ERROR(-1);

    private final int value;

    IxsaVexErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static IxsaVexErrorCode fromValue(int value) {
        for (IxsaVexErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return GARRABEX_SOUND_MACHINE_UNKNOWN_ERROR;
    }
}
