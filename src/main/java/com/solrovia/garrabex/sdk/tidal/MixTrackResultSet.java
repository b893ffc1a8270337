package com.solrovia.garrabex.sdk.tidal;

/**
 * The tracks of one mix.
 */
public class MixTrackResultSet extends PagedResultSet {
    private MixTrackData[] mMixTrackData;
    private String mETag;

    public MixTrackData[] getMixTrackData() {
        return mMixTrackData;
    }

    public void setMixTrackData(MixTrackData[] mixTrackData) {
        mMixTrackData = mixTrackData;
    }

    public String getEtag() {
        return mETag;
    }

    public void setEtag(String eTag) {
        mETag = eTag;
    }
}
