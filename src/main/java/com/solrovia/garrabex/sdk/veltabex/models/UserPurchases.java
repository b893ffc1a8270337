package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * Albums and tracks the user bought, one page of each kind
 */
public class UserPurchases implements Serializable {

    private AlbumDataSet albums;

    private TrackDataSet tracks;

    public AlbumDataSet getAlbumDataSet() {
        return albums;
    }

    public void setAlbumDataSet(AlbumDataSet albums) {
        this.albums = albums;
    }

    public TrackDataSet getTrackDataSet() {
        return tracks;
    }

    public void setTrackDataSet(TrackDataSet tracks) {
        this.tracks = tracks;
    }
}
