package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class SearchDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private TrackDataSet mTrackDataSet;
    private AlbumDataSet mAlbumDataSet;
    private ArtistDataSet mArtistDataSet;
    private PlaylistDataSet mPlaylistDataSet;

    public TrackDataSet getTrackDataSet() {
        return mTrackDataSet;
    }

    public void setTrackDataSet(TrackDataSet trackDataSet) {
        mTrackDataSet = trackDataSet;
    }

    public AlbumDataSet getAlbumDataSet() {
        return mAlbumDataSet;
    }

    public void setAlbumDataSet(AlbumDataSet albumDataSet) {
        mAlbumDataSet = albumDataSet;
    }

    public ArtistDataSet getArtistDataSet() {
        return mArtistDataSet;
    }

    public void setArtistDataSet(ArtistDataSet artistDataSet) {
        mArtistDataSet = artistDataSet;
    }

    public PlaylistDataSet getPlaylistDataSet() {
        return mPlaylistDataSet;
    }

    public void setPlaylistDataSet(PlaylistDataSet playlistDataSet) {
        mPlaylistDataSet = playlistDataSet;
    }
}
