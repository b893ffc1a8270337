package com.solrovia.garrabex.sdk.veltabex.models;

/**
 * An album with one page of its tracks
 */
public class AlbumDetails extends Album {

    private TrackDataSet tracks;

    public TrackDataSet getTrackDataSet() {
        return tracks;
    }

    public void setTrackDataSet(TrackDataSet tracks) {
        this.tracks = tracks;
    }
}
