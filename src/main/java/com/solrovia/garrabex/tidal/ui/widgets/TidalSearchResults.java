/*
 * Holds the result sets of one search, grouped as track, album, artist and playlist sets that are
 * filled through setters and read back through getters. It also tallies how many items some of
 * those sets hold. The class is Serializable, so an instance can be serialized as a whole, but
 * that only succeeds if every non-null result set it holds is serializable too.
 */
package com.solrovia.garrabex.tidal.ui.widgets;

import com.solrovia.garrabex.sdk.tidal.Album;
import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.Artist;
import com.solrovia.garrabex.sdk.tidal.ArtistResultSet;
import com.solrovia.garrabex.sdk.tidal.Playlist;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;

import java.io.Serializable;

public class TidalSearchResults implements Serializable {
    //Full search results objects
    TrackResultSet songs;
    AlbumResultSet albums;
    /**
     * Singles and compilations share the album result type with albums, and countItems reads all
     * three through getAlbums.
     */
    AlbumResultSet singles;
    AlbumResultSet compilations;
    ArtistResultSet artists;
    TrackResultSet popularTracks;
    TrackResultSet tracks;
    TrackResultSet recentTracks;
    PlaylistResultSet playlists;
    PlaylistResultSet curatedPlaylists;
    PlaylistResultSet featuredPlaylists;
    PlaylistResultSet userPlaylists;

    public TrackResultSet getSongs() {
        return songs;
    }

    public TrackResultSet getPopularTracks() {
        return popularTracks;
    }

    public TrackResultSet getRecentTracks() {
        return recentTracks;
    }

    public TrackResultSet getTracks() {
        return tracks;
    }

    public void setCompilations(AlbumResultSet compilations) {
        this.compilations = compilations;
    }

    public void setAlbums(AlbumResultSet albums) {
        this.albums = albums;
    }

    public void setSingles(AlbumResultSet singles) {
        this.singles = singles;
    }

    public void setArtists(ArtistResultSet artists) {
        this.artists = artists;
    }

    public void setUserPlaylists(PlaylistResultSet userPlaylists) {
        this.userPlaylists = userPlaylists;
    }

    public void setFeaturedPlaylists(PlaylistResultSet featuredPlaylists) {
        this.featuredPlaylists = featuredPlaylists;
    }

    public void setSongs(TrackResultSet songs) {
        this.songs = songs;
    }

    public void setPlaylists(PlaylistResultSet playlists) {
        this.playlists = playlists;
    }

    public void setCuratedPlaylists(PlaylistResultSet curatedPlaylists) {
        this.curatedPlaylists = curatedPlaylists;
    }

    public void setPopularTracks(TrackResultSet popularTracks) {
        this.popularTracks = popularTracks;
    }

    public void setRecentTracks(TrackResultSet recentTracks) {
        this.recentTracks = recentTracks;
    }

    public void setTracks(TrackResultSet tracks) {
        this.tracks = tracks;
    }

    /**
     * Tabulates and returns the number of items in this search results wrapper
     * @return A count of all items in this search results wrapper
     */
    int countItems() {
        // Adds up array lengths from only six sets: albums, singles, compilations, artists, tracks
        // and playlists. Songs, popularTracks, recentTracks and the curated, featured and user
        // playlist sets never add to the total. For example, 3 albums, 2 artists and 10 tracks
        // with everything else null gives 15.
        int itemCount = 0;
        // Each set is checked twice, once for the set itself and once for its item array, so an
        // unset set or one with a null array adds zero instead of throwing.
        if (albums != null) {
            Album[] albumItems = albums.getAlbums();
            if (albumItems != null) {
                itemCount += albumItems.length;
            }
        }
        if (singles != null) {
            Album[] singleItems = singles.getAlbums();
            if (singleItems != null) {
                itemCount += singleItems.length;
            }
        }
        if (compilations != null) {
            Album[] compilationItems = compilations.getAlbums();
            if (compilationItems != null) {
                itemCount += compilationItems.length;
            }
        }
        if (artists != null) {
            Artist[] artistItems = artists.getArtists();
            if (artistItems != null) {
                itemCount += artistItems.length;
            }
        }
        if (tracks != null) {
            Track[] trackItems = tracks.getTracks();
            if (trackItems != null) {
                itemCount += trackItems.length;
            }
        }
        if (playlists != null) {
            Playlist[] playlistItems = playlists.getPlaylists();
            if (playlistItems != null) {
                itemCount += playlistItems.length;
            }
        }
        // Returns 0 when every counted set is null or holds empty arrays.
        return itemCount;
    }
}
