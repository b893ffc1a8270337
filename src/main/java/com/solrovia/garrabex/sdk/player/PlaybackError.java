package com.solrovia.garrabex.sdk.player;

/**
 * Reports whether the player can start playback or which playback error it has encountered.
 * Each enum represents a cause or status for playback ability.
 *
 */
public enum PlaybackError {

    /**
     * NO_ERROR is the only constant meaning the content may be played. Every other constant names
     * why playback cannot start or did not start, so a success check should test for NO_ERROR
     * rather than for the absence of one particular error.
     */
    NO_ERROR,
      // Content meets the playback requirements and is ready for playback

    FILE_SIZE_TOO_SMALL,
      // Player unable to play content with a size that is too small

    AUDIO_DURATION_TOO_SHORT,
      // Player unable to play audio with a duration that is too short

    BIT_RATE_NOT_SUPPORTED,
      // Player unable to play audio with an unsupported bit rate

    SAMPLE_RATE_NOT_SUPPORTED,
      // Player unable to play audio with an unsupported sample rate

    NUMBER_OF_CHANNELS_NOT_SUPPORTED,
      // Player unable to play audio with an unsupported number of channels

    BIT_DEPTH_NOT_SUPPORTED,
      // Player unable to play audio with an unsupported bit depth

    UNKNOWN_FILE_FORMAT,
      // Player unable to play audio with an unknown file format

    UNSUPPORTED_FILE_FORMAT,
      // Player unable to play audio with an unsupported file format

    INVALID_URL,
      // URL for audio is not valid

    ERROR_IN_CHECKTYPE,
      // Error occurred while checking the content type

    INVALID_METADATA,
      // Player unable to play audio with invalid metadata

    PLAYER_IS_BUSY,
      // Player is busy

    COULD_NOT_CONNECT_TO_STREAMING_SERVER,
      // The player was not able to connect to the streaming server.

    CHECKTYPE_FORBIDDEN_URL,
      // Access to the URL was forbidden when checking the content type.

    UNSUPPORTED,
      // The content is not supported and cannot be played. The particular reason is unknown

    ERROR_IN_PREFETCH,
      // Encountered an error during prefetch.

    ERROR_IN_PLAY;
      // Encountered an error during play and playback cannot start.


}
