package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class TrackPlaylistDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mTitle;
    private TrackDataSet mTrackDataSet;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public TrackDataSet getTrackDataSet() {
        return mTrackDataSet;
    }

    public void setTrackDataSet(TrackDataSet trackDataSet) {
        mTrackDataSet = trackDataSet;
    }
}
