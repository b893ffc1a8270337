package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The user's favourite tracks, albums and artists, one page of each kind
 */
public class UserFavorites implements Serializable {

    private AlbumDataSet albums;

    private TrackDataSet tracks;

    private ArtistDataSet artists;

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

    public ArtistDataSet getArtistDataSet() {
        return artists;
    }

    public void setArtistDataSet(ArtistDataSet artists) {
        this.artists = artists;
    }
}
