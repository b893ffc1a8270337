package com.solrovia.garrabex.sdk.veltabex;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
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
import app.veltabex.session.VeltabexSessionHolder;

/**
 * Class responsible for all requests to the native Veltabex SDK
 */
class VeltabexSdkRequests {

    /**
     * Runs one native request and throws if it reported an error. Because handleError is called
     * inside the try, its exception is also caught below. An invalid-credential error from the
     * native call therefore triggers an automatic login for the current source and one retry.
     */
    Object executeRequest(VeltabexRequest request, VeltabexException error) throws VeltabexException {
        try {
            Object result = request.execute();
            handleError(error);
            return result;
        } catch (VeltabexException e) {
            // Attempt to log in again if our credentials are invalid.
            if (e.getErrorEnum() == VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_CREDENTIAL) {
                VeltabexManager.getInstance().autoLogin(VeltabexEngine.getSourceId());
                // The retry is outside the try, and execute() cannot throw VeltabexException itself,
                // so a request gets at most one automatic login.
                error.setErrorEnum(null);
                Object retryResult = request.execute();
                handleError(error);
                return retryResult;
            } else {
                // Any other error reaches the caller, with its enum possibly already remapped by
                // handleError.
                throw e;
            }
        }
    }

    /**
     * Throws the exception if the native call reported an error; connection and server
     * failures are first mapped to a common error and reported for the current zone.
     */
    private void handleError(VeltabexException error) throws VeltabexException {
        // A null enum means the native call reported no error. This is the only path that returns
        // without throwing.
        if (error.getErrorEnum() == null) {
            return;
        }

        // Without a server Error object the enum holds a transport-level code. The listed
        // connection failures are all collapsed into LIBCURLE_OPERATION_TIMEDOUT, so callers see a
        // single network error.
        if (error.getError() == null) {
            switch (error.getErrorEnum()) {
                case GARRABEX_LIB_CURL_SEND_ERROR:
                case GARRABEX_LIB_CURL_RECV_ERROR:
                case GARRABEX_SSL_PEER_UNVERIFIED:
                case GARRABEX_LIBCURLE_CONNECTION_FAILED:
                case LIBCURLE_COULDNT_RESOLVE_HOST:
                case LIBCURLE_OPERATION_TIMEDOUT:
                case LIBCURLE_SSL_CONNECT_ERROR: {
                    error.setErrorEnum(VeltabexErrorCode.LIBCURLE_OPERATION_TIMEDOUT);
                    // The failure is reported against the zone of the engine's current item. The
                    // zone's player gets command 9932695 and the session holder gets the collapsed
                    // code.
                    ZoneId zone = VeltabexEngine.getInstance().getCurrentItem();
                    PlayerFacade.getInstance().sendCommand(zone, 9932695);
                    VeltabexSessionHolder.getInstance().setSession(VeltabexErrorCode.LIBCURLE_OPERATION_TIMEDOUT, zone);
                    break;
                }
                default:
                    break;
            }
        } else {
            // With a server Error object, its numeric code decides the mapping. Codes unknown to
            // VeltabexErrorCode come back as GARRABEX_VELTABEX_OPERATION_FAILED and fall through to
            // default.
            com.solrovia.garrabex.sdk.veltabex.models.Error err = error.getError();
            switch (VeltabexErrorCode.fromCode(err.getCode())) {
                case GARRABEX_VELTABEX_REQ_ERROR_FAILED:
                case GARRABEX_VELTABEX_REQ_ERROR_SERV_ERR: {
                    // Codes 402 and 500 are both reported as GARRABEX_VELTABEX_REQ_ERROR_FAILED, and
                    // both notify the player and session holder as above.
                    error.setErrorEnum(VeltabexErrorCode.GARRABEX_VELTABEX_REQ_ERROR_FAILED);
                    ZoneId zone = VeltabexEngine.getInstance().getCurrentItem();
                    PlayerFacade.getInstance().sendCommand(zone, 9932695);
                    VeltabexSessionHolder.getInstance().setSession(VeltabexErrorCode.GARRABEX_VELTABEX_REQ_ERROR_FAILED, zone);
                    break;
                }
                default:
                    break;
            }
        }
        // Reached for every non-null enum, including codes not matched above, which are thrown
        // unchanged.
        throw error;
    }

    /**
     * Retrieves the user favorites
     */
    private static UserFavorites nativeGetFavorites(int limit, int offset, int type, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.getUserFavorites(limit, offset, type, exception);
    }

    /**
     * Retrieves the user purchase list
     */
    private static UserPurchases nativeGetPurchases(int limit, int offset, int type, String userAuthToken, String sort, boolean order, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.getUserPurchases(limit, offset, type, userAuthToken, sort, order, exception);
    }

    /**
     * Retrieves the user playlists
     */
    private static UserPlaylists nativeGetUserPlaylists(int limit, int offset, VeltabexTypes.SortOrder filter, String extras, String orderBy, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.getUserPlaylists(limit, offset, filter, extras, orderBy, exception);
    }

    /**
     * Retrieves the featured albums of the given type
     */
    private static AlbumDataSet nativeGetAlbumList(VeltabexTypes.FeaturedAlbumType type, int limit, int offset, String genreId, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.getFeaturedAlbumCollectionDataSet(type, limit, offset, genreId, exception);
    }

    /**
     * Retrieves the featured playlists of the given type
     */
    private static PlaylistDataSet nativeGetPlaylistList(VeltabexTypes.FeaturedPlaylistType type, int limit, int offset, String tags, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.getFeaturedPlaylistDataSet(type, limit, offset, tags, exception);
    }

    /**
     * Adds an item to the user favorites.
     */
    private static Boolean nativeCheckItem(String itemId, VeltabexTypes.FavoriteType type, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.createFavorites(itemId, type, exception);
    }

    /**
     * Removes an item from the user favorites.
     */
    private static Boolean nativeCheckItemWithFilter(String itemId, VeltabexTypes.FavoriteType type, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.deleteFavorites(itemId, type, exception);
    }

    /**
     * Deletes a playlist.
     */
    private static Boolean nativeCheckString(String itemId, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.deletePlaylist(itemId, exception);
    }

    /**
     * Adds an album to a playlist
     */
    private static Playlist nativeFetchPlaylist(String playlistId, String tracks, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.addAlbumToPlaylist(playlistId, tracks, exception);
    }

    /**
     * Deletes tracks from a playlist
     */
    private static Playlist nativeFetchPlaylistAlt(String playlistId, String tracks, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.deleteTracksFromPlaylist(playlistId, tracks, exception);
    }

    /**
     * Adds tracks to a playlist
     */
    private static Playlist nativeFetchPlaylistById(String playlistId, String tracks, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.addTracksToPlaylist(playlistId, tracks, exception);
    }

    /**
     * Updates the positions of tracks in a playlist.
     */
    private static Playlist nativeFetchPlaylistByIds(String playlistId, String playlistTracks, String playlistTrackIds, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.updateTracksPositionInPlaylist(playlistId, playlistTracks, playlistTrackIds, exception);
    }

    /**
     * Creates a playlist
     */
    private static Playlist nativeCreatePlaylist(String name, String descriptionString, boolean isPublic, boolean isShared, String options, String stringArray, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.createPlaylist(name, descriptionString, isPublic, isShared, options, stringArray, exception);
    }

    /**
     * Updates a playlist
     */
    private static Playlist nativeCreatePlaylistWithOptions(String playlistIdString, String descriptionString, String name, boolean isPublic, boolean isShared, String stringArray, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.updatePlaylist(playlistIdString, descriptionString, name, isPublic, isShared, stringArray, exception);
    }

    /**
     * Retrieves a particular user playlist
     */
    private static Playlist nativeGetPlaylistPage(String playlistId, int limit, int offset, int extras, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.getPlaylistDetails(playlistId, limit, offset, extras, exception);
    }

    /**
     * Reports the start of a stream.
     */
    private static Boolean nativeUpdateSettings(String format, String credentials, boolean purchase, boolean duration, int startTime, int endTime, boolean local, boolean credentialId, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.reportStreamingStart(format, credentials, purchase, duration, startTime, endTime, local, credentialId, exception);
    }

    /**
     * Reports the end of a stream.
     */
    private static Boolean nativeUpdateUserSettings(String trackId, int format, String credentials, boolean purchase, boolean duration, int startTime, int endTime, boolean local, boolean credentialId, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.reportStreamingEnd(trackId, format, credentials, purchase, duration, startTime, endTime, local, credentialId, exception);

    }

    /**
     * Check for an item in user favorites.
     */
    private static Boolean nativeCheckRequest(String itemId, VeltabexTypes.FavoriteType type, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.isFavorite(itemId, type, exception);
    }

    /**
     * Check whether the user is subscribed to a playlist.
     */
    private static Boolean nativeCheckToken(String playId, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.isSubscribedToPlaylist(playId, exception);
    }

    /**
     * Subscribes to a playlist.
     */
    private static Boolean nativeCheckAccount(String user, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.subscribePlaylist(user, exception);
    }

    /**
     * Unsubscribes from a playlist.
     */
    private static Boolean nativeCheckSession(String playId, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.unsubscribePlaylist(playId, exception);
    }

    /**
     * Search for term in track, album, artist, etc
     */
    private static SearchDataSet nativeSearch(String term, VeltabexTypes.SearchType searchParam, int limit, int offset, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.search(term, searchParam, limit, offset, exception);

    }

    /**
     * Retrieves a particular album details
     */
    private static AlbumDetails nativeGetAlbum(String id, int limit, int offset, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.getAlbumDetails(id, limit, offset, exception);
    }

    /**
     * Retrieves a particular artist details
     */
    private static ArtistDetails nativeGetArtist(String id, int limit, int offset, VeltabexException exception) {

        return GarraBexVeltabexSDKJNI.getArtistDetails(id, limit, offset, exception);

    }

    /**
     * Retrieves a particular file url (track) details
     */
    private static FileUrl nativeGetFileUrl(String id, int limit, int offset, VeltabexException exception) {
        return GarraBexVeltabexSDKJNI.getFileUrl(id, limit, offset, exception);

    }

    /**
     * Attempts to log in to Veltabex
     *
     * @return {UserLogin} the login result
     * @throws VeltabexException if the login fails
     */

    UserLogin login(String username, String password, String appId) throws VeltabexException {

        // Login does not go through executeRequest, so an invalid-credential error is thrown
        // straight to the caller with no automatic login and retry.
        VeltabexException exception = new VeltabexException();
        UserLogin userLogin = GarraBexVeltabexSDKJNI.login(username, password, appId, exception);
        handleError(exception);
        return userLogin;
    }

    /**
     * Shutdown the session
     */
    void shutdown() {
        // Logs out of the native session; no error is reported back.
        GarraBexVeltabexSDKJNI.logout();
    }

    /**
     * Retrieves the user favorites
     */
    UserFavorites getUserFavorites(int limit, int offset, int tags) throws VeltabexException {
        // Each call gets its own VeltabexException. The lambda captures it, so the native call and
        // any retry fill the same object that handleError inspects.
        VeltabexException exception = new VeltabexException();
        return (UserFavorites) executeRequest(() -> nativeGetFavorites(limit, offset, tags, exception), exception);
    }

    /**
     * Retrieves the user purchase list
     */
    UserPurchases getUserPurchases(String extras, String format, boolean order, int limit, int offset, int query) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        // Argument mapping: query goes to the native type, extras to userAuthToken and format to
        // sort.
        return (UserPurchases) executeRequest(() -> nativeGetPurchases(limit, offset, query, extras, format, order, exception), exception);
    }

    /**
     * Retrieves the user playlists
     */
    UserPlaylists getUserPlaylists(int limit, int offset, VeltabexTypes.SortOrder playlistId, String filter, String extras) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        // playlistId is the sort order passed as the native filter; filter goes to extras and
        // extras to orderBy.
        return (UserPlaylists) executeRequest(() -> nativeGetUserPlaylists(limit, offset, playlistId, filter, extras, exception), exception);
    }

    /**
     * Retrieves the featured albums of the given type
     */
    AlbumDataSet getAlbumDataSet(VeltabexTypes.FeaturedAlbumType type, int limit, int offset, String genreId) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (AlbumDataSet) executeRequest(() -> nativeGetAlbumList(type, limit, offset, genreId, exception), exception);
    }

    /**
     * Retrieves the featured playlists of the given type
     */
    PlaylistDataSet getPlaylistDataSet(VeltabexTypes.FeaturedPlaylistType type, int limit, int offset, String tags) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (PlaylistDataSet) executeRequest(() -> nativeGetPlaylistList(type, limit, offset, tags, exception), exception);
    }

    /**
     * Retrieves the file url of a track
     */
    FileUrl getFileUrl(String id, int limit, int offset) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (FileUrl) executeRequest(() -> nativeGetFileUrl(id, limit, offset, exception), exception);
    }

    /**
     * Retrieves a particular user playlist
     */
    Playlist getPlaylistPage(String playlistId, int limit, int offset, int extras) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (Playlist) executeRequest(() -> nativeGetPlaylistPage(playlistId, limit, offset, extras, exception), exception);
    }

    /**
     * Adds an item to the user favorites.
     */
    boolean checkItem(String itemId, VeltabexTypes.FavoriteType type) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        // Unboxing cast: a null Boolean returned by the native call throws NullPointerException
        // here, as in the other boolean requests.
        return (boolean) executeRequest(() -> nativeCheckItem(itemId, type, exception), exception);

    }


    /**
     * Removes an item from the user favorites.
     */
    boolean checkItemWithFilter(String itemId, VeltabexTypes.FavoriteType options) throws VeltabexException {
        VeltabexException exception = new VeltabexException();

        return (boolean) executeRequest(() -> nativeCheckItemWithFilter(itemId, options, exception), exception);

    }

    /**
     * Deletes a playlist.
     */
    boolean checkString(String check) throws VeltabexException {
        VeltabexException exception = new VeltabexException();

        return (boolean) executeRequest(() -> nativeCheckString(check, exception), exception);

    }


    /**
     * Adds an album to a playlist
     */
    Playlist fetchPlaylistByName(String extras, String add) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        // extras is the playlist id and add is the track list passed to addAlbumToPlaylist.
        return (Playlist) executeRequest(() -> nativeFetchPlaylist(extras, add, exception), exception);
    }

    /**
     * Adds tracks to a playlist
     */
    Playlist fetchPlaylist(String playlistId, String deletTracks) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        // deletTracks is the track list passed to addTracksToPlaylist.
        return (Playlist) executeRequest(() -> nativeFetchPlaylistById(playlistId, deletTracks, exception), exception);
    }


    /**
     * Updates the position of tracks in a playlist
     */
    Playlist fetchPlaylistWithToken(String playlistId, String deleteTracks, String mandatoryCheck) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        // deleteTracks and mandatoryCheck become playlistTracks and playlistTrackIds, in that
        // order.
        return (Playlist) executeRequest(() -> nativeFetchPlaylistByIds(playlistId, deleteTracks, mandatoryCheck, exception), exception);
    }

    /**
     * Creates a playlist
     */
    Playlist createPlaylist(String name, String description, boolean isPublic, boolean isShared, String options, String stringArray) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (Playlist) executeRequest(() -> nativeCreatePlaylist(name, description, isPublic, isShared, options, stringArray, exception), exception);
    }

    /**
     * Updates a playlist
     */
    Playlist updatePlaylist(String playlistId, String description, String name, boolean isPublic, boolean isShared, String stringArray) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (Playlist) executeRequest(() -> nativeCreatePlaylistWithOptions(playlistId, description, name, isPublic, isShared, stringArray, exception), exception);
    }

    /**
     * Deletes tracks from a playlist
     */
    Playlist fetchPlaylistAlt(String playlistId, String tracks) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (Playlist) executeRequest(() -> nativeFetchPlaylistAlt(playlistId, tracks, exception), exception);
    }

    /**
     * Retrieves a particular album details
     */
    AlbumDetails getAlbumDetails(String albumId, int limit, int offset) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (AlbumDetails) executeRequest(() -> nativeGetAlbum(albumId, limit, offset, exception), exception);
    }

    /**
     * Retrieves a particular artist details
     */
    ArtistDetails getArtistDetails(String artist, int limit, int offset) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (ArtistDetails) executeRequest(() -> nativeGetArtist(artist, limit, offset, exception), exception);
    }

    /**
     * Check for an item in user favorites.
     */
    boolean checkItemAgain(String mandatoryId, VeltabexTypes.FavoriteType type) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (boolean) executeRequest(() -> nativeCheckRequest(mandatoryId, type, exception), exception);
    }

    /**
     * Check whether the user is subscribed to a playlist.
     */
    boolean checkToken(String playlistId) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (boolean) executeRequest(() -> nativeCheckToken(playlistId, exception), exception);
    }

    /**
     * Subscribes to a playlist.
     */
    boolean checkAccount(String username) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (boolean) executeRequest(() -> nativeCheckAccount(username, exception), exception);
    }

    /**
     * Unsubscribes from a playlist.
     */
    boolean checkSession(String trackId) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (boolean) executeRequest(() -> nativeCheckSession(trackId, exception), exception);
    }

    /**
     * Reports the start of a stream.
     */
    boolean updateSettings(String format, String credentials, boolean purchase, boolean duration, int startTime, int endTime, boolean local, boolean credentialId) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        // The report fields are passed to reportStreamingStart in the same order they are
        // received.
        return (boolean) executeRequest(() -> nativeUpdateSettings(format, credentials, purchase, duration, startTime, endTime, local, credentialId, exception), exception);
    }

    /**
     * Reports the end of a stream.
     */
    boolean updateUserSettings(String trackId, int format, String credentials, boolean purchase, boolean duration, int startTime, int endTime, boolean local, boolean credentialId) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        // Unlike the start report, the end report also carries trackId and takes the format as an
        // int.
        return (boolean) executeRequest(() -> nativeUpdateUserSettings(trackId, format, credentials, purchase, duration, startTime, endTime, local, credentialId, exception), exception);
    }

    /**
     * Search for term inside tracks, albums, artists
     */
    SearchDataSet searchCatalog(String term, VeltabexTypes.SearchType searchParam, int limit, int offset) throws VeltabexException {
        VeltabexException exception = new VeltabexException();
        return (SearchDataSet) executeRequest(() -> nativeSearch(term, searchParam, limit, offset, exception), exception);
    }

    /**
     * A single native request, which may be retried after an automatic login
     */
    private interface VeltabexRequest {
        /**
         * Declares no checked exception. Native calls report failure only by filling the
         * VeltabexException they were given, which executeRequest then checks.
         */
        Object execute();
    }
}
