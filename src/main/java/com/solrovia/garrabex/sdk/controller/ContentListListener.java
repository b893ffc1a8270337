/*
 * Callback for content loading: songs, playlists, containers and artists each arrive through their
 * own method, with containers and artists delivered as SongInfo lists.
 */
package com.solrovia.garrabex.sdk.controller;

import java.util.List;

public interface ContentListListener {
    public void onSongsLoaded(List<SongInfo> songList);
    public void onPlaylistsLoaded(List<Playlist> playlist);
    public void onContainersLoaded(List<SongInfo> containers);
    public void onArtistsLoaded(List<SongInfo> artists);
}
