package com.solrovia.garrabex.sdk.tidal;

/**
 * One page of tracks.
 */
public class TrackResultSet extends PagedResultSet {
    private Track[] mTracks;
    private String mETag;

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] tracks) {
        mTracks = tracks;
    }

    public String getETag() {
        return mETag;
    }

    public void setEtag(String eTag) {
        mETag = eTag;
    }
}
