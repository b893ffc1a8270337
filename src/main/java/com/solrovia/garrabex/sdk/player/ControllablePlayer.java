package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * A {@link PlayerCore} whose playback can be controlled.
 *
 */
public interface ControllablePlayer extends PlayerCore {

    /**
     * Sends playback information to control the given player.
     *
     * @param mediaSource Contains the type of media that is going to be controlled
     * @param zoneId the zone id
     * @param playlist {@code true} if the playlist is enlisted
     * @return {@code true} if playback started successfully, {@code false} if playback cannot be performed.
     */
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean playlist);


    /**
     * Attempts to pause media playback.
     */
    public void pause();


    /**
     * Attempts to stop media playback.
     */
    public void stop();

    /**
     * Retrieve the {@link #isPlaying} state of the player.
     *
     * @return {@code true} if the player is in a playing state.
     */
    public boolean isPlaying();

    /**
     * Retrieve the current repeat mode.
     *
     * @return {@link RepeatMode} indicating the current repeat mode state
     */
    public RepeatMode getRepeatMode();
}
