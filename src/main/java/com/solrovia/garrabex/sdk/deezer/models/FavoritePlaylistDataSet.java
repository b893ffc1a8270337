package com.solrovia.garrabex.sdk.deezer.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlists a user keeps, split as the client sorts them: the loved-tracks playlist, the
 * playlists the user made and the ones made by others.
 */
public class FavoritePlaylistDataSet extends PlaylistDataSet {

    private Playlist favoritePlaylist;
    private List<Playlist> myPlaylists = new ArrayList<>();
    private List<Playlist> friendsPlaylists = new ArrayList<>();

    public Playlist getFavoritePlaylist() {
        return favoritePlaylist;
    }

    public void setFavoritePlaylist(Playlist favoritePlaylist) {
        this.favoritePlaylist = favoritePlaylist;
    }

    public List<Playlist> getMyPlaylists() {
        return myPlaylists;
    }

    public void setMyPlaylists(List<Playlist> myPlaylists) {
        this.myPlaylists = myPlaylists;
    }

    public List<Playlist> getFriendsPlaylists() {
        return friendsPlaylists;
    }

    public void setFriendsPlaylists(List<Playlist> friendsPlaylists) {
        this.friendsPlaylists = friendsPlaylists;
    }
}
