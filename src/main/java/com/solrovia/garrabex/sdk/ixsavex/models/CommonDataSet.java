package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

/**
 * Result of one browse section: only the part of its kind is set.
 */
public class CommonDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private GenreDataSet mGenreDataSet;
    private PlaylistDataSet mPlaylistDataSet;
    private MixDataSet mMixDataSet;

    public GenreDataSet getGenreDataSet() {
        return mGenreDataSet;
    }

    public void setGenreDataSet(GenreDataSet genreDataSet) {
        mGenreDataSet = genreDataSet;
    }

    public PlaylistDataSet getPlaylistDataSet() {
        return mPlaylistDataSet;
    }

    public void setPlaylistDataSet(PlaylistDataSet playlistDataSet) {
        mPlaylistDataSet = playlistDataSet;
    }

    public MixDataSet getMixDataSet() {
        return mMixDataSet;
    }

    public void setMixDataSet(MixDataSet mixDataSet) {
        mMixDataSet = mixDataSet;
    }
}
