package com.solrovia.garrabex.sdk.evbedex;

/**
 * Outcome of an EvbeDex (radio) request; the native SDK reports these codes
 */
public enum EvbeDexSession {

    GARRABEX_RADIO_DOT_COM_SUCCESS(0),
    LIBCURLE_COULDNT_RESOLVE_HOST(6),
    LIBCURLE_OPERATION_TIMEDOUT(28),
    GARRABEX_RADIO_DOT_COM_UNKNOWN_ERROR(-1),
    GARRABEX_RADIO_DOT_COM_INVALID_PARAMS(-2),
    GARRABEX_RADIO_DOT_COM_LOCATION_UNSUPPORTED(-3),
    GARRABEX_RADIO_DOT_COM_NOT_FOUND(404),
    PLAYBACK_ERROR(-4);

    private final int code;

    EvbeDexSession(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
