package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

public class PlaylistDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Playlist[] mPlaylists;
    private String mNextPageToken;

    public Playlist[] getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(Playlist[] playlists) {
        mPlaylists = playlists;
    }

    public String getNextPageToken() {
        return mNextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        mNextPageToken = nextPageToken;
    }
}
