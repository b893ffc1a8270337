package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;

import java.io.Serializable;

/**
 * A post with the tracks it names.
 */
public class RhapsodyPosts implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mName;
    private TrackData[] mTracks;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public TrackData[] getTracks() {
        return mTracks;
    }

    public void setTracks(TrackData[] tracks) {
        this.mTracks = tracks;
    }
}
