package com.solrovia.garrabex.sdk.brivalor;

import android.content.Context;

import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.LoginDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.SearchDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Station;
import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.StationTrackDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Track;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.TrackPlaylistDataSet;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.List;

import brivalor.PlaybackListener;
import brivalor.StationCollection;

/**
 * Public face of the package-private BrivaLorPlaybackController for BrivalorManager. Paging
 * arguments arrive in the order the screens pass them (limit before offset, except where noted)
 * and go to the controller as offset, limit. Remembers which BrivaLor source it last started, so
 * preset code can ask what is playing.
 */
public class ControllerHelper {

    private final BrivaLorPlaybackController controller;
    private volatile MediaSource sourceType;

    private ControllerHelper() {
        controller = BrivaLorPlaybackController.getInstance();
    }

    private static abstract class InstanceHolder {
        private static final ControllerHelper instance = new ControllerHelper();
    }

    public static ControllerHelper getInstance() {
        return InstanceHolder.instance;
    }

    public Station getStation() {
        return controller.getCurrentStation();
    }

    public Track getCurrentTrack() {
        return controller.getCurrentTrack();
    }

    public int getTrackIndex() {
        return controller.getQueueIndex();
    }

    /**
     * The tracks provider of the current track, or null without one.
     */
    public String getCurrentTrackId() {
        return controller.getCurrentTracksProvider();
    }

    /**
     * Radio page: offset first, then limit.
     */
    public StationCollection getTrackPage(int offset, int limit) throws BrivaLorException {
        return controller.getStationCollection(limit, offset);
    }

    public RepeatMode getRepeatMode() {
        return controller.getRepeatMode();
    }

    public TrackDataSet getTracks(String albumId, int limit, int offset) throws BrivaLorException {
        return controller.getTracks(albumId, offset, limit);
    }

    /**
     * Name of the signed-in user, "" when none.
     */
    public String getAccessToken() {
        return controller.getUsername();
    }

    public void initialize(Context context, String packageName) {
        controller.init(context, packageName);
    }

    public boolean isFavorite(String stationId) {
        return controller.isFavorite(stationId);
    }

    public boolean isLoggedIn() {
        return controller.isLoggedIn();
    }

    /**
     * True from a successful play request until stop.
     */
    public boolean isPlaying() {
        return sourceType != null;
    }

    public void stop() {
        sourceType = null;
        controller.logout();
    }

    public void setStreamQuality(PlaybackListener listener) {
        controller.setPlaybackListener(listener);
    }

    public SearchDataSet search(String query, int[] types, int limit, int offset) throws BrivaLorException {
        return controller.search(query, types, offset, limit);
    }

    public void setListener(ZoneId zone) {
        PlayerFacade.getInstance().registerZoneListener(controller, zone);
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        controller.setRepeatMode(repeatMode);
    }

    public void setShuffle(boolean shuffle) {
        controller.setShuffle(shuffle);
    }

    /**
     * The shuffle state of the track queue.
     */
    public boolean isInitialized() {
        return controller.isShuffle();
    }

    public PlaybackError playStation(Station station, ZoneId zone) throws BrivaLorException {
        PlaybackError error = controller.playStation(station, zone);
        if (error == PlaybackError.NO_ERROR) {
            sourceType = MediaSource.BRIVALOR_RADIO;
        }
        return error;
    }

    public PlaybackError playTracks(List tracks, int startIndex, boolean repeat, ZoneId zone, boolean shuffle) {
        PlaybackError error = controller.playTracksAtIndex(tracks, startIndex, repeat, zone, shuffle);
        if (error == PlaybackError.NO_ERROR) {
            sourceType = MediaSource.BRIVALOR_TRACK;
        }
        return error;
    }

    public void release() {
        controller.release(controller.getZoneOrDefault());
    }

    /**
     * Adds a station to the favourites; false when it was one already or could not be stored.
     */
    public boolean authenticate(String stationId, String title, String category) {
        return controller.addFavorite(stationId, title, category);
    }

    public PlaybackError playQueue(List tracks, boolean playImmediately, ZoneId zone) {
        PlaybackError error = controller.replaceTracks(tracks, playImmediately, zone);
        if (error == PlaybackError.NO_ERROR) {
            sourceType = MediaSource.BRIVALOR_TRACK;
        }
        return error;
    }

    public LoginDataSet loginWithToken(String authorizationCode) throws BrivaLorException {
        return controller.login(authorizationCode);
    }

    public LoginDataSet refreshLogin() throws BrivaLorException {
        return controller.refreshLogin();
    }

    /**
     * Removes a station from the favourites; false when it could not be removed.
     */
    public boolean isFollowing(String stationId) {
        return controller.removeFavorite(stationId);
    }

    public TrackDataSet getPlaylistTracks(String playlistId, int limit, int offset) throws BrivaLorException {
        return controller.getTrackDataSet(playlistId, offset, limit);
    }

    public AlbumDataSet getArtistAlbums(String artistId, int limit, int offset) throws BrivaLorException {
        return controller.getArtistAlbums(artistId, offset, limit);
    }

    public MediaSource getSourceType() {
        return sourceType;
    }

    public String getStreamUrl(String brivalorId, String playlistId) throws BrivaLorException {
        return controller.getPlaylistId(brivalorId, playlistId);
    }

    /**
     * The charts of the user's region.
     */
    public PlaylistDataSet getPlaylists() throws BrivaLorException {
        return controller.getLibraryPlaylists();
    }

    /**
     * Package name of the BrivaLor app.
     */
    public String getUserName() {
        return controller.getPackageName();
    }

    public StationDataSet getStations() {
        return controller.getFavoriteStations();
    }

    public PlaylistDataSet getPlaylistsOf(String id, int limit, int offset) throws BrivaLorException {
        return controller.getPlaylist(id, offset, limit);
    }

    public CategoryDataSet getCategories(int limit, int offset) throws BrivaLorException {
        return controller.getCategories(offset, limit);
    }

    /**
     * Offset first, then limit.
     */
    public AlbumDataSet getAlbums(int offset, int limit) throws BrivaLorException {
        return controller.getNewAlbums(offset, limit);
    }

    public StationDataSet getStationsByCategory(String category) {
        return controller.getStationsByCategory(category);
    }

    public TrackDataSet getChartTracks(int limit, int offset) throws BrivaLorException {
        return controller.getNewTracks(offset, limit);
    }

    /**
     * Limit first, then offset, as the playlist screens' load task hands them on.
     */
    public PlaylistDataSet getChartPlaylists(int limit, int offset) throws BrivaLorException {
        return controller.getTopPlaylists(offset, limit);
    }

    /**
     * Limit first, then offset, as the playlist screens' load task hands them on.
     */
    public PlaylistDataSet getFeaturedPlaylists(int limit, int offset) throws BrivaLorException {
        return controller.getFeaturedPlaylists(offset, limit);
    }

    /**
     * The station's whole track set; paging does not apply to station tracks.
     */
    public TrackDataSet getStationTracks(String stationId, int limit, int offset) throws BrivaLorException {
        StationTrackDataSet stationTracks = controller.getStationTracks(stationId);
        return stationTracks != null ? stationTracks.getTrackDataSet() : null;
    }

    /**
     * The new-hits playlists.
     */
    public PlaylistDataSet getFavoritePlaylists() throws BrivaLorException {
        return controller.getUserPlaylists();
    }

    public TrackPlaylistDataSet getTrackPlaylists(String playlistId) throws BrivaLorException {
        return controller.getTrackPlaylist(playlistId);
    }

    public CategoryDataSet getCategoryPage(int limit, int offset) throws BrivaLorException {
        return controller.getCategoryList(offset, limit);
    }

    /**
     * Offset first, then limit.
     */
    public AlbumDataSet getAlbumsByQuery(String categoryId, int offset, int limit) throws BrivaLorException {
        return controller.getAlbumList(categoryId, offset, limit);
    }
}
