package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class PlaylistDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private PlaylistData[] mPlaylistData;
    private MetaDataSet mMetaDataSet;

    public PlaylistData[] getPlaylistData() {
        return mPlaylistData;
    }

    public void setPlaylistData(PlaylistData[] playlistData) {
        this.mPlaylistData = playlistData;
    }

    public MetaDataSet getMetaDataSet() {
        return mMetaDataSet;
    }

    public void setMetaDataSet(MetaDataSet metaDataSet) {
        this.mMetaDataSet = metaDataSet;
    }
}
