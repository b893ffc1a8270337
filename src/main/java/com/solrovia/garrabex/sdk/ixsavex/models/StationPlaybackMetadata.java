/*
 * Extends the track metadata with a content type and a playback object for station audio, both
 * fixed at construction and only readable afterwards.
 */
package com.solrovia.garrabex.sdk.ixsavex.models;

import com.solrovia.garrabex.sdk.player.PlayerContentType;

/**
 * Represents the metadata information about audio provided by a station
 * on IxsaVex. This extends {@link PlaybackMetaData}.
 */
public class StationPlaybackMetadata extends PlaybackMetaData {

    private PlayerContentType mContentTypeEnum;

    /**
     * Typed as plain Object and returned unchanged, so callers must know its runtime type before
     * casting.
     */
    private Object mPlaybackObject;

    public StationPlaybackMetadata(String name, String artistId, String albumId, String streamId, String artist, String imageUrl, boolean oga, boolean mp3, String playInstanceAccessKey, String id, int duration, boolean like, String playbackUrlOgg, boolean isMessage, String album, PlayerContentType contentTypeEnum, Object playbackObject) {
        // The parent expects album right after artist, so album is moved from near the end of this
        // parameter list into that slot.
        super(name, artistId, albumId, streamId, artist, album, imageUrl, oga, mp3, playInstanceAccessKey, id, duration, like, name, playbackUrlOgg, isMessage);
        this.mContentTypeEnum = contentTypeEnum;
        this.mPlaybackObject = playbackObject;
    }

    public PlayerContentType getContentTypeEnum() {
        return mContentTypeEnum;
    }

    public Object getPlaybackObject() {
        return mPlaybackObject;
    }

}
