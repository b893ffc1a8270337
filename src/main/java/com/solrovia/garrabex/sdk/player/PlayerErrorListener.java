package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Defines a callback interface that classes can implement if they wish to be notified of errors specific to the player.
 * <p>
 * {@link #onPlayerError(ZoneId, PlaybackSource, MediaError)} will contain information about the playback source of
 * whatever error occured.
 */
public interface PlayerErrorListener {

    /**
     * Called whenever the player of the given zone reports an error.
     *
     * @param zone        of the player that is reporting the error
     * @param mediaSource of the media source that reported the error
     * @param mediaError  code identifying the type of error
     */
    void onPlayerError(ZoneId zone, MediaSource mediaSource, MediaError mediaError);

}
