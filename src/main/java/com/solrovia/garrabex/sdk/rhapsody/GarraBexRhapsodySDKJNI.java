package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.rhapsody.models.AccountDetailsData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.FavoriteDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.LoginData;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.SessionData;
import com.solrovia.garrabex.sdk.rhapsody.models.StationDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StationSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StatusDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StreamDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

/**
 * Static-only bridge to the native Rhapsody library; being abstract, it cannot be instantiated.
 * Every call that can fail takes the RhapsodyException holder, and the native side sets its
 * error enum instead of throwing. Status codes are 0 on success.
 */
abstract class GarraBexRhapsodySDKJNI {
    static {
        System.loadLibrary("playfirhapsody");
    }

    static native int configure(String first, String second, String third, String fourth);
    static native LoginData login(String username, String password, RhapsodyException data);
    static native LoginData loginByToken(String token, RhapsodyException data);
    static native int logout(String token, RhapsodyException data);
    static native AccountDetailsData getAccountDetails(RhapsodyException data);
    static native SessionData getSession(String sessionToken, RhapsodyException data);
    static native SessionData createSession(String masterDeviceId, String userId, String musicToken, RhapsodyException data);
    static native int updateSettings(String userId, String accessToken, String deviceId, String deviceType, String appVersion, String osVersion, String locale, RhapsodyException data);
    static native int updateSettingsWithDevice(String userId, String accessToken, String friendlyName, String deviceId, String deviceType, String appVersion, String osVersion, String locale, RhapsodyException data);

    static native TrackDataSet getTracks(int offset, int limit, RhapsodyException data);
    static native TrackDataSet getTrack(String key, RhapsodyException data);
    static native TrackDataSet getTracksByKey(String playlistId, int offset, int limit, RhapsodyException data);
    static native TrackDataSet getTracksInRange(int offset, int limit, RangeEnum range, RhapsodyException data);
    static native TrackDataSet getTracksByIds(String[] trackIds, RhapsodyException data);
    static native TrackDataSet getTracksOfAlbum(String key, int offset, int limit, RhapsodyException data);
    static native TrackDataSet getTracksByIdPage(String[] keys, int offset, int limit, RhapsodyException data);
    static native StreamDataSet getStream(String id, String codec, String qualityType, RhapsodyException data);

    static native AlbumDataSet getAlbums(int offset, int limit, RhapsodyException data);
    static native AlbumDataSet getAlbum(String[] keys, RhapsodyException data);
    static native AlbumDataSet getAlbumsPage(int offset, int limit, RhapsodyException data);
    static native AlbumDataSet getAlbumsInRange(int offset, int limit, RangeEnum range, RhapsodyException data);
    static native AlbumDataSet getAlbumsByArtist(String key, int offset, int limit, RangeEnum range, RhapsodyException data);
    static native AlbumDataSet getAlbumsByGenre(String[] ids, int offset, int limit, RhapsodyException data);
    static native AlbumDataSet getAlbumsByRange(String[] keys, int offset, int limit, RangeEnum range, RhapsodyException data);

    static native ArtistDataSet getArtist(String key, RhapsodyException data);
    static native ArtistDataSet getArtists(int offset, int limit, RangeEnum range, RhapsodyException data);
    static native ArtistDataSet getArtistsPage(int offset, int limit, RhapsodyException data);
    static native ArtistDataSet getArtistsByRange(String[] ids, int offset, int limit, RangeEnum range, RhapsodyException data);

    static native GenreDataSet getGenre(String nextPage, RhapsodyException data);
    static native GenreDataSet getGenres(String[] ids, String nextPage, RhapsodyException data);

    static native PostDataSet getPosts(String[] ids, RhapsodyException data);
    static native PostDataSet getPostsPage(int offset, int limit, RhapsodyException data);
    static native PostDataSet getPostsByIds(String[] ids, int offset, int limit, RhapsodyException data);
    static native PostDataSet getPostsByAlias(String[] aliases, int offset, int limit, RhapsodyException data);

    static native StationDataSet getStations(int offset, int limit, RhapsodyException data);
    static native StationSet getStationSet(String id, int offset, int limit, RhapsodyException data);

    static native PlaylistDataSet getSortedPlaylists(int[] sort, int offset, int limit, RhapsodyException data);
    static native PlaylistDataSet getPlaylist(String playlistId, int limit, RhapsodyException data);
    static native PlaylistDataSet getPlaylistItems(String playlistId, String[] itemIds, int limit, RhapsodyException data);
    static native PlaylistDataSet checkPlaylistName(String id, String name, RhapsodyException data);
    static native PlaylistDataSet createPlaylist(String name, RhapsodyException data);
    static native int renamePlaylist(String id, String name, RhapsodyException data);
    static native int deletePlaylist(String id, RhapsodyException data);
    static native int addTracks(String id, String[] trackIds, RhapsodyException data);
    static native int addTrackToPlaylist(String playlistId, String[] trackIds, RhapsodyException data);
    static native boolean checkTracks(String id, String[] trackIds, RhapsodyException data);

    static native int addItem(String id, String type, RhapsodyException data);
    static native int removeItem(String id, RhapsodyException data);
    static native int deleteItem(String id, RhapsodyException data);
    static native int clearItem(String id, RhapsodyException data);

    static native FavoriteDataSet getFavorites(TypeEnum type, int offset, int limit, boolean descending, RhapsodyException data);
    static native StatusDataSet isFavorite(String[] ids, RhapsodyException data);
    static native FavoriteDataSet isAcknowledgedFavorite(String[] ids, RhapsodyException data);
    static native FavoriteDataSet isFavoriteAcknowledged(String[] ids, RhapsodyException data);
    static native int addFavorite(String[] ids, RhapsodyException data);
    static native int removeFromFavorites(String[] ids, RhapsodyException data);
    static native int sendFeedback(String[] ids, String context, int feedback, RhapsodyException data);

    static native SearchDataSet search(String query, TypeEnum type, int offset, int limit, RhapsodyException data);
}
