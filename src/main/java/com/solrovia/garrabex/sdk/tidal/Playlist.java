package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * A playlist. eTag is the version the edit calls must present.
 */
public class Playlist implements Serializable {
    private int mId;
    private String mUuid;
    private String mTitle;
    private String mDescription;
    private long mDuration;
    private int mNumberOfTracks;
    private String mImage;
    private String mETag;
    private String mCreator;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public void setNumberOfTracks(int numberOfTracks) {
        mNumberOfTracks = numberOfTracks;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getETag() {
        return mETag;
    }

    public void setETag(String eTag) {
        mETag = eTag;
    }

    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        mCreator = creator;
    }
}
