package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * A {@link PlayerCore} that can report whether it is able to skip.
 *
 */
public interface SkippablePlayer extends PlayerCore, PlayerFactory {

    /**
     * Plays media streaming from a music service or local music files
     *
     * @param mediaSource        the type of media that is going to be played back
     * @param zoneId             the zone id
     * @param isEnsuredPlaylist {@code true} if the playlist is enlisted to reduce latency due to player processing
     * @return {@code true} if playback started successfully, {@code false} if playback cannot be performed.
     */
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean isEnsuredPlaylist);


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

    /**
     * Checks if the given player can skip to the next/previous media item.
     *
     * @param mediaSource      the type of media that is currently being played
     * @param zoneId                 the zone id
     * @return {@code true} if the player is able to skip
     */
    public boolean canSkip(MediaSource mediaSource, ZoneId zoneId);

}
