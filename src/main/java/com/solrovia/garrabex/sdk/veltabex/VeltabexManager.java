/*
 * Gives application code one object through which it reaches the shared VeltabexEngine singleton.
 * Almost every method forwards its arguments unchanged to a single engine method, often one with a
 * different name, so the engine method actually called is the one to read before changing
 * behaviour. Catalog, playlist and account methods let VeltabexException propagate, while the
 * playback methods hand back CheckResult or PlaybackError. autoLogin is the only method with logic
 * of its own: it reads stored credentials and signs in when the engine reports no session. The
 * manager's only state is an observer list, seeded with the VeltabexObserver singleton.
 */
package com.solrovia.garrabex.sdk.veltabex;

import android.content.Context;

import app.playback.CheckResult;
import app.veltabex.session.SessionListener;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDetails;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDetails;
import com.solrovia.garrabex.sdk.veltabex.models.DiscoverDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.SearchDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.UserLogin;
import com.solrovia.garrabex.sdk.veltabex.models.UserPlaylists;
import com.solrovia.garrabex.sdk.veltabex.models.UserPurchases;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager class to hook into the Veltabex GarraBex SDK.
 *
 */
public class VeltabexManager {

    /**
     * This is a raw List, so any object can be added. getObservers() returns this same list, not a
     * copy, so callers that change it change this manager's observers directly.
     */
    private final List observers;
    /**
     * This is bound to the engine singleton at construction. Since every manager shares it, state
     * set through one manager is seen by all of them.
     */
    private final VeltabexEngine veltabexEngine;

    /**
     * Public even though getInstance() exists. Each new VeltabexManager gets its own observers list
     * but shares the single VeltabexEngine.
     */
    public VeltabexManager() {
        observers = new ArrayList();
        veltabexEngine = VeltabexEngine.getInstance();

        // Every manager starts with the VeltabexObserver singleton as its only observer.
        observers.add(VeltabexObserver.getInstance());
    }

    public static VeltabexManager getInstance() {
        // The holder class is initialized on the first call, and the JVM runs that initialization
        // once, so concurrent first calls still get the same manager.
        return SingletonHolder.instance;
    }

    public Track getCurrentTrack() {
        return veltabexEngine.getCurrentTrack();
    }

    public int getCurrentTrackIndex() {
        // This returns whatever veltabexEngine.getQueueSize() returns; getQueueSize() further down
        // forwards to getQueueIndex() instead.
        return veltabexEngine.getQueueSize();
    }

    public String getStreamUrl(String formatId) {
        // formatId is passed to getStoredPassword as it is, and its String result is returned
        // unchanged.
        return veltabexEngine.getStoredPassword(formatId);
    }

    public Playlist getPlaylistWithExtras(String id, VeltabexTypes.PlaylistExtra pageSize, int offset, int context) throws VeltabexException {
        return veltabexEngine.getPlaylistPage(id, pageSize, offset, context);
    }

    public RepeatMode getRepeatMode() {
        return veltabexEngine.getRepeatMode();
    }

    public String getAuthToken() {
        return veltabexEngine.getAuthToken();
    }

    public StreamingQualityEnum getStreamingQuality() {
        return veltabexEngine.getStreamingQuality();
    }

    public UserLogin getUserLogin() {
        return veltabexEngine.getUserLogin();
    }

    /**
     * The signed-in user's subscription (the credential's label), or "" when no user with a
     * credential is signed in.
     */
    public String getSubscriptionName() {
        UserLogin login = veltabexEngine.getUserLogin();
        // The links are tested left to right, so getUserDetails() is only called on a non-null
        // login, and getCredential() only on non-null details; a missing link therefore yields ""
        // instead of NullPointerException.
        if (login == null || login.getUserDetails() == null || login.getUserDetails().getCredential() == null) {
            return "";
        }
        return login.getUserDetails().getCredential().getLabel();
    }

    public String getUserId() {
        // This answers with engine.getUsername(), while getSessionId() answers with
        // engine.getUserId().
        return veltabexEngine.getUsername();
    }

    public String getSessionId() {
        return veltabexEngine.getUserId();
    }

    public UserPlaylists getUserPlaylists(String lastUpdate, String playlistType, VeltabexTypes.SortOrder sort, int limit, int offset) throws VeltabexException {
        return veltabexEngine.getUserPlaylists(lastUpdate, playlistType, sort, limit, offset);
    }

    public UserPurchases getUserPurchases(String playlistType, String lastUpdate, boolean fetchAll, VeltabexTypes.PurchaseType sort, int limit, int offset) throws VeltabexException {
        return veltabexEngine.getUserPurchases(playlistType, lastUpdate, fetchAll, sort, limit, offset);
    }

    public void init(Context context) throws VeltabexException {
        // Any VeltabexException from engine initialization reaches the caller.
        veltabexEngine.initialize(context);
    }

    public boolean isFavorite(String trackKey, VeltabexTypes.FavoriteType format) throws VeltabexException {
        return veltabexEngine.checkItemAgain(trackKey, format);
    }

    public boolean isLoggedIn() {
        return veltabexEngine.isLoggedIn();
    }

    public boolean isSubscribedToPlaylist(String albumId) throws VeltabexException {
        return veltabexEngine.checkUserLogin(albumId);
    }

    public UserLogin login(String token, String email, String passwordAsMd5) throws VeltabexException {
        return veltabexEngine.login(token, email, passwordAsMd5);
    }

    public void logout() {
        veltabexEngine.logout();
    }

    public void autoLogin(String appId) {
        // A VeltabexException from login is printed and swallowed here, so the caller cannot tell
        // a failed sign-in from one that succeeded. Runtime exceptions still propagate.
        try {
            // The stored credentials are read only when no session exists, so a signed-in engine
            // is left untouched.
            if (!isLoggedIn()) {
                EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(veltabexEngine.getContext());
                // Missing entries default to null and are passed on as null. The stored username
                // fills login's token parameter, the stored password fills email, and appId fills
                // passwordAsMd5.
                login(encryptedPrefs.getString2("veltabex_username", null), encryptedPrefs.getString2("veltabex_password", null), appId);
            }
        } catch (VeltabexException e) {
            e.printStackTrace();
        }
    }

    public void setEventListener(SessionListener pendingTaskListener) {
        veltabexEngine.setPendingTaskListener(pendingTaskListener);
    }

    public AlbumDataSet getAlbums(String authToken, int extra, int offset) throws VeltabexException {
        return veltabexEngine.searchAlbums(authToken, extra, offset);
    }

    public ArtistDataSet getArtists(String authToken, int extra, int offset) throws VeltabexException {
        return veltabexEngine.searchArtists(authToken, extra, offset);
    }

    public PlaylistDataSet getPlaylists(String authToken, int extra, int offset) throws VeltabexException {
        return veltabexEngine.searchPlaylists(authToken, extra, offset);
    }

    public SearchDataSet searchCatalog(String authToken, int extra, int offset) throws VeltabexException {
        return veltabexEngine.searchAll(authToken, extra, offset);
    }

    public TrackDataSet getTracks(String authToken, int extra, int offset) throws VeltabexException {
        return veltabexEngine.searchTracks(authToken, extra, offset);
    }

    public void setCurrentTrackIndex(int trackIndex) {
        // trackIndex is handed to setPreviousElapsedDuration unchanged, with no range check.
        veltabexEngine.setPreviousElapsedDuration(trackIndex);
    }

    public Playlist addAlbumToPlaylist(String to, String from) throws VeltabexException {
        // Both Strings go to fetchPlaylistByName in the same order, to first and then from.
        return veltabexEngine.fetchPlaylistByName(to, from);
    }

    public void addPlaybackListener(ZoneId zone) {
        veltabexEngine.notifyPlayerEntry(zone);
    }

    /**
     * Playback calls report through CheckResult or PlaybackError return values. The catalog and
     * account calls throw VeltabexException instead.
     */
    public CheckResult playTrack(Track track, ZoneId zone) {
        return veltabexEngine.addTrack(track, zone);
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        veltabexEngine.setRepeatModeInternal(repeatMode);
    }

    public CheckResult enqueueTrack(Track track, ZoneId insertionIndex) {
        return veltabexEngine.addTrackToNext(track, insertionIndex);
    }

    public void setMaxBitrate(int durationMs) {
        // The int is forwarded as is to setReportingDuration.
        veltabexEngine.setReportingDuration(durationMs);
    }

    public CheckResult playTracks(List tracks, ZoneId position) {
        return veltabexEngine.addTracksToQueue(tracks, position);
    }

    public void setShuffle(boolean shuffle) {
        // isShuffle() reads the same flag back through engine.hasNext().
        veltabexEngine.setRepeatAllOrOne(shuffle);
    }

    public Playlist addTracksToPlaylist(String accountId, String tracks) throws VeltabexException {
        return veltabexEngine.fetchPlaylist(accountId, tracks);
    }

    public void setStreamingQuality(StreamingQualityEnum _intentType) {
        veltabexEngine.setStreamingQuality(_intentType);
    }

    public CheckResult enqueueTracks(List trackList, ZoneId insertionIndex) {
        return veltabexEngine.addTracksToNext(trackList, insertionIndex);
    }

    public boolean isShuffle() {
        return veltabexEngine.hasNext();
    }

    public void setSessionToken(String sessionToken) {
        // The token is forwarded to removeReport, and nothing is stored in the manager.
        veltabexEngine.removeReport(sessionToken);
    }

    public PlaybackError playQueue(List trackList, int insertionPoint, boolean fromScratch, boolean alwaysGapless, ZoneId zoneId) throws VeltabexException {
        // Problems come back both ways: as the returned PlaybackError and as a thrown
        // VeltabexException.
        return veltabexEngine.addTracksToQueueFromList(trackList, insertionPoint, fromScratch, alwaysGapless, zoneId);
    }

    public boolean addFavorite(String zoneId, VeltabexTypes.FavoriteType favoriteType) throws VeltabexException {
        return veltabexEngine.checkItem(zoneId, favoriteType);
    }

    public PlaybackError playTrackAt(int insertionPoint, ZoneId zoneId) throws VeltabexException {
        return veltabexEngine.playTrackAt(insertionPoint, zoneId);
    }

    public Playlist createPlaylist(String playlistKey, String track, boolean fromScratch, boolean alwaysGapless, String position, String nextPlaylistKey) throws VeltabexException {
        // All six arguments keep their order on the way to the engine's createPlaylist.
        return veltabexEngine.createPlaylist(playlistKey, track, fromScratch, alwaysGapless, position, nextPlaylistKey);
    }

    public boolean subscribeToPlaylist(String zoneId) throws VeltabexException {
        return veltabexEngine.checkAccount(zoneId);
    }

    public void setCredentials(String zoneId, String password) {
        // Both Strings go to reportStreamingTo in order, and nothing is kept here.
        veltabexEngine.reportStreamingTo(zoneId, password);
    }

    public void stopPlayback() {
        veltabexEngine.stopPlayback();
    }

    public boolean removeFavorite(String albumId, VeltabexTypes.FavoriteType trackId) throws VeltabexException {
        return veltabexEngine.checkItemWithFilter(albumId, trackId);
    }

    public boolean unsubscribeFromPlaylist(String albumId) throws VeltabexException {
        return veltabexEngine.checkSession(albumId);
    }

    public boolean deletePlaylist(String zoneId) throws VeltabexException {
        return veltabexEngine.checkString(zoneId);
    }

    public Playlist updatePlaylist(String position, String to, String nextPlaylistKey, boolean fromScratch, boolean nextTrack, String playlistMetadata) throws VeltabexException {
        return veltabexEngine.updatePlaylist(position, to, nextPlaylistKey, fromScratch, nextTrack, playlistMetadata);
    }

    public boolean deleteTrackFromPlaylist(String deleteFrom, String playlistTracks) throws VeltabexException {
        return veltabexEngine.hasValidPlaylist(deleteFrom, playlistTracks);
    }

    public boolean updateTrackPosition(String trackListKey, String trackPosKey, String positionTo) throws VeltabexException {
        return veltabexEngine.hasPlaylistWithToken(trackListKey, trackPosKey, positionTo);
    }

    public AlbumDetails getAlbumDetails(String albumKey, int albumOffset, int albumSize) throws VeltabexException {
        return veltabexEngine.getAlbumDetails(albumKey, albumOffset, albumSize);
    }

    public List getAlbumTracks(String albumId) {
        // No exception is declared here; the engine's cached raw List comes back as it is.
        return veltabexEngine.getCachedReports(albumId);
    }

    public ArtistDetails getArtistDetails(String artistId, int startIndex, int endIndex) throws VeltabexException {
        return veltabexEngine.getArtistDetails(artistId, startIndex, endIndex);
    }

    public int getQueueSize() {
        return veltabexEngine.getQueueIndex();
    }

    public DiscoverDataSet getDiscover(int position, int newPosition) throws VeltabexException {
        return veltabexEngine.getDiscoverDataSet(position, newPosition);
    }

    public AlbumDataSet getFeaturedAlbums(int id, int total) throws VeltabexException {
        // The two ints go to getFavoriteAlbums, as do the matching artist and track methods below
        // to their own engine methods.
        return veltabexEngine.getFavoriteAlbums(id, total);
    }

    public ArtistDataSet getFeaturedArtists(int id, int total) throws VeltabexException {
        return veltabexEngine.getFavoriteArtists(id, total);
    }

    public TrackDataSet getFeaturedTracks(int id, int total) throws VeltabexException {
        return veltabexEngine.getFavoriteTracks(id, total);
    }

    public AlbumDataSet getFeaturedAlbumsByType(VeltabexTypes.FeaturedAlbumType favoriteType, int _offset, int _max) throws VeltabexException {
        return veltabexEngine.getAlbumDataSet(favoriteType, _offset, _max);
    }

    public PlaylistDataSet getFeaturedPlaylists(VeltabexTypes.FeaturedPlaylistType type, String tags, int offset, int limit) throws VeltabexException {
        // The manager takes tags before offset and limit, but the engine receives offset, limit,
        // tags.
        return veltabexEngine.getPlaylistDataSet(type, offset, limit, tags);
    }

    public List getObservers() {
        return observers;
    }

    public TrackDataSet getTrackHistory() {
        return veltabexEngine.getCurrentQueue();
    }

    /**
     * This class is abstract and never instantiated; it exists so that the static field is built
     * lazily. Because the constructor is public, managers created with new are separate from this
     * instance.
     */
    private abstract static class SingletonHolder {
        private static final VeltabexManager instance = new VeltabexManager();
    }
}
