package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class FavoriteDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private FavoriteData[] mFavoriteData;
    private TrackData[] mTrackData;
    private AlbumData[] mAlbumData;
    private PlaylistData[] mPlaylistData;
    private MetaDataSet mMetaDataSet;

    public FavoriteData[] getFavoriteData() {
        return mFavoriteData;
    }

    public void setFavoriteData(FavoriteData[] favoriteData) {
        this.mFavoriteData = favoriteData;
    }

    public TrackData[] getTrackData() {
        return mTrackData;
    }

    public void setTrackData(TrackData[] trackData) {
        this.mTrackData = trackData;
    }

    public AlbumData[] getAlbumData() {
        return mAlbumData;
    }

    public void setAlbumData(AlbumData[] albumData) {
        this.mAlbumData = albumData;
    }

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
