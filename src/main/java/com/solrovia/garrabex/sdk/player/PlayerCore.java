package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * The {@code PlayerCore} interface lists the basic methods and operations
 * all player types should support.
 */

public interface PlayerCore {

    /**
     * This method is used to request playback.
     *
     * @param zoneId the zone for which this action applies to
     * @param ensureQueue {@code true} if the playlist is enlisted to reduce latency due to player processing, {@code false} otherwise
     * @param mediaSource the type of media that is going to be played back
     * @return {@code true} to allow for the calling operation to continue, {@code false} otherwise
     */
    public boolean requestPlay(MediaSource mediaSource, boolean ensureQueue, ZoneId zoneId);

    /**
     * Calling this method indicates that any allocated resources can be released.
     */
    public void release();

    /**
     * Prepares playback for the given media source and zone.
     *
     * @param zoneId the zone for which this action applies to
     * @param ensureQueue {@code true} if the playlist is enlisted to reduce latency due to player processing, {@code false} otherwise
     * @param mediaSource the type of media that is going to be played back
     * @return result of completing playback preparation
     */
    public PlaybackResult prepare(MediaSource mediaSource, boolean ensureQueue, ZoneId zoneId);

    /**
     * This method is used to request that playback is paused for a given
     * {@link MediaSource} or {@link ZoneId}.
     *
     * @param zoneId the zone for which this action applies to
     * @param ignoreForegroundChecks {@code true} to bypass any ForegroundChecks, blocking the action from proceeding, {@code false} otherwise.
     * @param mediaSource the type of media that is going to be played back
     */
    public boolean requestPause(MediaSource mediaSource, boolean ignoreForegroundChecks, ZoneId zoneId);

    /**
     * This method stops all player instances.
     */
    public void stopAll();

    /**
     * Checks whether the player is ready to begin playback operations.
     *
     * @param mediaSource the type of media that is going to be played back
     * @param zoneId the zone for which this action applies to
     * @return {@code true} if the player is ready for the corresponding {@link MediaSource}
     */
    boolean isReady(MediaSource mediaSource, ZoneId zoneId);

    /**
     * Retrieve the current {@link PlaybackResult} of the {@link PlayerCore}.
     *
     * @param mediaSource - the current {@link MediaSource} for which this action applies to
     * @param zoneId the {@link ZoneId} for which this action applies to
     * @return the current {@link PlaybackResult} that applies to the {@link PlayerCore}
     */
    PlaybackResult getPlaybackStatus(MediaSource mediaSource, ZoneId zoneId);

}
