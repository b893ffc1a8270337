/*
 * Bridges Java callers to a native library loaded when the class initializes, through pairs of a
 * protected static wrapper and a private static native method. Wrappers turn enum arguments into
 * ints (getValue() for most, ordinal() for SortOrder), reorder some arguments, and pass the
 * caller's VeltabexException object through as the last argument, except in logout. No wrapper
 * checks its arguments or the result, so whatever the native method returns, null included, goes
 * straight to the caller. The class is abstract and has only static members, so it is used from
 * subclasses or from its own package, never through instances.
 */
package com.solrovia.garrabex.sdk.veltabex;

import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDetails;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDetails;
import com.solrovia.garrabex.sdk.veltabex.models.FileUrl;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.SearchDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.UserFavorites;
import com.solrovia.garrabex.sdk.veltabex.models.UserLogin;
import com.solrovia.garrabex.sdk.veltabex.models.UserPlaylists;
import com.solrovia.garrabex.sdk.veltabex.models.UserPurchases;

/**
 * The JNI for Veltabex SDK
 *
 */
public abstract class GarraBexVeltabexSDKJNI {

    static {
        // System.loadLibrary maps the bare name to the platform's shared-library file name. If
        // that file cannot be loaded, UnsatisfiedLinkError is thrown during class initialization,
        // and every later use of this class then fails with NoClassDefFoundError.
        System.loadLibrary("playfiqobuz");
    }

    /**
     * Each protected wrapper forwards to a private native twin. The VeltabexException is an argument
     * handed to native code; no method here declares it in a throws clause.
     */
    protected static Playlist updateTracksPositionInPlaylist(String playlistId, String playlistTrackId, String positionTo,
        VeltabexException e) {
        // Arguments keep their order, and all three are Strings, the target position included, so
        // no numeric conversion happens on the Java side.
        return updateTracksPositionInPlaylistNative(playlistId, playlistTrackId, positionTo, e);
    }

    private native static Playlist updateTracksPositionInPlaylistNative(String playlistId, String playlistTrackId,
        String positionTo, VeltabexException e);

    protected static Playlist addAlbumToPlaylist(String playlistId, String albumId, VeltabexException e) {
        return addAlbumToPlaylistNative(playlistId, albumId, e);
    }

    private native static Playlist addAlbumToPlaylistNative(String playlistId, String albumId, VeltabexException e);

    /**
     * trackIds is one String that is passed unchanged; no splitting or joining happens here.
     */
    protected static Playlist addTracksToPlaylist(String playlistId, String trackIds, VeltabexException e) {
        return addTracksToPlaylistNative(playlistId, trackIds, e);
    }

    private native static Playlist addTracksToPlaylistNative(String playlistId, String trackIds, VeltabexException e);

    protected static boolean createFavorites(String ids, VeltabexTypes.FavoriteType type, VeltabexException e) {
        // The enum becomes its int code, e.g. USER_FAVORITES_ALBUMS is sent as 1; a null type
        // throws NullPointerException here before native code runs.
        return createFavoritesNative(ids, type.getValue(), e);
    }

    private native static boolean createFavoritesNative(String ids, int type, VeltabexException e);

    protected static Playlist createPlaylist(String playlistName, String description, boolean isPublic,
        boolean isCollaborative, String trackIds, String e, VeltabexException exception) {
        // The native order differs from this wrapper's: trackIds and the String e move ahead of
        // description. For example, createPlaylist("A", "d", true, false, "t", "x", ex) reaches
        // native code as ("A", "t", "x", "d", true, false, ex). Note that e is a String here and
        // the exception is named exception.
        return createPlaylistNative(playlistName, trackIds, e, description, isPublic, isCollaborative, exception);
    }

    private native static Playlist createPlaylistNative(String playlistName, String trackIds, String e, String description,
        boolean isPublic, boolean isCollaborative, VeltabexException exception);

    protected static boolean deleteFavorites(String ids, VeltabexTypes.FavoriteType type, VeltabexException e) {
        return deleteFavoritesNative(ids, type.getValue(), e);
    }

    private native static boolean deleteFavoritesNative(String ids, int type, VeltabexException e);

    protected static boolean deletePlaylist(String playlistId, VeltabexException e) {
        return deletePlaylistNative(playlistId, e);
    }

    private native static boolean deletePlaylistNative(String playlistId, VeltabexException e);

    protected static Playlist deleteTracksFromPlaylist(String playlistId, String trackIds, VeltabexException e) {
        return deleteTracksFromPlaylistNative(playlistId, trackIds, e);
    }

    private native static Playlist deleteTracksFromPlaylistNative(String playlistId, String trackIds, VeltabexException e);

    protected static AlbumDetails getAlbumDetails(String albumKey, int tracksOffset, int tracksLimit, VeltabexException e) {
        // Offset and limit are forwarded unchecked, so negative or zero values reach native code
        // as they are.
        return getAlbumDetailsNative(albumKey, tracksOffset, tracksLimit, e);
    }

    private native static AlbumDetails getAlbumDetailsNative(String albumKey, int tracksOffset, int tracksLimit,
        VeltabexException e);

    protected static ArtistDetails getArtistDetails(String artistId, int offset, int limit, VeltabexException e) {
        return getArtistDetailsNative(artistId, offset, limit, e);
    }

    private native static ArtistDetails getArtistDetailsNative(String artistId, int offset, int limit, VeltabexException e);

    protected static AlbumDataSet getFeaturedAlbumCollectionDataSet(VeltabexTypes.FeaturedAlbumType type, int offset, int limit,
        String genre, VeltabexException e) {
        // The album type is sent as its code, e.g. FEATURED_ALBUM_NEW_RELEASES as 2; genre passes
        // through unchanged, null included.
        return getFeaturedAlbumCollectionDataSetNative(type.getValue(), offset, limit, genre, e);
    }

    private native static AlbumDataSet getFeaturedAlbumCollectionDataSetNative(int type, int offset, int limit, String genre,
        VeltabexException e);

    protected static PlaylistDataSet getFeaturedPlaylistDataSet(VeltabexTypes.FeaturedPlaylistType type, int offset, int limit,
        String tags, VeltabexException e) {
        // FEATURED_PLAYLIST_EDITOR_PICKS is sent as 1 and FEATURED_PLAYLIST_LAST_CREATED as 0.
        return getFeaturedPlaylistDataSetNative(type.getValue(), offset, limit, tags, e);
    }

    private native static PlaylistDataSet getFeaturedPlaylistDataSetNative(int type, int offset, int limit, String tags,
        VeltabexException e);

    protected static FileUrl getFileUrl(String trackId, int formatId, int intent, VeltabexException e) {
        // formatId and intent are plain ints here, so a caller holding an IntentType must pass its
        // getValue() itself.
        return getFileUrlNative(trackId, formatId, intent, e);
    }

    private native static FileUrl getFileUrlNative(String trackId, int formatId, int intent, VeltabexException e);

    protected static Playlist getPlaylistDetails(String playlistId, int extra, int limit, int offset, VeltabexException e) {
        // The wrapper takes extra first, but native code receives limit, offset, extra. For
        // example, getPlaylistDetails("p", 2, 50, 0, ex) calls the native method with limit 50,
        // offset 0, extra 2.
        return getPlaylistDetailsNative(playlistId, limit, offset, extra, e);
    }

    private native static Playlist getPlaylistDetailsNative(String playlistId, int limit, int offset, int extra, VeltabexException e);

    protected static UserFavorites getUserFavorites(int type, int limit, int offset, VeltabexException e) {
        // type is a raw int rather than a FavoriteType, so no enum conversion happens and any int
        // reaches native code.
        return getUserFavoritesNative(type, limit, offset, e);
    }

    private native static UserFavorites getUserFavoritesNative(int type, int limit, int offset, VeltabexException e);

    protected static UserPlaylists getUserPlaylists(int limit, int offset, VeltabexTypes.SortOrder sort, String userId,
        String authToken, VeltabexException e) {
        // SortOrder goes by ordinal(), so ORDER_ASCENDING is sent as 0 and ORDER_DESCENDING as 1;
        // a null sort throws NullPointerException.
        return getUserPlaylistsNative(limit, offset, sort.ordinal(), userId, authToken, e);
    }

    private native static UserPlaylists getUserPlaylistsNative(int limit, int offset, int sort, String userId,
        String authToken, VeltabexException e);

    protected static UserPurchases getUserPurchases(int limit, int offset, int type, String userId, String authToken,
        boolean extra, VeltabexException e) {
        // type is a raw int, and every argument keeps its position.
        return getUserPurchasesNative(limit, offset, type, userId, authToken, extra, e);
    }

    private native static UserPurchases getUserPurchasesNative(int limit, int offset, int type, String userId,
        String authToken, boolean extra, VeltabexException e);

    protected static boolean isFavorite(String id, VeltabexTypes.FavoriteType type, VeltabexException e) {
        // The id is a single String, and the FavoriteType is sent as its code, as in
        // createFavorites.
        return isFavoriteNative(id, type.getValue(), e);
    }

    private native static boolean isFavoriteNative(String id, int type, VeltabexException e);

    protected static boolean isSubscribedToPlaylist(String id, VeltabexException e) {
        return isSubscribedToPlaylistNative(id, e);
    }

    private native static boolean isSubscribedToPlaylistNative(String id, VeltabexException e);

    protected static UserLogin login(String username, String password, String appId, VeltabexException e) {
        return loginNative(username, password, appId, e);
    }

    private native static UserLogin loginNative(String username, String password, String appId, VeltabexException e);

    /**
     * Unlike the other calls, logout passes no VeltabexException to native code.
     */
    protected static void logout() {
        logoutNative();
    }

    private native static void logoutNative();

    protected static boolean reportStreamingEnd(String trackId, int formatId, String userId, boolean intent, boolean localAccess,
        int duration, int localLibrary, boolean localPlayer, boolean volumePercent, VeltabexException e) {
        // The order matches the native method, but it differs from reportStreamingStart: here
        // formatId is second and localLibrary is an int, while there formatId follows localAccess
        // and localLibrary is a boolean.
        return reportStreamingEndNative(trackId, formatId, userId, intent, localAccess, duration, localLibrary, localPlayer,
            volumePercent, e);
    }

    private native static boolean reportStreamingEndNative(String trackId, int formatId, String userId, boolean intent,
        boolean localAccess, int duration, int localLibrary, boolean localPlayer, boolean volumePercent, VeltabexException e);

    protected static boolean reportStreamingStart(String trackId, String userId, boolean intent, boolean localAccess,
        int formatId, int duration, boolean localLibrary, boolean localPlayer, VeltabexException e) {
        return reportStreamingStartNative(trackId, userId, intent, localAccess, formatId, duration, localLibrary,
            localPlayer, e);
    }

    private native static boolean reportStreamingStartNative(String trackId, String userId, boolean intent, boolean localAccess,
        int formatId, int duration, boolean localLibrary, boolean localPlayer, VeltabexException e);

    protected static SearchDataSet search(String query, VeltabexTypes.SearchType type, int limit, int offset, VeltabexException e) {
        // The search type is sent as its code, e.g. SEARCH_CATALOG_ALL as 4, and limit comes
        // before offset.
        return searchNative(query, type.getValue(), limit, offset, e);
    }

    private native static SearchDataSet searchNative(String query, int type, int limit, int offset, VeltabexException e);

    protected static boolean subscribePlaylist(String playlistId, VeltabexException e) {
        return subscribePlaylistNative(playlistId, e);
    }

    private native static boolean subscribePlaylistNative(String playlistId, VeltabexException e);

    protected static boolean unsubscribePlaylist(String playlistId, VeltabexException e) {
        return unsubscribePlaylistNative(playlistId, e);
    }

    private native static boolean unsubscribePlaylistNative(String playlistId, VeltabexException e);

    protected static Playlist updatePlaylist(String playlistId, String playlistName, String description, boolean isPublic,
        boolean isCollaborative, String trackIds, VeltabexException e) {
        // As in createPlaylist, trackIds moves ahead of description in the native call; the other
        // arguments keep their relative order.
        return updatePlaylistNative(playlistId, playlistName, trackIds, description, isPublic, isCollaborative, e);
    }

    private native static Playlist updatePlaylistNative(String playlistId, String playlistName, String trackIds,
        String description, boolean isPublic, boolean isCollaborative, VeltabexException e);
}
