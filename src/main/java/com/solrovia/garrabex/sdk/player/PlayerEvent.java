/*
 * Names player events and lets package code attach a data object to an event, which any caller can
 * then read through getData.
 */
package com.solrovia.garrabex.sdk.player;

public enum PlayerEvent {

    PAUSED,
    EXTERNAL_PAUSE,
    RESUMED,
    PLAY_STARTED,
    END_OF_TRACK,
    END_OF_PLAY_QUEUE,
    EXTERNAL_NEXT_TRACK_REQUEST_START,
    EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_NEXT_TRACK,
    EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS,
    EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL,
    EXTERNAL_PREVIOUS_TRACK_REQUEST_START,
    EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_PREVIOUS_TRACK,
    EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS,
    EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL,
    EXTERNAL_REPEAT_REQUEST_START,
    EXTERNAL_REPEAT_REQUEST_FINISH,
    EXTERNAL_SHUFFLE_REQUEST_START,
    EXTERNAL_SHUFFLE_REQUEST_FINISH,
    PLAYER_BUFFER_UNDERRUN,
    NEARLY_FINISHED,
    NEXT_TRACK_NON_GAPLESS_PLAYBACK;

    /**
     * Each constant is a single shared instance, so data set on it is seen by every holder of that
     * constant until the next setData; it starts as null.
     */
    private Object data;

    public Object getData() {
        return data;
    }

    void setData(Object data) {
        this.data = data;
    }
}
