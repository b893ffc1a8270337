package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * One page of the playlists the user owns or subscribes to
 */
public class UserPlaylists implements Serializable {

    private PlaylistDataSet playlists;

    public PlaylistDataSet getPlaylistDataSet() {
        return playlists;
    }

    public void setPlaylistDataSet(PlaylistDataSet playlists) {
        this.playlists = playlists;
    }
}
