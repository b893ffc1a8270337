package com.solrovia.garrabex.sdk.tidal;

/**
 * One page of playlists.
 */
public class PlaylistResultSet extends PagedResultSet {
    private Playlist[] mPlaylists;

    public Playlist[] getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(Playlist[] playlists) {
        mPlaylists = playlists;
    }
}
