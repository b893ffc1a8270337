/*
 * Exposes the Rhapsody source to the rest of the SDK as one lazily created instance whose methods
 * each forward to a RhapsodyPlaybackService engine obtained at field initialization. The calls
 * cover login and session state, catalog and library queries, playlist and queue editing, rating,
 * and playback control. Apart from the engine reference, the only state is a list of default
 * sources, filled once in the constructor with the track controller and then the radio controller.
 * A few calls add a value before forwarding: the genre lookups read the device language, and the
 * embed and typed-library lookups supply a fixed extra argument. This class enforces no call
 * order; any such requirement lives in the engine.
 */
package com.solrovia.garrabex.sdk.rhapsody;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.rhapsody.models.AccountDetailsData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.FeedbackEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.SortEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.StationDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StationSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Public entry point to the Rhapsody source; delegates every call to the shared engine.
 */
public class RhapsodyService{

    /**
     * Raw, untyped list holding the two controller singletons in insertion order, track controller
     * first. It is built once, and getDefaultSources hands out this same list, so anything a
     * caller adds or removes changes what every later caller sees.
     */
    private final List defaultSources = new ArrayList<>();
    /**
     * Obtained the same way as in RhapsodyPlayback, through RhapsodyPlaybackService.getInstance().
     */
    private final RhapsodyPlaybackService engine = RhapsodyPlaybackService.getInstance();
    /**
     * Holder idiom: the JVM initializes this class, and so builds the instance, once and only on
     * the first getInstance call, without explicit locking.
     */
    private static abstract class InstanceHolder {
        private static final RhapsodyService instance = new RhapsodyService();
    }
    public static RhapsodyService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Runs once, when the holder class initializes, so both controllers' getInstance calls happen
     * at that moment, during the first RhapsodyService.getInstance call.
     */
    private RhapsodyService () {
        defaultSources.add(RhapsodyTrackController.getInstance());
        defaultSources.add(RhapsodyRadioController.getInstance());
    }

    /**
     * Reads the device language on every call, so a locale change takes effect on the next
     * request. For a device set to German, Locale.getLanguage() yields "de", and that code is sent
     * along with the sub-genre ids.
     */
    public GenreDataSet getSubGenres(String[] subGeneres) {
        return engine.getSubGenres(subGeneres, Locale.getDefault().getLanguage());
    }

    public boolean isTrackInLibrary(String trackId) {
        return engine.isTrackInLibrary(trackId);
    }

    public AlbumDataSet getGenreAlbums(String genreId) {
        return engine.getGenreAlbums(genreId);
    }

    public boolean removeTrackFromLibrary(String trackId) {
        return engine.removeTrackFromLibrary(trackId);
    }

    /**
     * Paging here uses page and pageSize. Other methods in this class use start/pagesize,
     * begIndex/length, limit/offset or offset/limit, and every argument is forwarded by position,
     * so check the engine's parameter order before reordering anything.
     */
    public AlbumDataSet getGenreTopAlbums(String genreId, int page, int pageSize, RangeEnum range) {
        return engine.getGenreTopAlbums(genreId, page, pageSize, range);
    }

    public boolean isTrackFavorite(String trackId) {
        return engine.isTrackFavorite(trackId);
    }

    public ArtistDataSet getGenreTopArtists(String genreId, int page, int pageSize, RangeEnum range) {
        return engine.getGenreTopArtists(genreId, page, pageSize, range);
    }

    public boolean addTrackToFavorites(String trackid, String refContainerId) {
        return engine.addTrackToFavorites(trackid, refContainerId);
    }

    public RhapsodyTrackResultSet getGenreTopTracks(String genreId, int page, int pageSize) {
        return engine.getGenreTopTracks(genreId, page, pageSize);
    }

    /**
     * Takes one track id and an array of container ids. The array goes to the engine unchanged, so
     * any handling of a null or empty array is the engine's.
     */
    public boolean addTrackToPlaylists(String track, String[] refContainerId) {
        return engine.addTrackToPlaylists(track, refContainerId);
    }

    public void setZone(ZoneId zoneId) {
        engine.setZone(zoneId);
    }

    public PlaylistDataSet getGenrePlaylists(String genreId, SortEnum sort, int page, int pageSize) {
        return engine.getGenrePlaylists(genreId, sort, page, pageSize);
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        engine.setRepeatMode(repeatMode);
    }

    public RhapsodyTrackResultSet getLibraryTracks(int start, int pagesize) {
        return engine.getLibraryTracks(start, pagesize);
    }

    public void setShuffleEnabled(boolean newValue) {engine.setShuffleEnabled(newValue);}

    /**
     * Returns the field itself, not a copy, as a raw List of the track and radio controllers.
     */
    public List getDefaultSources() {
        return defaultSources;
    }

    public boolean isShuffleEnabled() { return engine.isShuffleEnabled();}

    public AlbumDataSet getLibraryAlbums(int start, int pagesize) {
        return engine.getLibraryAlbums(start, pagesize);
    }

    /**
     * Named load here but maps to the engine's playStation; the PlaybackError returned is the
     * engine's result, passed through untouched.
     */
    public PlaybackError loadStation(StationData station, ZoneId zoneId) {
        return engine.playStation(station, zoneId);
    }

    public String getMediaSourceTitle(MediaSource mediaSource, String mLanguage) {
        return engine.getMediaSourceTitle(mediaSource, mLanguage);
    }

    /**
     * Maps to the engine's playTracks; index and softSeek are forwarded unchanged, and the raw
     * list is not inspected here.
     */
    public PlaybackError loadTracks(List listOfTracks, int index, ZoneId zoneId, boolean softSeek) {
        return engine.playTracks(listOfTracks, index, zoneId, softSeek);
    }

    public RhapsodyTrackResultSet getRecentTracks() {
        return engine.getRecentTracks();
    }

    public boolean removeTrackFromPlaylists(String trackId, String[] container) {
        return engine.removeTrackFromPlaylists(trackId, container);
    }

    public StationData getCurrentStation() {
        return engine.getCurrentStation();
    }

    public boolean isRatingAvailable(String stationId) {
        return engine.isRatingAvailable(stationId);
    }

    public boolean isTrackLiked(String trackId) {
        return engine.isTrackLiked(trackId);
    }

    public boolean isTrackDisliked(String trackId) {
        return engine.isTrackDisliked(trackId);
    }

    /**
     * Liking and disliking share one engine call, rateTrack, and differ only in the feedback
     * constant: THUMBS_UP here, THUMBS_DOWN in dislikeTrack. The stationId travels with the rating
     * in both cases.
     */
    public boolean likeTrack(String trackId, String stationId) {
        return engine.rateTrack(trackId, stationId, FeedbackEnum.THUMBS_UP);
    }

    public boolean dislikeTrack(String trackId, String stationId) {
        return engine.rateTrack(trackId, stationId, FeedbackEnum.THUMBS_DOWN);
    }

    public void pause() {
        engine.pause();
    }

    public TrackData getCurrentTrack() {
        return engine.getCurrentTrack();
    }

    /**
     * Backed by engine.getCurrentTrackIndex, a separate engine method from the one getCurrentIndex
     * calls; nothing in this class ties the two results together.
     */
    public int getCurrentTrackIndex() {
        return engine.getCurrentTrackIndex();
    }

    /**
     * Always supplies null as the engine's second argument, so a caller cannot pass any other
     * value for it through this class.
     */
    public String getEmbedContent(String oEmbedUrl) {
        return engine.getEmbedContent(oEmbedUrl, null);
    }

    public RhapsodyTrackResultSet getGenreNewTracks(String genreId, int page, int pageSize) {
        return engine.getGenreNewTracks(genreId, page, pageSize);
    }

    /**
     * Uses begIndex/length paging, unlike the page/pageSize paging of getTopTracks just below.
     */
    public ArtistDataSet getTopArtists(int begIndex, int length, RangeEnum range) {
        return engine.getTopArtists(begIndex, length, range);
    }

    public RhapsodyTrackResultSet getTopTracks(int page, int pageSize, RangeEnum range) {
        return engine.getTopTracks(page, pageSize, range);
    }

    public PostDataSet getGenreHighlights(String genreId) {
        return engine.getGenreHighlights(genreId);
    }

    public String getUserId() {
        return engine.getUserId();
    }

    public String getLanguageName(String language) {
        return engine.getLanguageName(language);
    }

    public String getUserName() {
        return engine.getUserName();
    }

    public RepeatMode getRepeatMode() {
        return engine.getRepeatMode();
    }

    public String getCountryCode() {
        return engine.getCountryCode();
    }

    public String getSessionId() {
        return engine.getSessionId();
    }

    public boolean addTrackToLibrary( String trackId, String refContainerId) {
        return engine.addTrackToLibrary(trackId, refContainerId);
    }

    public ArtistDataSet getPlaylistArtists(String playlistId) {
        return engine.getPlaylistArtists(playlistId);
    }

    public boolean addAlbumToLibrary(String album) {
        return engine.addAlbumToLibrary(album);
    }

    public StationDataSet getLibraryStations(int playlistStart, int playlistPageSize) {
        return engine.getLibraryStations(playlistStart, playlistPageSize);
    }

    public boolean removeAlbumFromLibrary(String album) {
        return engine.removeAlbumFromLibrary(album);
    }

    public StationSet getGenreStations(String genreId, int page, int pageSize) {
        return engine.getGenreStations(genreId, page, pageSize);
    }

    public boolean addArtistToLibrary(String artist) {
        return engine.addArtistToLibrary(artist);
    }

    public String getAccessToken() {
        return engine.getAccessToken();
    }

    public boolean addStationToLibrary(String station, String refContainerId) {
        return engine.addStationToLibrary(station, refContainerId);
    }

    public AlbumDataSet getTopAlbums(int page, int pageSize, RangeEnum range) {
        return engine.getTopAlbums(page, pageSize, range);
    }

    /**
     * Checks a whole TrackData object, unlike isTrackInLibrary, which takes only an id string.
     */
    public boolean isTrackDataInLibrary(TrackData trackData) {
        return engine.isTrackDataInLibrary(trackData);
    }

    public AlbumDataSet getArtistTopAlbums(String artistid, int page, int pageSize, RangeEnum range) {
        return engine.getArtistTopAlbums(artistid, page, pageSize, range);
    }

    public boolean removeStationFromLibrary(String station) {
        return engine.removeStationFromLibrary(station);
    }

    public String getRefreshToken() {
        return engine.getRefreshToken();
    }

    public void setPlayQueue(List playlist) {
        engine.setPlayQueue(playlist);
    }

    public String getUserGuid() {
        return engine.getUserGuid();
    }

    public PlaylistDataSet getGenreFeaturedPlaylists(String genreId) {
        return engine.getGenreFeaturedPlaylists(genreId);
    }

    /**
     * Forwards to engine.initialize. startSession takes the same Context and Brand pair but calls
     * engine.startSession instead.
     */
    public void initialize(Context context, Brand brand) {
        engine.initialize(context, brand);
    }

    /**
     * Both sort and the start position are strings here, unlike the int paging elsewhere in this
     * class; they reach the engine as given.
     */
    public PlaylistDataSet getPlaylists(String sort, String playlistStart) {
        return engine.getPlaylists(sort, playlistStart);
    }

    public boolean removePlaylistFromLibrary(String playlistId) {
        return engine.removePlaylistFromLibrary(playlistId);
    }

    public boolean addPlaylistToLibrary(String playlistId, String refContainerId) {
        return engine.addPlaylistToLibrary(playlistId, refContainerId);
    }

    public boolean isLoggedIn() {
        return engine.isLoggedIn();
    }

    public AccountDetailsData getAccountDetails() {
        return engine.getAccountDetails();
    }

    public boolean isStationInLibrary(String station) {
        return engine.isStationInLibrary(station);
    }

    public RhapsodyTrackResultSet getPlaylistTracks(String playlistId, int playlistStart, int playlistPageSize) {
        return engine.getPlaylistTracks(playlistId, playlistStart, playlistPageSize);
    }

    public boolean addStationToFavorites(String station) {
        return engine.addStationToFavorites(station);
    }

    public AlbumDataSet getNewReleases(int begIndex, int length) {
        return engine.getNewReleases(begIndex, length);
    }

    public boolean removeStationFromFavorites(String station) {
        return engine.removeStationFromFavorites(station);
    }

    /**
     * Uses the same language lookup as getSubGenres, read fresh on each call; for an English
     * device the engine receives "en".
     */
    public GenreDataSet getGenres() {
        return engine.getGenres(Locale.getDefault().getLanguage());
    }

    public boolean removeArtistFromLibrary(String artistid) {
        return engine.removeArtistFromLibrary(artistid);
    }

    public PostDataSet getPosts(int page, int pageSize) {
        return engine.getPosts(page, pageSize);
    }

    public boolean isEntityInLibrary(String entityId) {
        return engine.isEntityInLibrary(entityId);
    }

    public AlbumDataSet getArtistAlbums(String artistid, int page, int pageSize) {
        return engine.getArtistAlbums(artistid, page, pageSize);
    }

    public boolean isSubscriptionActive() {
        return engine.isSubscriptionActive();
    }

    public ArtistDataSet getLibraryArtists(int page, int pageSize) {
        return engine.getLibraryArtists(page, pageSize);
    }

    public boolean addGenreToLibrary(String genreId, String refContainerId) {
        return engine.addGenreToLibrary(genreId, refContainerId);
    }

    public RhapsodyTrackResultSet getArtistTopTracks(String artistid, int page, int pageSize) {
        return engine.getArtistTopTracks(artistid, page, pageSize);
    }

    /**
     * setPlayQueue takes a raw List, while this method gives the engine a queue type plus the
     * track list as a JSON string. Neither one parses or checks its input here.
     */
    public void restorePlayQueue(String queueType, String playQueueTrackListInJSON) {
        engine.restorePlayQueue(queueType, playQueueTrackListInJSON);
    }

    public MediaSource getMediaSource() {
        return engine.getMediaSource();
    }

    public void logout() {
        engine.logout();
    }

    public int getTrackCount() {
        return engine.getTrackCount();
    }

    public void refreshAccount() {
        engine.refreshAccount();
    }

    public PostDataSet getCategoryPosts(String category, int page, int pageSize) {
        return engine.getCategoryPosts(category, page, pageSize);
    }

    public void setAnalytics(Analytics rhapsodyAnalytics) {
        engine.setAnalytics(rhapsodyAnalytics);
    }

    public PostDataSet getGenrePosts(String genreId, int page, int pageSize) {
        return engine.getGenrePosts(genreId, page, pageSize);
    }

    /**
     * Typed as Object, so any value compiles here; what is accepted is decided by the engine.
     */
    public void setSourceBrowser(Object srcBrowser) {
        engine.setSourceBrowser(srcBrowser);
    }

    /**
     * Always passes true as the engine's fourth argument; callers cannot choose false through this
     * method.
     */
    public RhapsodyTrackResultSet getLibraryTracksByType(TypeEnum type, int page, int pageSize) {
        return engine.getLibraryTracksByType(type, page, pageSize, true);
    }

    public boolean addEntityToLibrary(String entityId) {
        return engine.addEntityToLibrary(entityId);
    }

    public String getCatalog() {
        return engine.getCatalog();
    }

    public boolean removeEntityFromLibrary(String entityId) {
        return engine.removeEntityFromLibrary(entityId);
    }

    public SearchDataSet search(String term, TypeEnum type, int page, int pageSize) {
        return engine.search(term, type, page, pageSize);
    }

    public boolean deletePlaylist(String playlistId) {
        return engine.deletePlaylist(playlistId);
    }

    /**
     * Credentials go straight to engine.login with no check here. The call returns nothing, so its
     * outcome is not visible from it; isLoggedIn reports the engine's state afterwards.
     */
    public void login(String username, String password) {
        engine.login(username, password);
    }

    /**
     * The sign-up page's address.
     */
    public String getStatus() {
        return engine.getSignUpUrl();
    }

    /**
     * This getter and the URL getters after it keep no cached value here, so every call asks the
     * engine again.
     */
    public String getForgotPasswordUrl() {
        return engine.getForgotPasswordUrl();
    }

    public String getAccountUrl() {
        return engine.getAccountUrl();
    }

    public String getPrivacyPolicyUrl() {
        return engine.getPrivacyPolicyUrl();
    }

    public String getTermsOfServiceUrl() {
        return engine.getTermsOfServiceUrl();
    }

    public String getImageUrl(String image) {
        return engine.getImageUrl(image);
    }

    /**
     * Alias of isLoggedIn: both read engine.isLoggedIn, so they always agree.
     */
    public boolean isSignedIn() {
        return engine.isLoggedIn();
    }

    /**
     * This no-argument form calls a different engine method from RhapsodyPlayback.isSessionActive,
     * which passes a ZoneId.
     */
    public boolean isSessionActive() {
        return engine.isSessionActive();
    }

    public void startSession(Context context, Brand brand) {
        engine.startSession(context, brand);
    }

    public String requestSessionToken(String username) {
        return engine.requestSessionToken(username);
    }

    public void storeCredentials(String username, String key) {
        engine.storeCredentials(username, key);
    }

    public String getSession() {
        return engine.getSession();
    }

    public String getUsername() {
        return engine.getUsername();
    }

    public void registerListener(RhapsodySessionListener listener) {
        engine.registerListener(listener);
    }

    public void setResultListener(RhapsodyTrackListener listener) {
        engine.setResultListener(listener);
    }

    public List getSearchEntries() {
        return engine.getSearchEntries();
    }

    /**
     * Paging order here is limit, then offset, the same as getArtistTracks and getGenreTracks
     * below.
     */
    public RhapsodyTrackResultSet getAlbumTracks(String albumId, int limit, int offset) {
        return engine.getAlbumTracks(albumId, limit, offset);
    }

    public RhapsodyTrackResultSet getArtistTracks(String artistId, int limit, int offset) {
        return engine.getArtistTracks(artistId, limit, offset);
    }

    public RhapsodyTrackResultSet getGenreTracks(String genreId, int limit, int offset) {
        return engine.getGenreTracks(genreId, limit, offset);
    }

    public RhapsodyTrackResultSet getFavorites(TypeEnum type, int limit, int offset) {
        return engine.getFavorites(type, limit, offset);
    }

    public RhapsodyTrackResultSet getFavoriteTracks(TypeEnum type, int limit, int offset) {
        return engine.getFavoriteTracks(type, limit, offset);
    }

    public String getGenreDetail(String genreId) {
        return engine.getGenreDetail(genreId);
    }

    public AlbumDataSet getGenreNewReleases(String genreId) {
        return engine.getGenreNewReleases(genreId);
    }

    public GenreDataSet getGenresByIds(String[] ids) {
        return engine.getGenresByIds(ids);
    }

    public PostDataSet getPost(String postId) {
        return engine.getPost(postId);
    }

    /**
     * Here offset comes before limit, the reverse of getAlbumTracks and the other limit/offset
     * methods. Both are int, so swapping them compiles without any warning.
     */
    public PostDataSet getArtistPosts(String artistId, int offset, int limit) {
        return engine.getArtistPosts(artistId, offset, limit);
    }

    public ArtistDataSet getArtistDataSet(String artistId) {
        return engine.getArtistDataSet(artistId);
    }

    public ArtistDataSet getGenreArtists(String genreId, int limit, int offset, RangeEnum range) {
        return engine.getGenreArtists(genreId, limit, offset, range);
    }

    public AlbumDataSet getLibraryArtistAlbums(String artistId, int limit, int offset, RangeEnum range) {
        return engine.getLibraryArtistAlbums(artistId, limit, offset, range);
    }

    public boolean isAlbumInLibrary(String albumId) {
        return engine.isAlbumInLibrary(albumId);
    }

    public PlaylistDataSet getUserPlaylists(String userId, SortEnum sort, int limit, int offset) {
        return engine.getUserPlaylists(userId, sort, limit, offset);
    }

    public PlaylistDataSet createPlaylist(String name) {
        return engine.createPlaylist(name);
    }

    public PlaylistDataSet createPlaylistWithTrack(String name, String trackId) {
        return engine.createPlaylistWithTrack(name, trackId);
    }

    public boolean renamePlaylist(String playlistId, String name) {
        return engine.renamePlaylist(playlistId, name);
    }

    /**
     * All track ids go to the engine as one array, so deleting several tracks takes a single call.
     */
    public boolean deletePlaylistTracks(String playlistId, String[] trackIds) {
        return engine.deletePlaylistTracks(playlistId, trackIds);
    }

    public boolean reorderPlaylistTracks(String playlistId, String[] trackIds) {
        return engine.reorderPlaylistTracks(playlistId, trackIds);
    }

    /**
     * Argument order is playlist, then track, while addAlbumToPlaylist takes the album first and
     * the playlist second. All of them are Strings, so a swap compiles.
     */
    public boolean addTrackToPlaylist(String playlistId, String trackId) {
        return engine.addTrackToPlaylist(playlistId, trackId);
    }

    public boolean addAlbumToPlaylist(String albumId, String playlistId) {
        return engine.addAlbumToPlaylist(albumId, playlistId);
    }

    public boolean addLibraryStation(String stationId) {
        return engine.addLibraryStation(stationId);
    }

    public boolean removeLibraryStation(String stationId) {
        return engine.removeLibraryStation(stationId);
    }

    public boolean addLibraryTrack(String trackId) {
        return engine.addLibraryTrack(trackId);
    }

    public boolean removeLibraryTrack(String trackId) {
        return engine.removeLibraryTrack(trackId);
    }

    public boolean addFavoriteTrack(String trackId) {
        return engine.addFavoriteTrack(trackId);
    }

    public boolean removeFavoriteTrack(String trackId) {
        return engine.removeFavoriteTrack(trackId);
    }

    public boolean addAlbumToFavorites(String albumId) {
        return engine.addAlbumToFavorites(albumId);
    }

    public boolean removeAlbumFromFavorites(String albumId) {
        return engine.removeAlbumFromFavorites(albumId);
    }

    public RhapsodyTrackResultSet getQueue() {
        return engine.getQueue();
    }

    public boolean addTrackToQueue(TrackData track) {
        return engine.addTrackToQueue(track);
    }

    public void enqueueTracks(ArrayList tracks) {
        engine.enqueueTracks(tracks);
    }

    /**
     * The position is forwarded as given; no range check happens in this class.
     */
    public boolean removeQueueTrack(int position) {
        return engine.removeQueueTrack(position);
    }

    public void saveTracks(List<TrackData> tracks) {
        engine.saveTracks(tracks);
    }

    public int getCurrentIndex() {
        return engine.getCurrentIndex();
    }

    /**
     * Alias of isShuffleEnabled: both read engine.isShuffleEnabled.
     */
    public boolean isShuffle() {
        return engine.isShuffleEnabled();
    }

    public String getTrackListId() {
        return engine.getTrackListId();
    }

    public Object getPlaybackContext() {
        return engine.getPlaybackContext();
    }

    public void stopPlayback() {
        engine.stopPlayback();
    }

    public void setRadioMode(boolean radioMode) {
        engine.setRadioMode(radioMode);
    }

    public void setPlayingFromHeader(boolean playingFromHeader) {
        engine.setPlayingFromHeader(playingFromHeader);
    }

    /**
     * Only forwards the flag; this class keeps no track cache of its own.
     */
    public void setTrackCacheValid(boolean valid) {
        engine.setTrackCacheValid(valid);
    }
}
