package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.sdk.rhapsody.models.MetaDataSet;

import java.io.Serializable;

/**
 * A page of tracks with its paging counts.
 */
public class RhapsodyTrackResultSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private TrackData[] mTracks;
    private MetaDataSet mMetaDataSet = new MetaDataSet();

    public TrackData[] getTracks() {
        return mTracks;
    }

    public void setTracks(TrackData[] tracks) {
        this.mTracks = tracks;
    }

    public MetaDataSet getMetaDataSet() {
        return mMetaDataSet;
    }

    public void setMetaDataSet(MetaDataSet metaDataSet) {
        this.mMetaDataSet = metaDataSet;
    }
}
