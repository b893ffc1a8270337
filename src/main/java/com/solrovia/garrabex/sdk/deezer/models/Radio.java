package com.solrovia.garrabex.sdk.deezer.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A radio channel.
 */
public class Radio implements Serializable {

    @SerializedName("id")
    private long radioId;
    @SerializedName("title")
    private String radioTitle;
    private String picture;
    @SerializedName("picture_medium")
    private String thumbnailUrl;
    @SerializedName("picture_big")
    private String coverBig;

    public long getRadioId() {
        return radioId;
    }

    public String getRadioTitle() {
        return radioTitle;
    }

    public String getPicture() {
        return picture;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getCoverBig() {
        return coverBig;
    }
}
