package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * A {@link PlayerCore} that can additionally be given Now Playing information.
 *
 */
public interface MetadataPlayer extends PlayerCore, PlayerFactory {

    /**
     * Updates media info for the given player.
     *
     * @param zonePlayerType    which zone the info is for
     * @param trackName         the track name
     * @param artistName        the artist's name
     * @param albumName         the album name
     * @param albumArtUrl       the album art url
     * @param playTime          the play time
     */
    public void updateNowPlaying(ZoneId zonePlayerType, String trackName, String artistName, String albumName,
                                 String albumArtUrl, String playTime);

    /**
     * Starts playback for the given player.
     *
     * @param mediaSource       the type of media that is going to be played back
     * @param zoneId            the zone id
     * @param isEnsuredPlaylist {@code true} if the player is enlisted to reduce latency due to player processing
     * @return {@code true} if playback started successfully, {@code false} if playback cannot be performed.
     */
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean isEnsuredPlaylist);

    /**
     * Pause playback for the given player.
     */
    public void pause();

    /**
     * Stops playback for the given player.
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
