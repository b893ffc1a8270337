package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.SessionType;

/**
 * A common interface for controlling streaming sources via the Integrated Player.
 */
public interface PlayerControl {

    /**
     * @param sessionType of media provider
     * @return true if the provider of the given type supports playback of media, otherwise false.
     */
    boolean isPlayable(SessionType sessionType);

    /**
     * @param sessionType of media
     * @return true if the provider of the given type supports skipping of media, otherwise false.
     */
    boolean isSkippable(SessionType sessionType);

    /**
     * @return true if media is playing, false otherwise.
     */
    boolean isPlaying();

    /**
     * @return an enum of the current media source.
     */
    MediaSource getMediaSource();

    /**
     * @return true if the integrated player is currently buffering, otherwise false.
     */
    boolean isBuffering();

}
