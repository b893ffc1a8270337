package com.solrovia.garrabex.sdk.deezer.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A playlist; the loved-tracks playlist of a user is flagged by is_loved_track.
 */
public class Playlist implements Serializable {

    /**
     * Who made a playlist.
     */
    public static class Creator implements Serializable {
        @SerializedName("id")
        private long creatorId;
        @SerializedName("name")
        private String creatorName;

        public long getCreatorId() {
            return creatorId;
        }

        public String getCreatorName() {
            return creatorName;
        }
    }

    @SerializedName("id")
    private long playlistId;
    @SerializedName("title")
    private String playlistTitle;
    @SerializedName("nb_tracks")
    private int noOfTracks;
    @SerializedName("picture_small")
    private String thumbnailUrl;
    @SerializedName("picture_medium")
    private String coverMedium;
    @SerializedName("picture_big")
    private String coverBig;
    @SerializedName("is_loved_track")
    private boolean playlistLoved;
    @SerializedName("creator")
    private Creator playlistCreator;

    public long getPlaylistId() {
        return playlistId;
    }

    public String getPlaylistTitle() {
        return playlistTitle;
    }

    public int getNoOfTracks() {
        return noOfTracks;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getCoverMedium() {
        return coverMedium;
    }

    public String getCoverBig() {
        return coverBig;
    }

    public boolean isPlaylistLoved() {
        return playlistLoved;
    }

    public Creator getPlaylistCreator() {
        return playlistCreator;
    }
}
