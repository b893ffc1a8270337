package com.solrovia.garrabex.sdk.teldavia.models;

import java.io.Serializable;

/**
 * One episode of a TeldaVia show.
 */
public class Episode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mShowTitle;
    private String mLongTitle;
    private String mStreamUrl;
    private String mImageUrl;
    private long mDuration;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getShowTitle() {
        return mShowTitle;
    }

    public void setShowTitle(String showTitle) {
        mShowTitle = showTitle;
    }

    public String getLongTitle() {
        return mLongTitle;
    }

    public void setLongTitle(String longTitle) {
        mLongTitle = longTitle;
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        mStreamUrl = streamUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }
}
