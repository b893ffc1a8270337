package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Represents a {@link PlayerCore} that is capable of being started
 *
 */
public interface StartablePlayer extends PlayerCore, PlayerFactory
{
    /**
     * Starts playback through a music service or a local file.
     *
     * @param mediaSource       the type of media that is going to be played back
     * @param zoneId            the zone id
     * @param isEnsuredPlaylist {@code true} if the playlist is enlisted to reduce latency due to player processing
     */
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean isEnsuredPlaylist);


}
