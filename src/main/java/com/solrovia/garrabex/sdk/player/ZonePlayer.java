package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Represents a {@link PlayerCore} that requires Zone information and can handle errors.
 *
 */
public interface ZonePlayer extends PlayerCore, PlayerFactory {


    /**
     * Determines if a given player has media to play.
     */
    public boolean hasMedia(ZoneId zoneId);

    /**
     * Plays media streaming from a music service or local music files
     *
     * @param mediaSource         the type of media that is going to be played back
     * @param zoneId             the zone id
     * @param isEnsuredPlaylist {@code true} if the playlist is enlisted to reduce latency due to player processing
     * @return {@code true} if playback started successfully, {@code false} if playback cannot be performed.
     */
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean isEnsuredPlaylist);


   /**
    * Handles errors.
    *
    * @param dg {@link DeviceGroup} potentially holding the error
    * @return {@code true} if the error was accessible and handled, {@code false} otherwise.
    */
    public boolean handleError(DeviceGroup dg);

    /**
     * Retrieve the current {@link PlaybackError} of the {@link ZonePlayer}.
     *
     * @param zonePlayerType the zone's {@link ZoneId}
     * @return the current {@link PlaybackError} that applies to the {@link ZonePlayer}
     */
    public PlaybackError getPlaybackError(ZoneId zonePlayerType);

}
