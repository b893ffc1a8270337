package com.solrovia.garrabex.sdk.deezer.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An editorial section of the explore page.
 */
public class Editorial implements Serializable {

    @SerializedName("id")
    private long editorialId;
    @SerializedName("name")
    private String editorialTitle;
    @SerializedName("picture_medium")
    private String picture;

    public long getEditorialId() {
        return editorialId;
    }

    public String getEditorialTitle() {
        return editorialTitle;
    }

    public String getPicture() {
        return picture;
    }
}
