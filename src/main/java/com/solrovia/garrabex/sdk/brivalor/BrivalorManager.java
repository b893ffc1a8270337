/*
 * Exposes the BrivaLor features through one lazily built instance. Every method other than
 * getInstance and getSessions forwards its arguments unchanged to the ControllerHelper singleton
 * and returns its result, adding no checks, caching or conversion. The constructor also fills a
 * list with the track and radio AuthenticatedPlayer singletons, in that order, and getSessions
 * hands that list out. BrivaLorException and any other exception from ControllerHelper pass
 * straight through to the caller.
 */
package com.solrovia.garrabex.sdk.brivalor;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.LoginDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.SearchDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Station;
import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Track;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.TrackPlaylistDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.ArrayList;
import java.util.List;

import brivalor.PlaybackListener;
import brivalor.StationCollection;

/**
 * An abstraction of the BrivaLor SDK controller service.
 */
public class BrivalorManager {
    /**
     * Fetched once in the constructor, so every method talks to the same ControllerHelper object
     * for the life of the manager.
     */
    private final ControllerHelper service;
    /**
     * A raw List holding the track mode first and the radio mode second. getSessions returns this
     * list itself, not a copy, so a caller that changes it changes what later callers see.
     */
    private final List sessions = new ArrayList();

    /**
     * Private, so the holder is the only place an instance is made.
     */
    private BrivalorManager() {
        service = ControllerHelper.getInstance();
        sessions.add(BrivaLorTrackMode.getInstance());
        sessions.add(BrivaLorRadioMode.getInstance());
    }

    /**
     * The static initializer runs on the first getInstance call, so ControllerHelper and both
     * modes are fetched then, not when this class loads.
     */
    private static abstract class InstanceHolder {
        private static final BrivalorManager instance;
        static {
            instance = new BrivalorManager();
        }
    }

    public static BrivalorManager getInstance() {
        return InstanceHolder.instance;
    }

    public List getSessions() {
        return sessions;
    }

    public Station getStation() {
        return service.getStation();
    }

    public Track getCurrentTrack() {
        return service.getCurrentTrack();
    }

    public int getTrackIndex() {
        return service.getTrackIndex();
    }

    public String getCurrentTrackId() {
        return service.getCurrentTrackId();
    }

    public StationCollection getTrackPage(int trackIndex, int trackOffset) throws BrivaLorException {
        return service.getTrackPage(trackIndex, trackOffset);
    }

    public RepeatMode getRepeatMode() {
        return service.getRepeatMode();
    }


    /**
     * Paging arguments pass through unchanged here and in the other paged getters, so whether
     * indexes start at zero, and any size limit, is decided by ControllerHelper.
     */
    public TrackDataSet getTracks(String trackUrl, int pageIndex, int pageSize) throws BrivaLorException {
        return service.getTracks(trackUrl, pageIndex, pageSize);
    }

    public String getAccessToken() {
        return service.getAccessToken();
    }

    /**
     * The context and listenerId are forwarded without being stored here, so only ControllerHelper
     * keeps them.
     */
    public void initialize(Context context, String listenerId) {
        service.initialize(context, listenerId);
    }

    public boolean isFavorite(String trackId) {
        return service.isFavorite(trackId);
    }

    public boolean isLoggedIn() {
        return service.isLoggedIn();
    }

    public boolean isPlaying() {
        return service.isPlaying();
    }

    public void stop() {
        service.stop();
    }

    public void setStreamQuality(PlaybackListener listener) {
        service.setStreamQuality(listener);
    }

    /**
     * The media array reference itself is forwarded, not a copy.
     */
    public SearchDataSet search(String key, int[] media, int pageIndex, int pageSize) throws BrivaLorException {
        return service.search(key, media, pageIndex, pageSize);
    }

    public void setListener(ZoneId listener) {
        service.setListener(listener);
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        service.setRepeatMode(repeatMode);
    }

    public void setShuffle(boolean mode) {
        service.setShuffle(mode);
    }

    public boolean isInitialized() {
        return service.isInitialized();
    }

    /**
     * Failures can come back two ways, as a returned PlaybackError or as a thrown
     * BrivaLorException, so callers must handle both.
     */
    public PlaybackError playStation(Station station, ZoneId listener) throws BrivaLorException {
        return service.playStation(station, listener);
    }

    /**
     * Unlike playStation, this declares no checked exception, so problems surface through the
     * returned PlaybackError or unchecked exceptions.
     */
    public PlaybackError playTracks(List tracks, int playIndex, boolean isShuffle, ZoneId playItemCompletedListener, boolean getPlayerFlag) {
        return service.playTracks(tracks, playIndex, isShuffle, playItemCompletedListener, getPlayerFlag);
    }

    /**
     * Only forwards the release. The manager and its sessions list remain, so getInstance still
     * returns this same object afterwards.
     */
    public void release() {
        service.release();
    }

    /**
     * The region string is passed through as is and is not checked against BrivaLorConstants.Region
     * here.
     */
    public boolean authenticate(String solroviaUserName, String sessionToken, String region) {
        return service.authenticate(solroviaUserName, sessionToken, region);
    }

    public PlaybackError playQueue(List queue, boolean getPlayerFlag, ZoneId currentItemChangedListener) {
        return service.playQueue(queue, getPlayerFlag, currentItemChangedListener);
    }

    public LoginDataSet loginWithToken(String token) throws BrivaLorException {
        return service.loginWithToken(token);
    }

    public LoginDataSet refreshLogin() throws BrivaLorException {
        return service.refreshLogin();
    }

    public boolean isFollowing(String playlistId) {
        return service.isFollowing(playlistId);
    }

    public TrackDataSet getPlaylistTracks(String playlistId, int pageIndex, int pageSize) throws BrivaLorException {
        return service.getPlaylistTracks(playlistId, pageIndex, pageSize);
    }

    public AlbumDataSet getArtistAlbums(String artistId, int pageIndex, int pageSize) throws BrivaLorException {
        return service.getArtistAlbums(artistId, pageIndex, pageSize);
    }

    public MediaSource getSourceType() {
        return service.getSourceType();
    }

    /**
     * contentKind is a plain String, and no conversion from BrivaLorConstants.ContentKind happens
     * here, so callers supply the text ControllerHelper expects.
     */
    public String getStreamUrl(String contentKind, String trackId) throws BrivaLorException {
        return service.getStreamUrl(contentKind, trackId);
    }

    public PlaylistDataSet getPlaylists() throws BrivaLorException {
        return service.getPlaylists();
    }

    public String getUserName() {
        return service.getUserName();
    }

    public StationDataSet getStations() {
        return service.getStations();
    }

    /**
     * playlistType is an int, not BrivaLorConstants.PlaylistType; the values are forwarded without
     * mapping.
     */
    public PlaylistDataSet getPlaylistsOf(String playlistId, int playlistType, int i) throws BrivaLorException {
        return service.getPlaylistsOf(playlistId, playlistType, i);
    }

    public CategoryDataSet getCategories(int pageIndex, int pageSize) throws BrivaLorException {
        return service.getCategories(pageIndex, pageSize);
    }

    public AlbumDataSet getAlbums(int pageIndex, int pageSize) throws BrivaLorException {
        return service.getAlbums(pageIndex, pageSize);
    }

    /**
     * getStations and this method declare no BrivaLorException, unlike the other data-set getters
     * here, so callers get no checked error from either.
     */
    public StationDataSet getStationsByCategory(String categoryId) {
        return service.getStationsByCategory(categoryId);
    }

    /**
     * Takes limit before offset, the reverse of the index-then-size order most paged getters here
     * use, so check the argument order when swapping one call for another.
     */
    public TrackDataSet getChartTracks(int limit, int offset) throws BrivaLorException {
        return service.getChartTracks(limit, offset);
    }

    public PlaylistDataSet getChartPlaylists(int pageIndex, int pageSize) throws BrivaLorException {
        return service.getChartPlaylists(pageIndex, pageSize);
    }

    public PlaylistDataSet getFeaturedPlaylists(int pageIndex, int pageSize) throws BrivaLorException {
        return service.getFeaturedPlaylists(pageIndex, pageSize);
    }

    public TrackDataSet getStationTracks(String stationId, int pageIndex, int pageSize) throws BrivaLorException {
        return service.getStationTracks(stationId, pageIndex, pageSize);
    }

    public PlaylistDataSet getFavoritePlaylists() throws BrivaLorException {
        return service.getFavoritePlaylists();
    }

    public TrackPlaylistDataSet getTrackPlaylists(String trackPlaylistTitle) throws BrivaLorException {
        return service.getTrackPlaylists(trackPlaylistTitle);
    }

    public CategoryDataSet getCategoryPage(int categoryIndex, int categoryOffset) throws BrivaLorException {
        return service.getCategoryPage(categoryIndex, categoryOffset);
    }

    /**
     * The query string reaches ControllerHelper untouched; no trimming or null check happens in
     * this class.
     */
    public AlbumDataSet getAlbumsByQuery(String query, int pageIndex, int pageSize) throws BrivaLorException {
        return service.getAlbumsByQuery(query, pageIndex, pageSize);
    }
}
