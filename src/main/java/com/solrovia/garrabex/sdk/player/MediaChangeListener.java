package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Defines a callback interface that classes can implement if they wish to be notified of a when the current media 
 * source of the integrated player has changed.
 * <p>
 * {@link #onMediaChanged(ZoneId, PlaybackSource, PlaybackSource)} will be called whenever the Player has selected a 
 * different source, and will contain information about the previous and current media sources.
 */
public interface MediaChangeListener {

    /**
     * Called whenever the selected media source of the player changes.
     * 
     * @param zone of the media source
     * @param oldSource that has changed
     * @param currentSource the source that is currently selected by the player.
     */
    void onMediaChanged(ZoneId zone, MediaSource oldSource, MediaSource currentSource);

}
