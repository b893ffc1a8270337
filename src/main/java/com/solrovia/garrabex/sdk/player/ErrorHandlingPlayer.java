package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * A player that also answers error-related questions for a zone. It reports whether it handles a
 * failed transport control, gives its queue size and availability, and can refresh metadata after
 * an error.
 */
public interface ErrorHandlingPlayer extends PlayerCore {

    /**
     * Starts playback for the given player and provides streaming content if required.
     *
     * @param mediaSource       the type of media that is going to be played back
     * @param zoneId            the zone id
     * @param isEnsuredPlaylist {@code true} if the playlist is enlisted
     * @return {@code true} if playback started successfully, {@code false} if playback cannot be performed.
     */
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean isEnsuredPlaylist);

    /**
     * Determines if transport control errors need to be handled by the player.
     * @param dg the {@link DeviceGroup} where the error occurred.
     * @param zoneId the {@link ZoneId} where the error occurred.
     */
    public boolean handleException(DeviceGroup dg, ZoneId zoneId);

    /**
     * Updates meta data based on a retrieved error.
     *
     * @param zoneId the zone id
     */
    public void updateMetadata(ZoneId zoneId);

    /**
     * Returns the queue size for the player
     *
     * @param zoneId the zone id
     */
    public int getQueueSize(ZoneId zoneId);

    /**
     * Checks whether the given player is available.
     *
     * @param zoneId the zone id
     */
    public boolean isAvailable(ZoneId zoneId);
}
