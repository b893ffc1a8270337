package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Represents a {@link PlayerCore} that requires Zone information.
 *
 */
public interface ZoneAwarePlayer extends PlayerCore, PlayerFactory {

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
     * Called when the given zone changes.
     *
     * @param zoneId the changed {@link ZoneId}.
     */
    public void onZoneChanged(ZoneId zoneId);

}
