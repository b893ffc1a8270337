/*
 * Describes one playable item from a DLNA server browse, extending SongInfo. Gson maps the JSON
 * keys album, albumArtUri, artist, itemId, protocolInfo, streamUrl and titleName onto the
 * m-prefixed fields. The three container fields can be filled through their setters.
 */
package com.solrovia.garrabex.sdk.dlna;

import com.google.gson.annotations.SerializedName;
import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.io.Serializable;

public class ItemId extends SongInfo implements Serializable {
    private static final long serialVersionUID = 1843517860161789495L;

    @SerializedName("album")
    private String mAlbum;
    @SerializedName("albumArtUri")
    private String mAlbumArtUri;
    @SerializedName("artist")
    private String mArtist;

    /**
     * These carry no SerializedName, so Gson reads them only from keys spelled exactly
     * mContainerArtUrl, mContainerName and mContainerPath.
     */
    private String mContainerArtUrl;
    private String mContainerName;
    private String mContainerPath;

    @SerializedName("itemId")
    private String mItemId;
    @SerializedName("protocolInfo")
    private String mProtocolInfo;
    @SerializedName("streamUrl")
    private String mStreamUrl;
    @SerializedName("titleName")
    private String mTitleName;

    public String getAlbum() { return mAlbum; }

    public String getAlbumArtUri() { return mAlbumArtUri; }

    public String getArtist() {
        return mArtist;
    }

    public String getContainerArtUrl() {
        return mContainerArtUrl;
    }

    /**
     * Overrides SongInfo's accessor with the value held in this object.
     */
    @Override
    public String getContainerName() {
        return mContainerName;
    }

    public String getContainerPath() {
        return mContainerPath;
    }

    public String getItemId() { return mItemId; }

    public String getProtocolInfo() { return mProtocolInfo; }

    public String getStreamUrl() { return mStreamUrl; }

    public String getTitleName() { return mTitleName; }

    public void setAlbum(String album) { this.mAlbum = album; }

    public void setAlbumArtUri(String albumArtUri) { this.mAlbumArtUri = albumArtUri; }

    public void setArtist(String artist) {
        this.mArtist = artist;
    }

    public void setContainerArtUrl(String containerArtUrl) {
        this.mContainerArtUrl = containerArtUrl;
    }

    /**
     * Overrides SongInfo's setter, so the name is stored in this object's own field.
     */
    @Override
    public void setContainerName(String containerName) {
        this.mContainerName = containerName;
    }

    public void setContainerPath(String containerPath) {
        this.mContainerPath = containerPath;
    }

    public void setItemId(String itemId) { this.mItemId = itemId; }

    public void setProtocolInfo(String protocolInfo) { this.mProtocolInfo = protocolInfo; }

    public void setStreamUrl(String streamUrl) { this.mStreamUrl = streamUrl; }

    public void setTitleName(String title) { this.mTitleName = title; }

    @Override
    public String toString() {
        // Prints all ten fields, itemId first; an unset field shows as null inside the quotes.
        return "ItemId{" + "mItemId='" + mItemId + '\'' +
                ", mTitleName='" + mTitleName + '\'' +
                ", mProtocolInfo='" + mProtocolInfo + '\'' +
                ", mStreamUrl='" + mStreamUrl + '\'' +
                ", mAlbumArtUri='" + mAlbumArtUri + '\'' +
                ", mArtist='" + mArtist + '\'' +
                ", mAlbum='" + mAlbum + '\'' +
                ", mContainerPath='" + mContainerPath + '\'' +
                ", mContainerName='" + mContainerName + '\'' +
                ", mContainerArtUrl='" + mContainerArtUrl + '\'' +
                '}';
    }
}
