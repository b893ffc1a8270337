package com.solrovia.garrabex.sdk.controller;

import java.util.List;

/**
 * Containers and artists arrive as PlaybackSource entries, playlists as Playlist entries.
 */
public interface ContentListListener {
    public void onSongsLoaded(List<PlaybackSource> songList);
    public void onPlaylistsLoaded(List<Playlist> playlist);
    public void onContainersLoaded(List<PlaybackSource> containers);
    public void onArtistsLoaded(List<PlaybackSource> artists);
}
