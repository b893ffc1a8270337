package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.rhapsody.models.AccountDetailsData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.FavoriteDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.FeedbackEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.LoginData;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.SessionData;
import com.solrovia.garrabex.sdk.rhapsody.models.SortEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.StationDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StationSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StatusDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StreamDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

/**
 * This class contains more methods to communicate with the GarraBex Rhapsody SDK.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
class RhapsodyNativeSdk {

    /**
     * Check the error in the JNI exception object. If an error occurs fill the error and throw the exception object.
     *
     * @param exception Rhapsody exception object including error code.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    private void checkError(RhapsodyException exception) throws RhapsodyException {
        // A null error enum means the native call succeeded, so the method returns without
        // throwing.
        if(exception.getErrorEnum() != null) {
            // Only the generic error is also reported to the error manager, tagged with the
            // playback service's current zone, so a registered listener hears of it. Every other
            // error is only thrown to the caller.
            if(exception.getErrorEnum() == RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR)
                RhapsodyErrorManager.getInstance().setError(RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR,
                            RhapsodyPlaybackService.getInstance().getZoneId());
            // The same object the native call filled in is rethrown, so the caller sees the exact
            // error enum that was set.
            throw exception;
        }
    }

    /**
     * Forwards the given values to the SDK and returns its result code.
     */
    static int configure(String first, String second, String third, String fourth) {
        // Unlike the other calls, no exception object is passed here, so a failure can show up
        // only in the returned code.
        return GarraBexRhapsodySDKJNI.configure(first, second, third, fourth);
    }

    /**
     * Get all playlists in a sorted order.
     *
     * @param sortEnum  The sort enum.
     * @param offset    Index of the first item to be fetched.
     * @param limit     Maximum number of items to be returned.
     * @return Playlist data set with the list of playlist data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    PlaylistDataSet getSortedPlaylists(SortEnum sortEnum, int offset, int limit) throws RhapsodyException {
        // Each call gets a fresh exception object for the native layer to fill in. checkError runs
        // before the result is returned, so on error the caller gets the exception instead of the
        // data.
        RhapsodyException exception = new RhapsodyException();
        // The sort value is sent as a one-element int array. A null sortEnum fails here, before
        // any native call is made.
        PlaylistDataSet playlistDataSet = GarraBexRhapsodySDKJNI.getSortedPlaylists(new int[]{sortEnum.getValue()}, offset, limit, exception);
        checkError(exception);
        return playlistDataSet;
    }

    /**
     * Get the list of available tracks.
     *
     * @param offset    Index of the first item to be fetched.
     * @param limit     Maximum number of items to be returned.
     * @return Track data set that holds the list of track data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    TrackDataSet getTracks(int offset, int limit) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        TrackDataSet trackData = GarraBexRhapsodySDKJNI.getTracks(offset, limit, exception);
        checkError(exception);
        return trackData;
    }

    /**
     * Get the list of available albums.
     *
     * @param offset    Index of the first item to be fetched.
     * @param limit     Maximum number of items to be returned.
     * @return Album data set that holds the list of album data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    AlbumDataSet getAlbums(int offset, int limit) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        AlbumDataSet albumDataSet = GarraBexRhapsodySDKJNI.getAlbums(offset, limit, exception);
        checkError(exception);
        return albumDataSet;
    }

    /**
     * Get a stream for the given track using specified codec and quality type.
     *
     * @param id            The track id of the stream data.
     * @param codec         Codec of desired stream.
     * @param qualityType   Quality type of desired stream.
     * @return Stream data set that holds the stream data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    StreamDataSet getStream(String id, String codec, String qualityType) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        StreamDataSet streamDataSet = GarraBexRhapsodySDKJNI.getStream(id, codec, qualityType, exception);
        checkError(exception);
        return streamDataSet;
    }

    /**
     * Get the list of tracks in a playlist.
     *
     * @param playlistId    The playlist id of the data.
     * @param offset        Index of the first item to be fetched.
     * @param limit         Maximum number of items to be returned.
     * @return Track data set that holds the list of track data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    TrackDataSet getTracksByKey(String playlistId, int offset, int limit) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        TrackDataSet trackDataSet = GarraBexRhapsodySDKJNI.getTracksByKey(playlistId, offset, limit, exception);
        checkError(exception);
        return trackDataSet;
    }

    /**
     * Get the list of available artists.
     *
     * @param offset  Index of the first item to be fetched.
     * @param limit   Maximum number of items to be returned.
     * @param rangeEnum {@link RangeEnum}
     * @return Artist data set that holds the list of artist data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    ArtistDataSet getArtists(int offset, int limit, RangeEnum rangeEnum) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        // The range enum is passed to the native call as the enum object itself, not as its int
        // value.
        ArtistDataSet artistDataSet = GarraBexRhapsodySDKJNI.getArtists(offset, limit, rangeEnum, exception);
        checkError(exception);
        return artistDataSet;
    }

    /**
     * Get the list of tracks within specified range.
     *
     * @param offset    Index of the first item to be fetched.
     * @param limit     Maximum number of items to be returned.
     * @param rangeEnum {@link RangeEnum}
     * @return Track data set that holds the list of track data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    TrackDataSet getTracksInRange(int offset, int limit, RangeEnum rangeEnum) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        TrackDataSet trackDataSet = GarraBexRhapsodySDKJNI.getTracksInRange(offset, limit, rangeEnum, exception);
        checkError(exception);
        return trackDataSet;
    }

    /**
     * Get a list of posts with given ids.
     *
     * @param ids   ID of the posts.
     * @return Post data set that holds the list of post data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    PostDataSet getPosts(String ids) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        // The ids string is passed unchanged as the only element of the array.
        PostDataSet postDataSet = GarraBexRhapsodySDKJNI.getPosts(new String[]{ids}, exception);
        checkError(exception);
        return postDataSet;
    }

    /**
     * Get release information (artist) for a given key.
     *
     * @param key   The ID of the artist to be fetched.
     * @return Artist data set that holds the list of artist data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    ArtistDataSet getArtist(String key) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        ArtistDataSet artistDataSet = GarraBexRhapsodySDKJNI.getArtist(key, exception);
        checkError(exception);
        return artistDataSet;
    }

    /**
     * Get release information (track) for a given key.
     *
     * @param key   The ID of the track
     * @return Track data set that holds the list of track data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    TrackDataSet getTrack(String key) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        TrackDataSet trackDataSet = GarraBexRhapsodySDKJNI.getTrack(key, exception);
        checkError(exception);
        return trackDataSet;
    }

    /**
     * Get the list of available stations.
     *
     * @param offset    Index of the first item to be fetched.
     * @param limit     Maximum number of items to be returned.
     * @return Station data set that holds the list of station data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    StationDataSet getStations(int offset, int limit) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        StationDataSet stationDataSet = GarraBexRhapsodySDKJNI.getStations(offset, limit, exception);
        checkError(exception);
        return stationDataSet;
    }

    /**
     * Get a station set for the given id with given limit and given offset.
     *
     * @param id    The id of the station
     * @param offset    Index of the first item to be fetched.
     * @param limit     Maximum number of items to be returned.
     * @return StationSet data object that holds station set data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    StationSet getStationSet(String id, int offset, int limit) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        StationSet stationSet = GarraBexRhapsodySDKJNI.getStationSet(id, offset, limit, exception);
        checkError(exception);
        return stationSet;
    }

    /**
     * Get the list of available albums for a given range.
     *
     * @param offset    Index of the first item to be fetched.
     * @param limit     Maximum number of items to be returned.
     * @param rangeEnum {@link RangeEnum}
     * @return Album data set that holds the list of album data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    AlbumDataSet getAlbumsInRange(int offset, int limit, RangeEnum rangeEnum) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        AlbumDataSet albumDataSet = GarraBexRhapsodySDKJNI.getAlbumsInRange(offset, limit, rangeEnum, exception);
        checkError(exception);
        return albumDataSet;
    }

    /**
     * Get the list of albums by a given artist.
     *
     * @param key   ID of the artist to be retrieved.
     * @param offset    Index of the first item to be fetched.
     * @param limit     Maximum number of items to be returned.
     * @param rangeEnum {@link RangeEnum}
     * @return Album data set that holds the list of album data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    AlbumDataSet getAlbumsByArtist(String key, int offset, int limit, RangeEnum rangeEnum) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        AlbumDataSet albumDataSet = GarraBexRhapsodySDKJNI.getAlbumsByArtist(key, offset, limit, rangeEnum, exception);
        checkError(exception);
        return albumDataSet;
    }

    /**
     * Check of a track or album or playlist of tracks has been favorited.
     *
     * @param id ID of the track, album or playlist.
     * @return boolean isFavorite
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean isFavorite(String id) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        StatusDataSet statusDataSet = GarraBexRhapsodySDKJNI.isFavorite(new String[]{id}, exception);
        checkError(exception);
        // The native result must hold at least one status entry. Only the first entry is read, and
        // a null entry counts as not favorite.
        return (statusDataSet.getStatusData()[0] == null) ? false : statusDataSet.getStatusData()[0].mbFavorite;
    }

    /**
     * Check if an album is in user's collection.
     *
     * @param id    The album id.
     * @return true if the album is in the collection, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean containsAlbum(String id) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        boolean fetchMore = true;
        // Pages through the collection until an id matches or the number of items received reaches
        // the reported total.
        for (int offset = 0; fetchMore; ) {
            AlbumDataSet albumSet = getAlbumsPage(offset, 100);
            if(albumSet == null || albumSet.getAlbumData() == null || albumSet.getAlbumData().length == 0) break;
            if(albumSet != null && albumSet.getAlbumData() != null) {
                for(int i = 0 ; i < albumSet.getAlbumData().length ; i++){
                    // Returns on the first match, so later pages are not fetched.
                    if(albumSet.getAlbumData()[i].getId().equals(id)){
                        return true;
                    }
                }
                int totalCount = albumSet.getMetaDataSet().getTotalCount();
                // Progress counts the items actually received, not the requested size, so a short
                // page still moves toward the total.
                offset += albumSet.getAlbumData().length;
                // Stops once every reported item has been seen. For example, a totalCount of 250
                // received as 100, 100 and 50 ends after the third page.
                if (offset >= totalCount) {
                    fetchMore = false;
                }
            }
        }
        checkError(exception);
        return false;
    }

    /**
     * Check if a track is in user's collection.
     *
     * @param id    The track id.
     * @return true if the track is in the collection, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean containsTrack(String id) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        boolean fetchMore = true;
        for (int offset = 0; fetchMore; ) {
            TrackDataSet trackSet = getTracks(offset, 100);
            if(trackSet == null || trackSet.getTrackData() == null || trackSet.getTrackData().length == 0) break;
            if(trackSet != null && trackSet.getTrackData() != null) {
                for(int i = 0 ; i < trackSet.getTrackData().length ; i++){
                    // Returns on the first match, so later pages are not fetched.
                    if(trackSet.getTrackData()[i].getId().equals(id)){
                        return true;
                    }
                }
                int totalCount = trackSet.getMetaDataSet().getTotalCount();
                // Progress counts the tracks actually received. For example, a totalCount of 130
                // received as 100 then 30 stops once the offset reaches 130.
                offset += trackSet.getTrackData().length;
                if (offset >= totalCount) {
                    fetchMore = false;
                }
            }
        }
        checkError(exception);
        return false;
    }

    /**
     * Update settings.
     *
     * @param updateParams  RhapsodyUpdateParams
     * @return Success if the status code is 0, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean updateSettings(RhapsodyUpdateParams updateParams) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        // The argument order must match the native signature. All seven values are positional
        // strings, so swapping two of them is not caught by the compiler.
        int statusCode = GarraBexRhapsodySDKJNI.updateSettings(
                updateParams.getUserId(),
                updateParams.getAccessToken(),
                updateParams.getDeviceId(),
                updateParams.getDeviceType(),
                updateParams.getAppVersion(),
                updateParams.getOsVersion(),
                updateParams.getLocale(),
                exception);
        // The error check comes before the status check, so an error throws rather than returning
        // false.
        checkError(exception);
        // A nonzero status with no error set returns false instead of throwing.
        return statusCode == 0;
    }

    /**
     * Updates the settings including the friendly name specified.
     *
     * @param updateParams  RhapsodyUpdateParams
     * @return Success if the status code is 0, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean updateSettingsWithDevice(RhapsodyUpdateParams updateParams) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        // Same as updateSettings, except that the friendly name is inserted in third position.
        int statusCode = GarraBexRhapsodySDKJNI.updateSettingsWithDevice(
                updateParams.getUserId(),
                updateParams.getAccessToken(),
                updateParams.getFriendlyName(),
                updateParams.getDeviceId(),
                updateParams.getDeviceType(),
                updateParams.getAppVersion(),
                updateParams.getOsVersion(),
                updateParams.getLocale(),
                exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Login GarraBex Rhapsody account
     *
     * @param username Rhapsody username.
     * @param password Rhapsody user passwrod.
     * @return Login data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    LoginData login(String username, String password) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        LoginData loginData = GarraBexRhapsodySDKJNI.login(username, password, exception);
        checkError(exception);
        return loginData;
    }

    /**
     * Login GarraBex Rhapsody account
     *
     * @param token Rhapsody token.
     * @return Login data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    LoginData loginByToken(String token) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        LoginData loginData = GarraBexRhapsodySDKJNI.loginByToken(token, exception);
        checkError(exception);
        return loginData;
    }

    /**
     * Logout a GarraBex session.
     *
     * @param token Rhapsody token.
     * @return True if status code is 0, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean logout(String token) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        int statusCode = GarraBexRhapsodySDKJNI.logout(token, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Check if a track, album, or playlist is acknowledged as a favorite.
     *
     * @param id    ID of the track, album, or playlist.
     * @return true if acknowledges a favorite, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean isAcknowledgedFavorite(String id) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        FavoriteDataSet favoriteDataSet = GarraBexRhapsodySDKJNI.isAcknowledgedFavorite(new String[]{id}, exception);
        checkError(exception);
        // Only the first favorite entry is read, and a null entry counts as not acknowledged. The
        // result must hold at least one entry.
        return favoriteDataSet.getFavoriteData()[0] == null ? false : favoriteDataSet.getFavoriteData()[0].mbAcknowledged;
    }

    /**
     * Deletes an album, playlist, or a track from for a given id.
     *
     * @param id    ID for the object to be deleted
     * @return true if operation is successful, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean deleteItem(String id) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        // Success needs both conditions: no error set and a status code of zero.
        int statusCode = GarraBexRhapsodySDKJNI.deleteItem(id, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Adds an album or track from users collection.
     *
     * @param id    ID for the object to be added
     * @param type  Type of the object.
     * @return true if operation is successful, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean addItem(String id, String type) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        int statusCode = GarraBexRhapsodySDKJNI.addItem(id, type, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Removes an album or track from from users collection.
     *
     * @param id    ID for the object to be removed
     * @return true if operation is successful, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean removeItem(String id) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        int statusCode = GarraBexRhapsodySDKJNI.removeItem(id, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Clears an album or playlist of tracks for a given ID.
     *
     * @param id    Album or playlist ID.
     * @return True if operation is successful, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean clearItem(String id) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        int statusCode = GarraBexRhapsodySDKJNI.clearItem(id, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Un-favorites a track, album, or playlist.
     *
     * @param ids   ID of the favorite item.
     * @return True if status code is 0, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean removeFromFavorites(String ids) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        int statusCode = GarraBexRhapsodySDKJNI.removeFromFavorites(new String[]{ids}, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Deletes a playlist for a given ID.
     *
     * @param id    ID of the playlist.
     * @return True if operation is successful, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean deletePlaylist(String id) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        int statusCode = GarraBexRhapsodySDKJNI.deletePlaylist(id, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Creates an empty playlist.
     *
     * @param name  Name of the new playlist.
     * @return Playlist data set holding the new playlist.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    PlaylistDataSet createPlaylist(String name) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        PlaylistDataSet playlistDataSet = GarraBexRhapsodySDKJNI.createPlaylist(name, exception);
        checkError(exception);
        return playlistDataSet;
    }

    /**
     * Gives a playlist a new name.
     *
     * @param id    ID of the playlist.
     * @param name  The new name.
     * @return True if status code is 0, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean renamePlaylist(String id, String name) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        int statusCode = GarraBexRhapsodySDKJNI.renamePlaylist(id, name, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Check whether the new name for the playlist is available to use.
     *
     * @param id   ID of the playlist.
     * @param name The name of the playlist.
     * @return True if the name of the playlist in the response matches with the new name, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean checkPlaylistName(String id, String name) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        PlaylistDataSet playlistDataSet = GarraBexRhapsodySDKJNI.checkPlaylistName(id, name, exception);
        checkError(exception);
        // True only when the first returned playlist has exactly the requested name (equals is
        // case-sensitive). A null set or a null array gives false.
        return playlistDataSet != null && playlistDataSet.getPlaylistData() != null && playlistDataSet.getPlaylistData().length > 0 && playlistDataSet.getPlaylistData()[0].getName().equals(name);
    }

    /**
     * Check if an item has been acknowledged as a favorite.
     *
     * @param id    ID of the favorite item.
     * @return True if the favorite item exist and acknowledged, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean isFavoriteAcknowledged(String id) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        FavoriteDataSet favoriteDataSet = GarraBexRhapsodySDKJNI.isFavoriteAcknowledged(new String[]{id}, exception);
        checkError(exception);
        // Each level is null-checked, so a missing set, array or first entry yields false instead
        // of an exception. Only the first entry is read.
        return favoriteDataSet != null && favoriteDataSet.getFavoriteData() != null && favoriteDataSet.getFavoriteData()[0] != null && favoriteDataSet.getFavoriteData()[0].mbAcknowledged;
    }

    /**
     * Adds tracks to a playlist.
     *
     * @param id    Playlist ID.
     * @param trackIds  List of track ids.
     * @return True if status code is 0, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean addTracks(String id, String[] trackIds) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        int statusCode = GarraBexRhapsodySDKJNI.addTracks(id, trackIds, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Adds tracks to a playlist.
     *
     * @param playlistId Playlist ID.
     * @param trackId track id.
     * @return True if status code is 0, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean addTrackToPlaylist(String playlistId, String trackId) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        // The single track id is wrapped as a one-element array for the native call.
        int statusCode = GarraBexRhapsodySDKJNI.addTrackToPlaylist(playlistId, new String[]{trackId}, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Send feedback for a track, album, or playlist.
     *
     * @param id    ID of the track, album, or playlist.
     * @param context   Context of the feedback.
     * @param feedback {@link FeedbackEnum}.
     * @return True if status code is 0, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean sendFeedback(String id, String context, FeedbackEnum feedback) throws RhapsodyException {
        RhapsodyException exception = new RhapsodyException();
        // The feedback goes to the native layer as its int value. A null feedback fails here,
        // before the native call.
        int statusCode = GarraBexRhapsodySDKJNI.sendFeedback(new String[]{id}, context, feedback.getValue(), exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Favorite a track or album or playlist of tracks.
     *
     * @param id    ID of the track or album or playlist of tracks.
     * @return True if status code is 0, false else.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean addFavorite(String id) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        int statusCode = GarraBexRhapsodySDKJNI.addFavorite(new String[]{id}, exception);
        checkError(exception);
        return statusCode == 0;
    }

    /**
     * Checks for a list of tracks in users collection.
     *
     * @param id    ID passed to the SDK.
     * @param trackIds  List of track ids.
     * @return The result reported by the SDK.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    boolean checkTracks(String id, String[] trackIds) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        // The native boolean is returned unchanged. Because checkError runs first, an error throws
        // instead of producing false.
        boolean status = GarraBexRhapsodySDKJNI.checkTracks(id, trackIds, exception);
        checkError(exception);
        return status;
    }

    /**
     * Get a session with given session token.
     *
     * @param sessionToken  Session token.
     * @return Session data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    SessionData getSession(String sessionToken) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        SessionData sessionData = GarraBexRhapsodySDKJNI.getSession(sessionToken, exception);
        checkError(exception);
        return sessionData;
    }

    /**
     * Create a session for given master device id, user id and music token.
     *
     * @param masterDeviceId Master device id.
     * @param userId User id.
     * @param musicToken Music token.
     * @return session data.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    SessionData createSession(String masterDeviceId, String userId, String musicToken) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        SessionData sessionData = GarraBexRhapsodySDKJNI.createSession(masterDeviceId, userId, musicToken, exception);
        checkError(exception);
        return sessionData;
    }

    /**
     * Get a playlist and it's items with given playlist id and a limit.
     *
     * @param playlistId Playlist id.
     * @param limit Limit
     * @return PlaylistDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    PlaylistDataSet getPlaylist(String playlistId, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        PlaylistDataSet playlistDataSet = GarraBexRhapsodySDKJNI.getPlaylist(playlistId, limit, exception);
        checkError(exception);
        return playlistDataSet;
    }

    /**
     * Get the items of a playlist with given playlist id and some item ids.
     *
     * @param playlistId Playlist id.
     * @param itemIds Item ids.
     * @param limit Limit
     * @return PlaylistDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    PlaylistDataSet getPlaylistItems(String playlistId, String itemIds, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        // The itemIds string is passed unchanged as the only element of the array.
        PlaylistDataSet playlistDataSet = GarraBexRhapsodySDKJNI.getPlaylistItems(playlistId, new String[]{itemIds}, limit, exception);
        checkError(exception);
        return playlistDataSet;
    }

    /**
     * Get the account details of the logged-in user.
     *
     * @return AccountDetailsData.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    AccountDetailsData getAccountDetails() throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        AccountDetailsData accountDetailsData = GarraBexRhapsodySDKJNI.getAccountDetails(exception);
        checkError(exception);
        return accountDetailsData;
    }

    /**
     * Gets the list of tracks for a given track ID(s).
     *
     * @param trackIds  IDs of the tracks to be fetched.
     * @param offset    Not used.
     * @param limit     Not used.
     * @return Track Data Set containing track data for the given track ID(s).
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    TrackDataSet getTracksByIds(String[] trackIds, int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        // Offset and limit are not forwarded; only the ids reach the native call.
        TrackDataSet trackDataSet = GarraBexRhapsodySDKJNI.getTracksByIds(trackIds, exception);
        checkError(exception);
        return trackDataSet;
    }

    /**
     * Get a page of albums.
     *
     * @param offset Offset
     * @param limit Limit
     * @return AlbumDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    AlbumDataSet getAlbumsPage(int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        AlbumDataSet albumDataSet =  GarraBexRhapsodySDKJNI.getAlbumsPage(offset, limit, exception);
        checkError(exception);
        return albumDataSet;
    }

    /**
     * Get a list of genres for a page.
     *
     * @param nextPage Location of the list or next page of the list to fetch.
     * @return GenreDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    GenreDataSet getGenre(String nextPage) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        GenreDataSet genreDataSet = GarraBexRhapsodySDKJNI.getGenre(nextPage, exception);
        checkError(exception);
        return genreDataSet;
    }

    /**
     * Get a list of posts.
     *
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @return PostDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    PostDataSet getPostsPage(int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        PostDataSet postDataSet = GarraBexRhapsodySDKJNI.getPostsPage(offset, limit, exception);
        checkError(exception);
        return postDataSet;
    }

    /**
     * Get the list of available albums by genre.
     *
     * @param id ID of the specific genre.
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @return AlbumDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    AlbumDataSet getAlbumsByGenre(String id, int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        AlbumDataSet albumDataSet = GarraBexRhapsodySDKJNI.getAlbumsByGenre(new String[]{id}, offset, limit, exception);
        checkError(exception);
        return albumDataSet;
    }

    /**
     * Gets the list of available artists.
     *
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @return ArtistDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    ArtistDataSet getArtistsPage(int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        ArtistDataSet artistDataSet = GarraBexRhapsodySDKJNI.getArtistsPage(offset, limit, exception);
        checkError(exception);
        return artistDataSet;
    }

    /**
     * Gets the list of tracks for a given album.
     *
     * @param key ID of the album.
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @return TrackDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    TrackDataSet getTracksOfAlbum(String key, int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        TrackDataSet trackDataSet = GarraBexRhapsodySDKJNI.getTracksOfAlbum(key, offset, limit, exception);
        checkError(exception);
        return trackDataSet;
    }

    /**
     * Gets the list of posts for a given post ID.
     *
     * @param id ID of a post.
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @return PostDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    PostDataSet getPostsByIds(String id, int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        PostDataSet postDataSet = GarraBexRhapsodySDKJNI.getPostsByIds(new String[]{id}, offset, limit, exception);
        checkError(exception);
        return postDataSet;
    }

    /**
     * Gets the list of posts for a given Artist Alias.
     *
     * @param alias Artist alias.
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @return PostDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    PostDataSet getPostsByAlias(String alias, int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        PostDataSet postDataSet = GarraBexRhapsodySDKJNI.getPostsByAlias(new String[]{alias}, offset, limit, exception);
        checkError(exception);
        return postDataSet;
    }

    /**
     * Get a list of tracks, albums, or playlists that is marked as favorite, depending on the favoritetype specified.
     *
     * @param typeEnum {@link TypeEnum}.
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @param descending True for descending order, false for ascending order.
     * @return FavoriteDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    FavoriteDataSet getFavorites(TypeEnum typeEnum, int offset, int limit, boolean descending) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        // The type is passed as the enum object, unlike sortEnum and feedback, which are sent as
        // int values.
        FavoriteDataSet favoriteDataSet = GarraBexRhapsodySDKJNI.getFavorites(typeEnum, offset, limit, descending, exception);
        checkError(exception);
        return favoriteDataSet;
    }

    /**
     * Search for tracks, albums, or playlists.
     *
     * @param q Search query.
     * @param type {@link TypeEnum}.
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @return SearchDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    SearchDataSet search(String q, TypeEnum type, int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        SearchDataSet searchDataSet = GarraBexRhapsodySDKJNI.search(q, type, offset, limit, exception);
        checkError(exception);
        return searchDataSet;
    }

    /**
     * Get multiple genres in one request.
     *
     * @param ids IDs of the genres.
     * @param nextPage Location of the list or next page of the list to fetch.
     * @return GenreDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    GenreDataSet getGenres(String[] ids, String nextPage) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        GenreDataSet genreDataSet = GarraBexRhapsodySDKJNI.getGenres(ids, nextPage, exception);
        checkError(exception);
        return genreDataSet;
    }

    /**
     * Gets an album for a given key.
     *
     * @param key Album ID.
     * @return AlbumDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    AlbumDataSet getAlbum(String key) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        // The single key is wrapped as a one-element array, as in the other by-id lookups below.
        AlbumDataSet albumDataSet = GarraBexRhapsodySDKJNI.getAlbum(new String[]{key}, exception);
        checkError(exception);
        return albumDataSet;
    }

    /**
     * Gets an album for a given key in a given range.
     *
     * @param key Album ID.
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @param rangeEnum {@link RangeEnum}.
     * @return AlbumDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    AlbumDataSet getAlbumsByRange(String key, int offset, int limit, RangeEnum rangeEnum) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        AlbumDataSet albumDataSet = GarraBexRhapsodySDKJNI.getAlbumsByRange(new String[]{key}, offset, limit, rangeEnum, exception);
        checkError(exception);
        return albumDataSet;
    }

    /**
     * Get the list of available artist for a given key in a given range.
     *
     * @param id ID of a specific artist.
     * @param limit Maximum number of items to be returned.
     * @param offset Index of item to be fetched.
     * @param rangeEnum {@link RangeEnum}.
     * @return ArtistDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    ArtistDataSet getArtistsByRange(String id, int limit, int offset, RangeEnum rangeEnum) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        // This method takes limit before offset, but the native call takes offset before limit.
        // Callers must follow this method's order.
        ArtistDataSet artistDataSet = GarraBexRhapsodySDKJNI.getArtistsByRange(new String[]{id}, offset, limit, rangeEnum, exception);
        checkError(exception);
        return artistDataSet;
    }

    /**
     * Gets the list of available tracks for a given ID.
     *
     * @param key Artist ID.
     * @param offset Index of item to be fetched.
     * @param limit Maximum number of items to be returned.
     * @return TrackDataSet.
     * @throws RhapsodyException If there is an error throws RhapsodyException
     */
    TrackDataSet getTracksByIdPage(String key, int offset, int limit) throws RhapsodyException{
        RhapsodyException exception = new RhapsodyException();
        // The key is passed as a one-element array, and offset and limit select the page.
        TrackDataSet trackDataSet = GarraBexRhapsodySDKJNI.getTracksByIdPage(new String[]{key}, offset, limit, exception);
        checkError(exception);
        return trackDataSet;
    }
}
