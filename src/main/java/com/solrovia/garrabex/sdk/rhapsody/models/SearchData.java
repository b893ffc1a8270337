package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * What a search found, by kind.
 */
public class SearchData implements Serializable {

    private static final long serialVersionUID = 1L;
    private ArtistData[] mArtistData;
    private AlbumData[] mAlbumData;
    private TrackData[] mTrackData;
    private PlaylistData[] mPlaylistData;

    public ArtistData[] getArtistData() {
        return mArtistData;
    }

    public void setArtistData(ArtistData[] artistData) {
        this.mArtistData = artistData;
    }

    public AlbumData[] getAlbumData() {
        return mAlbumData;
    }

    public void setAlbumData(AlbumData[] albumData) {
        this.mAlbumData = albumData;
    }

    public TrackData[] getTrackData() {
        return mTrackData;
    }

    public void setTrackData(TrackData[] trackData) {
        this.mTrackData = trackData;
    }

    public PlaylistData[] getPlaylistData() {
        return mPlaylistData;
    }

    public void setPlaylistData(PlaylistData[] playlistData) {
        this.mPlaylistData = playlistData;
    }
}
