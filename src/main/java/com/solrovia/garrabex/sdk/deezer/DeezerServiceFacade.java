/*
 * Exposes the Deezer integration to the app through one lazily created singleton. Apart from
 * getInstance and getSources, every method forwards to the manager obtained from
 * DeezerPlaybackManager.getInstance() and returns its result. It adds no caching, validation or
 * state of its own. Arguments pass through in their declared order except in moveTrackInPlaylist.
 * A checked DeezerException from the manager reaches callers only through the methods that declare
 * it. Besides the manager, it keeps a list of three session-related singletons fixed at
 * construction.
 */
package com.solrovia.garrabex.sdk.deezer;

import android.app.Activity;
import android.content.Context;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.FavoritePlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.LoginData;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import com.solrovia.garrabex.sdk.deezer.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Radio;
import com.solrovia.garrabex.sdk.deezer.models.RadioDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import app.playback.CheckResult;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the interface to all of the Deezer service.
 */
public class DeezerServiceFacade {
    /**
     * Raw list filled once in the constructor with three singletons; no other method here changes
     * it.
     */
    private List sources;
    private DeezerPlaybackManager controller;

    /**
     * Private so that the only instance is the one InstanceHolder builds; both the manager
     * reference and the sources list are fixed here.
     */
    private DeezerServiceFacade() {
        sources = new ArrayList();
        controller = DeezerPlaybackManager.getInstance();

        // Insertion order is the order getSources hands back: radio session rules, then the
        // playback handler, then artist session rules.
        sources.add(DeezerRadioSessionRules.getInstance());
        sources.add(DeezerPlaybackHandler.getInstance());
        sources.add(DeezerArtistSessionRules.getInstance());
    }

    /**
     * Lazily built through InstanceHolder, so the manager is first fetched on the first call
     * rather than when the class loads.
     */
    public static DeezerServiceFacade getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Any DeezerException comes straight from the manager, with no wrapping or retry here.
     */
    public AlbumDataSet loadAlbumDataSet(int page) throws DeezerException {
        return controller.getUserAlbums(page);
    }

    public ArtistDataSet loadArtistDataSet(int page) throws DeezerException {
        return controller.getUserArtists(page);
    }

    public FavoritePlaylistDataSet loadFavoritePlaylists() throws DeezerException {
        return controller.getFavoritePlaylists();
    }

    public RadioDataSet loadRadioDataSet(int page) throws DeezerException {
        return controller.getRadioPage(page);
    }

    /**
     * Returns the field itself, not a copy, so a caller that modifies the list changes what every
     * later caller sees.
     */
    public List getSources() {
        return sources;
    }

    /**
     * Declares no checked exception, unlike loadAlbumDataSet, so only unchecked failures from the
     * manager can surface here.
     */
    public TrackDataSet loadTrackDataSet(int page, int size) {
        return controller.getTrackPage(page, size);
    }

    public Artist getCurrentArtist() {
        return controller.getCurrentArtist();
    }

    public Radio getCurrentRadio() {
        return controller.getCurrentRadio();
    }

    public Track getCurrentTrack() {
        return controller.getCurrentTrack();
    }

    public DeezerRadioType getRadioType() {
        return controller.getRadioType();
    }

    public TrackDataSet getCurrentTrackDataSet() {
        return controller.getQueueAsDataSet();
    }

    public String getLocalData(String url) {
        return controller.getPasswordFor(url);
    }

    /**
     * Makes the same manager call as loadPlaylistTracks, with id passed in the playlist id
     * position.
     */
    public TrackDataSet loadTrackDataSetById(long id, int page, int size) throws DeezerException {
        return controller.getPlaylistTracks(id, page, size);
    }

    public int getQueueSize() {
        return controller.getCurrentPosition();
    }

    public List getQueue() throws DeezerException {
        return controller.getUserPlaylists();
    }

    public AlbumDataSet loadAlbumDataSetById(long id, int page) {
        return controller.getAlbumPage(id, page);
    }

    public RepeatMode getRepeatMode() {
        return controller.getRepeatMode();

    }

    public String getUserName() {
        return controller.getContentDescription();
    }

    public ArtistDataSet loadArtistDataSetById(long id, int page) {
        return controller.getArtistPage(id, page);
    }

    public int getQueueIndex() {
        return controller.getQueueSize();
    }

    public long getPosition() {
        return controller.getUserId();
    }

    public String getAccessToken() {
        return controller.getUserEmail();
    }

    public int getRemainingCount() {
        return controller.getUserStatus();
    }

    /**
     * Hands the context and brand to the manager; any DeezerException raised during its setup
     * propagates to the caller.
     */
    public void initialize(Context context, Brand brand) throws DeezerException {
        controller.initialize(context, brand);

    }

    public boolean isLoggedIn() {
        return controller.isLoggedIn();
    }

    public boolean addPlaylist(Playlist playlist) {
        return controller.followPlaylist(playlist);
    }

    /**
     * This method and removeFavorite take an id plus a DeezerMediaType rather than one method per
     * media kind; the manager's exception passes through.
     */
    public boolean addFavorite(long id, DeezerMediaType type)
        throws DeezerException {
        return controller.isInLibrary(id, type);
    }

    public boolean removeFavorite(long id, DeezerMediaType type)
        throws DeezerException {
        return controller.removeFromLibrary(id, type);
    }

    public boolean isStreamingEnabled() {
        return controller.isArtistMode();
    }

    public boolean addToPlaylist(long playlistId, long trackId) {
        return controller.addToPlaylist(playlistId, trackId);
    }

    public List getExploreItems() throws DeezerException {
        return controller.getEditorials();
    }

    public long createPlaylist(String title) throws DeezerException {
        return controller.createPlaylist(title);
    }

    public boolean isTrackInPlaylist(long trackId, long playlistId) {
        return controller.isTrackInPlaylist(trackId, playlistId);
    }

    /**
     * The credentials go to the manager as given; this method neither checks nor keeps them.
     */
    public LoginData login(String username, String password)
        throws DeezerException {
        return controller.login(username, password);
    }

    /**
     * Counterpart of createQueueTask: both return the manager's CheckResult, this one through
     * replaceQueue and the other through appendToQueue.
     */
    public CheckResult createPlaybackTask(List queueEntries, ZoneId zoneId) {
        return controller.replaceQueue(queueEntries, zoneId);
    }

    public boolean authorize(Activity activity) {
        return controller.logout(activity);
    }

    public CheckResult createQueueTask(List queueEntries, ZoneId zoneId) {
        return controller.appendToQueue(queueEntries, zoneId);
    }

    /**
     * Unlike the two task methods above, this returns nothing, so callers get no CheckResult for
     * the change.
     */
    public void setQueue(List queueEntries, ZoneId zoneId) {
        controller.addTracksToQueue(queueEntries, zoneId);
    }

    public TrackDataSet getTracksBySearch(String query) throws DeezerException {
        return controller.getAlbumTracks(query);
    }

    public boolean isFavorite(long artistId, DeezerMediaType type) throws DeezerException {
        return controller.searchLibrary(artistId, type);
    }

    public void logout() {
        controller.syncSocialUser();
    }

    public boolean removePlaylist(Playlist playlist) {
        return controller.removePlaylist(playlist);
    }

    public Playlist getPlaylistByName(String name) {
        return controller.getPlaylist(name);
    }

    /**
     * Takes the track out of the playlist: the track id first, then the playlist id.
     */
    public boolean moveTrackInPlaylist(long trackId, long playlistId) throws DeezerException {
        // Swaps the order, so the manager receives the playlist id first and the track id second.
        return controller.removeFromPlaylist(playlistId, trackId);
    }

    public void setCredentials(String localUrl, String password) {
        controller.reportAsync(localUrl, password);

    }

    public AlbumDataSet searchAlbums(String query, int page) {
        return controller.searchAlbums(query, page);
    }

    public boolean savePlaylist(Playlist playlist) {
        return controller.deletePlaylist(playlist);
    }

    public ArtistDataSet searchArtists(String query, int page) {
        return controller.searchArtists(query, page);
    }

    /**
     * page and tracksPerPage are passed on to the manager without any check here.
     */
    public TrackDataSet loadPlaylistTracks(long playlistId, int page, int tracksPerPage) throws DeezerException {
        return controller.getPlaylistTracks(playlistId, page, tracksPerPage);
    }

    public TrackDataSet searchTracks(String query, int page) {
        return controller.searchTracks(query, page);
    }

    public List getSearchHistory() {
        return controller.getSocialFavorites();
    }

    public void setCallback(ZoneId zoneId) {
        controller.updateNowPlaying(zoneId);
    }

    public Artist getArtistById(long id) {
        return controller.getArtist(id);
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        controller.setRepeatMode(repeatMode);

    }

    public AlbumDataSet getAlbumsByArtistId(long id, int page) {
        return controller.getArtistAlbums(id, page);
    }

    /**
     * Sets shuffle directly, whereas DeezerPlaybackController.stop derives the value from
     * hasMoreTracks.
     */
    public void setShuffle(boolean enabled) {
        controller.setShuffle(enabled);
    }

    public TrackDataSet getTracksByAlbum(long albumId, int page, int tracksPerPage) {
        return controller.getAlbumsPage(albumId, page, tracksPerPage);
    }

    public TrackDataSet getTracksByArtist(long artistId, int page, int tracksPerPage) {
        return controller.getLocalArtists(artistId, page, tracksPerPage);
    }

    /**
     * Uses the same hasMoreTracks call as DeezerPlaybackController.isPlaying, so both report the
     * same answer.
     */
    public boolean isPlaying() {
        return controller.hasMoreTracks();
    }

    public MediaSource getMediaType() {
        return controller.getCurrentSource();
    }

    /**
     * The playback starters return the manager's PlaybackError value instead of declaring
     * DeezerException.
     */
    public PlaybackError playArtist(Artist artist, ZoneId zoneId) {
        return controller.playArtistRadio(artist, zoneId);
    }

    public TrackDataSet getTrackDataSetPage(int pageNumber, int pageSize) {
        return controller.getChartTracks(pageNumber, pageSize);
    }

    public PlaybackError playRadio(Radio radio, ZoneId zoneId) {
        return controller.playRadioStation(radio, zoneId);
    }

    public AlbumDataSet getAlbumPage(int pageNumber) {
        return controller.getNewAlbums(pageNumber);
    }

    /**
     * All seven arguments go to playTrackList in the same order; startIndex and the flags are not
     * validated here.
     */
    public PlaybackError playTracks(List queueEntries, ContainerInfo containerInfo, int startIndex,
                                    boolean lazyLoadIfPossible, boolean skipReadyForPlayback,
                                    ZoneId zoneId, boolean async) {
        return controller.playTrackList(queueEntries, containerInfo, startIndex, lazyLoadIfPossible,
            skipReadyForPlayback, zoneId, async);
    }

    public ArtistDataSet getArtistPage(int pageNumber) {
        return controller.getChartArtists(pageNumber);
    }

    /**
     * index is passed on as given, with no bounds check against the queue here.
     */
    public PlaybackError playIndex(int index, ZoneId zoneId) {
        return controller.playQueueIndex(index, zoneId);
    }

    public PlaylistDataSet getPlaylistPage(int pageNumber) {
        return controller.getPlaylistsPage(pageNumber);
    }

    /**
     * Accepts any Object and leaves interpreting it to the manager's playMetadata.
     */
    public PlaybackError playObject(Object userControllerInterface, ZoneId zoneId) {
        return controller.playMetadata(userControllerInterface, zoneId);
    }

    public String getUserId() {
        return controller.getContainerId();
    }

    public PlaybackError playCurrent(ZoneId zoneId) {
        return controller.playFlow(zoneId);
    }

    public String getUserCountry() {
        return controller.getCoverImageUrl();
    }

    public void playNextTrack() {
        controller.cycleRepeatMode();
    }

    public String getLanguage() {
        return controller.getContainerName();
    }

    public int getTrackCount() {
        return controller.getPlaybackIndex();
    }

    public String getSessionToken() {
        return controller.getSessionId();
    }

    public List getPlaylists() {
        return controller.loadUserFavorites();
    }

    /**
     * Holder idiom: the JVM initialises this class, and so runs the private constructor, once, on
     * first access from getInstance.
     */
    private static abstract class InstanceHolder {
        private static final DeezerServiceFacade INSTANCE = new DeezerServiceFacade();
    }
}
