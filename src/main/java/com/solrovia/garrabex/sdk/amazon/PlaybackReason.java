/*
 * Reasons attached to playback events, each with an int code equal to its position, from 0 to 17.
 */
package com.solrovia.garrabex.sdk.amazon;

public enum PlaybackReason {

    USER_SELECT_TRACK(0),
    USER_SELECT_PLAYABLE(1),
    AUTO_ADVANCE(2),
    USER_ADVANCE(3),
    USER_ADVANCE_BACKWARD(4),
    USER_SEEK(5),
    RESUME(6),
    FINISH(7),
    USER_PAUSE(8),
    USER_STOP(9),
    USER_SEEK_STOP(10),
    SYSTEM_PAUSE(11),
    SYSTEM_STOP(12),
    USER_ADVANCE_STOP(13),
    USER_ADVANCE_BACKWARD_STOP(14),
    USER_INACTIVE(15),
    ERROR_REASON(16),
    BUFFER_UNDER_FLOW(17);


    private final int code;

    PlaybackReason(int index) {
        this.code = index;
    }

    /**
     * Indexes values() directly, so fromIndex(2) gives AUTO_ADVANCE, and any index outside 0..17
     * throws ArrayIndexOutOfBoundsException instead of returning null.
     */
    static PlaybackReason fromIndex(int index) {
        return PlaybackReason.values()[index];
    }

    /**
     * Package-private; this is the code AmazonManager.reportPlaybackEvent sends to the engine.
     */
    int getValue() {
        return code;
    }

    /** The constant with this code, or null when no constant has it. */
    static PlaybackReason fromValue(int code) {
        for (PlaybackReason value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
