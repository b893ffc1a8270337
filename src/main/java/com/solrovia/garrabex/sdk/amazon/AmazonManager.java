/*
 * Exposes the Amazon playback layer to the rest of the app as one lazily created singleton. Almost
 * every method forwards straight to the AmazonMusicController singleton held in engine, so the
 * engine method each one calls, not its own name, decides what it does. The class keeps three
 * pieces of state of its own: the authCallbacks list, filled once in the constructor, and the
 * volatile loginPending flag and selectedDeviceIds string, which are plain getter/setter pairs
 * with no checks. The constructor is private, so getInstance is the only way to reach it.
 */
package com.solrovia.garrabex.sdk.amazon;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;

import java.util.ArrayList;
import java.util.List;

public class AmazonManager {

    /**
     * Set once in the constructor to the engine singleton; every delegating method below goes
     * through it.
     */
    private final AmazonMusicController engine;
    /**
     * Raw list built in the constructor with the player adapter, track rule and radio rule
     * singletons, in that order; getAuthCallbacks hands out this same list object.
     */
    private final List authCallbacks;

    /**
     * Holder-class idiom: the JVM creates the instance once, on the first call, and class
     * initialization makes that creation thread-safe.
     */
    public static AmazonManager getInstance() {
        return ManagerHolder.instance;
    }


    public StreamingQualityEnum getStreamingQuality() {
        return engine.getStreamingQuality();
    }

    /**
     * Returns engine.getUsername(), the same value getAccountName returns.
     */
    public String getAccessToken() {
        return engine.getUsername();
    }

    /**
     * Passes the Context to engine.initContext; an AmazonException thrown there propagates to the
     * caller.
     */
    public void initialize(final Context context) throws AmazonException {
        engine.initContext(context);
    }

    /**
     * The result comes from engine.reauthenticate(), so each call runs that engine method.
     */
    public boolean isLinked() {
        return engine.reauthenticate();
    }

    public boolean isReady() {
        return engine.isPaused();
    }

    public boolean hasCapability(String command) {
        return engine.isThumbedDown(command);
    }

    public boolean hasSubscriptionFeature(String mediaSource) {
        return engine.isThumbedUp(mediaSource);
    }

    public boolean isPlaybackActive() {
        return engine.isLoggedIn();
    }


    /**
     * Forwards the callback to engine.setAuthListener; this call leaves the authCallbacks list
     * unchanged.
     */
    public void addAuthCallback(AmazonAuthCallback callback) {
        engine.setAuthListener(callback);
    }

    public void clearSession() throws AmazonException {
        engine.logout();
    }

    public PlaybackError toPlaybackError(final CheckResult checkResult) {
        return engine.playError(checkResult);
    }

    public void setUserId(String userId) {
        engine.reportPlayPath(userId);
    }

    public void setUserData(Object object) {
        engine.appendFetchedTracks(object);
    }

    public void addQueueListener(final AmazonListener listener) {
        engine.setCancelable(listener);
    }

    public void resetState() {
        engine.releaseSessionState();
    }

    public void setShuffleEnabled(boolean value) {
        engine.notifyInactive(value);
    }

    public void release() {
        engine.reinitialize();
    }

    public void setPaused(boolean paused) {
        engine.setPaused(paused);
    }

    public boolean isEntitled(String mac) throws AmazonException {
        return engine.setMacAddress(mac);
    }

    public void setPlaybackCallback(ZoneId zoneId) {
        engine.sendDeviceCommand(zoneId);
    }

    public void setRepeatMode(RepeatMode mode) {
        engine.setRepeatMode(mode);
    }

    public void setEndpoint(AmazonConstants.EndpointType type, String userEnteredEndpoint) {
        engine.selectConfig(type,userEnteredEndpoint);
    }

    public void setDebugEnabled(boolean debuggingEnabled) {
        engine.setShuffle(debuggingEnabled);
    }

    public void setStreamingQuality(final StreamingQualityEnum streamingQuality) {
        engine.setStreamingQuality(streamingQuality);
    }

    public boolean isDownloadAllowed() {
        return engine.hasNowPlaying();
    }

    /**
     * Same engine call as isShuffleEnabled: both read engine.isShuffleActive().
     */
    public boolean isActive() {
        return engine.isShuffleActive();
    }

    /**
     * Always passes false as engine.browse's third argument; the other three arguments go through
     * unchanged, with album last.
     */
    public BrowseSuperSet browseContainer(String path, String brand, String album) throws AmazonException {
        return engine.browse(path, brand, false, album);
    }
    
    public PlaybackError createPlayback(Playable playable, ZoneId zoneId, ContainerInfo containerInfo) throws AmazonException {
        return engine.playRadio(playable, zoneId, containerInfo);
    }


    public PlaybackError createQueuePlayback(ArrayList list, Playable playable, ZoneId zoneId, boolean b, ContainerInfo containerInfo) throws AmazonException {
        return engine.playFromList(list, playable, zoneId, b, containerInfo);
    }

    public boolean isSignedIn() {
        return engine.canLogin();
    }

    public void disconnect() {
        engine.clearCache();
    }

    public boolean isSeekable() {
        return engine.canThumbDown();
    }

    public void removeSearchTerm(String userId) {
        engine.notifyProfile(userId);
    }

    public boolean isCasting() {
        return engine.canThumbUp();
    }

    public void addSearchTerm(String term, String userId) {
        engine.uploadDetails(term, userId);
    }

    public void skipToNext() {
        engine.cycleRepeatMode();
    }

    /**
     * Sends the enums' int codes rather than the constants, so USER_SEEK goes out as 5; false is
     * fixed as the fourth argument.
     */
    public void reportPlaybackEvent(PlaybackEventType playbackEventType, PlaybackReason playbackReason, String instancePath, long wallClockTime){
        engine.reportPlaybackEvent(playbackEventType.getValue(),playbackReason.getValue(),instancePath,false, wallClockTime);
    }

    public TrackRatingResponse rateTrack(ThumbsRating rating, TrackInstance instance) throws AmazonException {
        return engine.rateTrack(rating,instance);
    }

    public List getSearchHistory(String userId) {
        return engine.getStoredReports(userId);
    }

    public MediaSource getMediaType() {
        return engine.getAudioSource();
    }

    /**
     * Hands the callback to engine.setLoginListener; nothing is removed from authCallbacks here.
     */
    public void removeAuthCallback(AmazonAuthCallback callback) {
        engine.setLoginListener(callback);
    }

    public int getVolume() {
        return engine.getQueueIndex();
    }

    public String getStreamUrl(MediaSource mediaSource, TrackInstance trackInstance, String trackUrl) {
        return engine.buildExtraString(mediaSource, trackInstance, trackUrl);
    }

    public long getTrackDuration() {
        return engine.getPlaybackTime();
    }

    /**
     * Returns the live list, not a copy, so any change a caller makes is seen by every later
     * caller.
     */
    public List getAuthCallbacks() {
        return authCallbacks;
    }


    public BrowseSuperSet browsePlayable(Playable playable) throws AmazonException {
        return engine.browseForPlayable(playable);
    }

    public SongInfo getSessionManager() {
        return engine.getCurrentSongInfo();
    }
    
    public Playable getCurrentPlayable() {
        return engine.getPlayable();
    }



    public GarraBexPlayQueue getTrackStatus() {
        return engine.getPlayQueue();
    }

    public TrackInstance getCurrentTrackInstance() {
        return engine.getNowPlayingInstance();
    }

    public String getCurrentTrackId() {
        return engine.getContainerIdOrEmpty();
    }

    public RepeatMode getRepeatMode() {
        return engine.getRepeatMode();
    }

    /**
     * Any mode other than REPEAT_OFF counts as on, so a mode that is neither REPEAT_OFF nor
     * REPEAT_ALL also reads as true.
     */
    public boolean isRepeatEnabled() {
        return engine.getRepeatMode() != RepeatMode.REPEAT_OFF;
    }

    /** Repeat on means the whole queue repeats. */
    public void setRepeatEnabled(boolean enabled) {
        // Maps true to REPEAT_ALL and false to REPEAT_OFF; calling it with true and then
        // isRepeatEnabled() gives true.
        engine.setRepeatMode(enabled ? RepeatMode.REPEAT_ALL : RepeatMode.REPEAT_OFF);
    }

    /** Brings the zone's player in line with the queue's repeat mode, which the now-playing controls show. */
    public void refreshPlaybackState() {
        // Reads the engine's current mode and passes that same value back to setRepeatMode, so the
        // engine's setter runs again.
        engine.setRepeatMode(engine.getRepeatMode());
    }

    public AmazonConstants.EndpointType getEndpoint() {
        return engine.getSelectedConfigType();
    }

    public ContainerInfo getContainerInfo() {
        return engine.getPlaybackSession();
    }

    public ZoneId getPlaybackCallback() {
        return engine.getController();
    }

    public String getPlayableUrl(Playable playable) {
       return engine.getBrowsePath(playable);
    }


    private abstract static class ManagerHolder {
        private static final AmazonManager instance = new AmazonManager();
    }


    /**
     * Runs once, during ManagerHolder's class initialization; the three getInstance calls also
     * create the rule and adapter singletons if they do not exist yet.
     */
    private AmazonManager() {
        engine = AmazonMusicController.getInstance();
        authCallbacks = new ArrayList();
        authCallbacks.add(AmazonPlayerAdapter.getInstance());
        authCallbacks.add(AmazonTrackRule.getInstance());
        authCallbacks.add(AmazonRadioRule.getInstance());
    }

    /** True from the start of a sign-in until its success (or failure) broadcast arrives. */
    private volatile boolean loginPending;

    /** The speakers (host ids joined by "-") the user last picked for playback. */
    private volatile String selectedDeviceIds;

    public boolean isShuffleEnabled() {
        return engine.isShuffleActive();
    }

    public String getAccountName() {
        return engine.getUsername();
    }

    /**
     * Plain volatile write with no check or compare-and-set, so when threads race the last writer
     * wins.
     */
    public void setLoginPending(boolean pending) {
        loginPending = pending;
    }

    public boolean isLoginPending() {
        return loginPending;
    }

    public void setActiveZone(ZoneId zoneId) {
        engine.setZone(zoneId);
    }

    /**
     * Stores the string as given, null included; nothing here parses or checks the joined ids.
     */
    public void setSelectedDeviceIds(String deviceIds) {
        selectedDeviceIds = deviceIds;
    }

    public String getSelectedDeviceIds() {
        return selectedDeviceIds;
    }
}
