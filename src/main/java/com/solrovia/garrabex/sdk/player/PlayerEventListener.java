package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Defines a callback interface that classes can implement if they wish to be notified of events specific to the player.
 * <p>
 * {@link #onPlayerEvent(ZoneId, PlaybackSource, PlayerEvent)} will contain information about the player and source
 * that generated the event
 */
public interface PlayerEventListener {

    /**
     * Called whenever an event occurs on the player associated with given ZoneId.
     *
     * @param zone of the player that has received an event update.
     * @param mediaSource   of the media source that has received an event update.
     * @param playerEvent        the details of what event occurred.
     */
    void onPlayerEvent(ZoneId zone, MediaSource mediaSource, PlayerEvent playerEvent );
    
}
