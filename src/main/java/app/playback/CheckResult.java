/*
 * Lists the outcomes that TrackChecker.checkFormat and validateMetadata return: NO_ERROR when a
 * track passes, the rest naming a format, source, player or queue condition that blocks playback.
 */
package app.playback;

/**
 * Description: An enum to represent the play queue validation checks
 */
public enum CheckResult {
    NO_ERROR,
    FILE_SIZE_TOO_SMALL,
    AUDIO_DURATION_TOO_SHORT,
    BIT_RATE_NOT_SUPPORTED,
    SAMPLE_RATE_NOT_SUPPORTED,
    NUMBER_OF_CHANNELS_NOT_SUPPORTED,
    BIT_DEPTH_NOT_SUPPORTED,
    UNKNOWN_FILE_FORMAT,
    UNSUPPORTED_FILE_FORMAT,
    INVALID_URL,
    ERROR_IN_CHECKTYPE,
    INVALID_METADATA,
    PLAYER_IS_BUSY,
    COULD_NOT_CONNECT_TO_STREAMING_SERVER,
    UNSUPPORTED,
    END_OF_PLAY_QUEUE,
    MAX_TRACK_SKIP
}
