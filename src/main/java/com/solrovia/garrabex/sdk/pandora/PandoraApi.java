/*
 * Public facade for the Pandora integration. It is a lazily created singleton whose every public
 * method forwards straight to the shared PandoraSingleton controller and returns that result
 * unchanged. Tokens, login state, the current track and collection, and the partner device
 * therefore all live in the controller, not here. The only state of its own is a listener list
 * seeded at construction. No method validates its arguments, so null or empty input reaches the
 * controller as given.
 */
package com.solrovia.garrabex.sdk.pandora;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.models.CategoryType;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.DiscoveryData;
import com.solrovia.garrabex.sdk.pandora.models.LoginData;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCredentials;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.pandora.models.SearchDataSet;
import com.solrovia.garrabex.sdk.pandora.models.StationData;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import app.pandora.Resettable;
import app.pandora.SortField;
import app.pandora.ThumbRating;

public class PandoraApi {

    /**
     * Raw list seeded by the constructor with the PandoraMediaCallbacks singleton. getListeners
     * hands out this same list, so changes a caller makes are seen by every other holder.
     */
    private final List listeners = new ArrayList();

    /**
     * Fetched once when the facade is built. Every delegating method shares this one controller,
     * which is why calls made through different methods see the same session.
     */
    private final PandoraSingleton controller = PandoraSingleton.getInstance();

    /**
     * The instance is created on the first call, when the JVM initialises ApiInstanceHolder. Class
     * initialisation runs once and is thread-safe, so no locking is needed here.
     */
    public static PandoraApi getInstance() {
        return ApiInstanceHolder.instance;
    }

    public boolean isAuthenticated() {
        // Same controller check as isConnected, so the two always agree.
        return controller.hasValidTokens();
    }

    public boolean isPremium() {
        return controller.isPremium();
    }

    public boolean isInitialized() {
        return controller.hasPartnerDevice();
    }

    public LoginData login(String username, String password) {
        // Credentials go through untouched, and the returned LoginData is whatever the controller
        // produced for them.
        return controller.loginWithCredentials(username, password);
    }

    public void logout() {
        controller.pauseTrack();
    }

    public void addListener(Resettable listener) {
        // The listener is handed only to the controller as its progress listener; the local
        // listeners list is left unchanged.
        controller.setProgressListener(listener);
    }

    public void loadSeeds(String[] ids) {
        // A freshly created, empty PandoraException travels with the ids to the controller.
        controller.removeFromCollection(ids, new PandoraException());
    }

    public void removeCollection(PandoraCollection collection, String featureType) {
        // getId is called directly, so a null collection throws NullPointerException here.
        // featureType fills both middle argument slots.
        controller.setStationDetails(collection.getId(), featureType, featureType, new PandoraException());
    }

    public void refresh() {
        controller.stopPlayerIfActive();
    }

    public void clearCache() {
        controller.refreshTrackStatus();
    }

    public void handleError(PandoraException exception) {
        controller.setLastError(exception);
    }

    public void updateSettings(ThumbRating rating) throws PandoraException {
        // PandoraException is unchecked, so the throws clause documents the failure rather than
        // forcing callers to handle it.
        controller.setFeedback(rating);
    }

    public void setPlaybackEnabled(boolean enabled) {
        controller.setFeatureEnabled(enabled);
    }

    public void setCallback(ZoneId zone) {
        controller.notifyPlaybackStarted(zone);
    }

    public void setPlaylist(DeviceGroup pandoraDevice, List deviceList) {
        // The group and its device list reach the controller together in one call.
        controller.setPartnerDevice(pandoraDevice, deviceList);
    }

    public void setTrackInfo(SortField sort) {
        controller.setSortOrder(sort);
    }

    public void initialize() {
        controller.clearMediaSession();
    }

    public void logoutUser() {
        controller.logout();
    }

    public PlaybackError openCollection(PandoraCollection collection, ZoneId zone) {
        return controller.switchCollection(collection, zone);
    }

    public void reconnect() {
        controller.resetPlayer();
    }

    public void updateCredentials(String email, String userId) {
        // Argument order matters: email goes first and userId second.
        controller.updateTokens(email, userId);
    }

    public void reorderCollections(PandoraCollection[] collections) {
        controller.setCollections(collections);
    }

    public void reportError(String errorMessage, String logFile, PandoraException exception) {
        // The message, log file name and exception are forwarded in that order, with no
        // formatting.
        controller.createStation(errorMessage, logFile, exception);
    }

    public LoginData getLoginData() {
        return controller.refreshLogin();
    }

    public void clearSession() {
        controller.clearCodeVerifier();
    }

    public PlaybackError fetchCollectionStream(PandoraCollection collection, ZoneId zone) {
        return controller.playCollection(collection, zone);
    }

    public String getEncryptedToken() throws NoSuchAlgorithmException {
        // Any NoSuchAlgorithmException raised by the controller propagates to the caller
        // unchanged.
        return controller.buildAuthorizationUrl();
    }

    public String getCodeVerifier() {
        return controller.getCodeVerifier();
    }

    public String getUsername() {
        return controller.getUsername();
    }

    public String getPartnerId() {
        // Returns the same value as getUsername, since both read the controller's username.
        return controller.getUsername();
    }

    public DiscoveryData getDiscoveryData(CategoryType categoryType, PandoraException exception) {
        return controller.getDiscovery(categoryType, exception);
    }

    public long getTimestamp() {
        return controller.getPlaybackPosition();
    }

    public List getListeners() {
        // Returns the live list, not a copy.
        return listeners;
    }

    public CollectionDataSet getCollectionDataSet(int[] ints, int offset, int limit, int page, int featureFlag, PandoraException exception) {
        // The id array and the paging values are forwarded in their given order; the controller
        // decides how offset, limit and page combine.
        return controller.getCollections(ints, offset, limit, page, featureFlag, exception);
    }

    public PandoraException getLastError() {
        return controller.getLastError();
    }

    public PandoraMediaInfo getMediaInfo() {
        return controller.getCurrentTrack();
    }

    public ThumbRating getUserInfo() {
        return controller.getThumbRating();
    }

    public PandoraCollection getCurrentCollection() {
        return controller.getCurrentCollection();
    }

    public StationData getStation(PandoraException exception) {
        return controller.fetchStationData(exception);
    }

    public String getRefreshToken() {
        return controller.getRefreshToken();
    }

    public DeviceGroup getPlaylist() {
        return controller.getPartnerDevice();
    }

    public SearchDataSet search(String query, int[] limits, int sortOrder, int count, PandoraException exception) {
        // Query, limits and sort values pass through unchanged, along with the caller's exception
        // object.
        return controller.searchStations(query, limits, sortOrder, count, exception);
    }

    public ZoneId getListener() {
        return controller.getCurrentSource();
    }

    public SortField getCurrentTrack() {
        return controller.getSortOrderValue();
    }

    public void cancelPending() {
        controller.clearDeviceAssociation();
    }

    public boolean start(Context context, PandoraCredentials credentials, DeviceGroup pandoraDevice) {
        // The boolean result is the controller's own initialize outcome for this context,
        // credentials and device group.
        return controller.initialize(context, credentials, pandoraDevice);
    }

    public boolean isConnected() {
        // Same token check as isAuthenticated.
        return controller.hasValidTokens();
    }

    public boolean isStreaming() {
        // Reports the controller's initialised flag, whereas isInitialized reports whether a
        // partner device is set.
        return controller.isInitialized();
    }

    private PandoraApi() {
        // Runs once through the holder, so the callbacks singleton is added exactly once.
        listeners.add(PandoraMediaCallbacks.getInstance());
    }

    private abstract static class ApiInstanceHolder {
        /**
         * Abstract and never instantiated; it exists only to hold the lazily initialised field.
         */
        private static final PandoraApi instance = new PandoraApi();
    }
}
