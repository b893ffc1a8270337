package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Ids of the items that an album, genre, post or station links to.
 */
public class LinkData implements Serializable {

    private static final long serialVersionUID = 1L;
    private IdsData mArtists;
    private IdsData mAlbums;
    private IdsData mTracks;
    private IdsData mPlaylists;
    private IdsData mGenres;
    private IdsData mChildGenres;
    private IdsData mParentGenres;

    public IdsData getArtists() {
        return mArtists;
    }

    public void setArtists(IdsData artists) {
        this.mArtists = artists;
    }

    public IdsData getAlbums() {
        return mAlbums;
    }

    public void setAlbums(IdsData albums) {
        this.mAlbums = albums;
    }

    public IdsData getTracks() {
        return mTracks;
    }

    public void setTracks(IdsData tracks) {
        this.mTracks = tracks;
    }

    public IdsData getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(IdsData playlists) {
        this.mPlaylists = playlists;
    }

    public IdsData getGenres() {
        return mGenres;
    }

    public void setGenres(IdsData genres) {
        this.mGenres = genres;
    }

    public IdsData getChildGenres() {
        return mChildGenres;
    }

    public void setChildGenres(IdsData childGenres) {
        this.mChildGenres = childGenres;
    }

    public IdsData getParentGenres() {
        return mParentGenres;
    }

    public void setParentGenres(IdsData parentGenres) {
        this.mParentGenres = parentGenres;
    }
}
