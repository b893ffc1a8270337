package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * Catalog search results, one page of each kind
 */
public class SearchDataSet implements Serializable {

    private AlbumDataSet albums;

    private TrackDataSet tracks;

    private ArtistDataSet artists;

    private PlaylistDataSet playlists;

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

    public PlaylistDataSet getPlaylistDataSet() {
        return playlists;
    }

    public void setPlaylistDataSet(PlaylistDataSet playlists) {
        this.playlists = playlists;
    }
}
