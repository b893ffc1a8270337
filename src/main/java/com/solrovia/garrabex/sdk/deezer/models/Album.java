package com.solrovia.garrabex.sdk.deezer.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An album.
 */
public class Album implements Serializable {

    @SerializedName("id")
    private long albumId;
    @SerializedName("title")
    private String albumTitle;
    @SerializedName("cover")
    private String albumCover;
    @SerializedName("cover_medium")
    private String thumbnailUrl;
    @SerializedName("cover_big")
    private String coverBig;
    @SerializedName("artist")
    private Artist albumsArtist;
    @SerializedName("nb_tracks")
    private int noOfTracks;
    private String link;

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getAlbumCover() {
        return albumCover;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getCoverBig() {
        return coverBig;
    }

    public Artist getAlbumsArtist() {
        return albumsArtist;
    }

    public int getNoOfTracks() {
        return noOfTracks;
    }

    public String getLink() {
        return link;
    }
}
