package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * Search suggestions over tracks, albums, artists and playlists.
 */
public class SearchAutoCompleteResultSet implements Serializable {
    private TrackResultSet mTracks;
    private AlbumResultSet mAlbums;
    private ArtistResultSet mArtists;
    private PlaylistResultSet mPlaylists;

    public TrackResultSet getTracks() {
        return mTracks;
    }

    public void setTracks(TrackResultSet tracks) {
        mTracks = tracks;
    }

    public AlbumResultSet getAlbums() {
        return mAlbums;
    }

    public void setAlbums(AlbumResultSet albums) {
        mAlbums = albums;
    }

    public ArtistResultSet getArtists() {
        return mArtists;
    }

    public void setArtists(ArtistResultSet artists) {
        mArtists = artists;
    }

    public PlaylistResultSet getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(PlaylistResultSet playlists) {
        mPlaylists = playlists;
    }
}
