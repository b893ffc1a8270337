package telretia;

/**
 * Outcome of a Bralavio directory request or favourite change. The ordinal indexes
 * errors.ErrorMessages.MESSAGES (the timeout dialog shows entry 2).
 */
public enum ErrorCode {
    SUCCESS,
    UNKNOWN_ERROR,
    CONNECTION_TIMEOUT,
    HOST_IS_UNIDENTIFIED,
    UNKNOWN_NETWORK_EXCEPTION,
    BRALAVIO_SERVER_NOT_REACHABLE,
    GARRABEX_PLAYBACK_ERROR,
    STATION_ALREADY_FAVORITE,
    STATION_NOT_FAVORITE,
    PODCAST_ALREADY_FAVORITE,
    PODCAST_NOT_FAVORITE
}
