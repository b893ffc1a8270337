package com.solrovia.garrabex.sdk.tidal;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Tidal client. The shared instance is what the app talks to: it keeps the session, play
 * queue and settings through TidalSingleton. The calls to the service go through
 * GarraBexTidalSDKJNI; each passes a TidalException holder and throws it when the library has
 * filled in an error.
 */
public class TidalApi {

    private static TidalApi instance;

    private boolean streamingEnabled = true;
    private ZoneId zone;
    private TrackLoadCallbacks trackLoadCallbacks;

    public static synchronized TidalApi getInstance() {
        if (instance == null) {
            instance = new TidalApi();
        }
        return instance;
    }

    TidalApi() {
    }

    private static TidalSingleton session() {
        return TidalSingleton.getInstance();
    }

    /**
     * Throws the holder when the library reported anything but SUCCESS.
     */
    private static <T> T check(T value, TidalException data) throws TidalException {
        if (data.getErrorEnum() != null && data.getErrorEnum() != TidalResult.SUCCESS) {
            throw data;
        }
        return value;
    }

    private static TidalException failure(TidalResult result) {
        TidalException e = new TidalException();
        e.setErrorEnum(result);
        return e;
    }

    //region calls to the library (used by TidalSingleton)

    void initialize(Context context, int environment, Brand brand) {
        ApiCredentials credentials = CredentialsProvider.getCredentials(brand);
        GarraBexTidalSDKJNI.init(credentials.getClientId(), credentials.getClientSecret(), environment,
                context.getFilesDir().getAbsolutePath());
    }

    void setStreamingEnabled(boolean enabled) {
        streamingEnabled = enabled;
    }

    Playback getPlayback(int trackId, TidalSoundQuality quality) throws TidalException {
        if (!streamingEnabled) {
            throw failure(TidalResult.GARRABEX_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_CLIENT);
        }
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getPlaybackTrackUrl(trackId, StreamMode.STREAM, PresentationType.FULL, quality, data), data);
    }

    /**
     * On the shared instance this signs the whole session out (TidalSingleton clears its tokens,
     * queue and settings and then calls the library through its own instance).
     */
    public void logout() throws TidalException {
        if (this == instance) {
            session().logout();
            return;
        }
        TidalException data = new TidalException();
        GarraBexTidalSDKJNI.logout(data);
        check(null, data);
    }

    boolean isSessionLimited() {
        TidalException data = new TidalException();
        Session current = GarraBexTidalSDKJNI.getCurrentSessionDetails(data);
        return current != null && current.isLimited();
    }

    LoginData loginWithCredentials(String username, String password) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.login(username, password, data), data);
    }

    LoginData loginWithRefreshToken(String refreshToken) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.reAuthenticate(refreshToken, data), data);
    }

    Session getSession() throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getCurrentSessionDetails(data), data);
    }

    Subscriptions getSubscriptions() throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getSubscriptions(data), data);
    }

    SearchAutoCompleteResultSet autoCompleteSearch(String query, int offset, int count) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.searchAutoComplete(query, count, offset, data), data);
    }

    ContributorResultSet getContributors(int trackId, int offset, int count) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getTrackContributors(count, offset, trackId, data), data);
    }

    public AlbumResultSet getArtistAlbums(long artistId, AlbumFilter filter, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getAlbumByArtist(artistId, filter, limit, offset, data), data);
    }

    boolean isFavoriteArtistId(int artistId) throws TidalException {
        return isFavoriteArtist(artistId);
    }

    /**
     * The radio of a track: tracks like it.
     */
    public TrackResultSet getTrackRadio(long trackId, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getTrackRadio((int) trackId, limit, offset, data), data);
    }

    public TrackResultSet getArtistTracks(long artistId, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getTopTracksForArtist(artistId, limit, offset, data), data);
    }

    AlbumResultSet getAlbumsSorted(SortOrder order, AlbumSortEnum field, SortDirectionEnum direction, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getFavoriteAlbums(order, field, direction, limit, offset, data), data);
    }

    ArtistResultSet getArtistsSorted(SortOrder order, ArtistSortEnum field, SortDirectionEnum direction, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getFavoriteArtists(order, field, direction, limit, offset, data), data);
    }

    public TrackResultSet getAlbumTracks(long albumId, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getAlbumTracks(albumId, limit, offset, data), data);
    }

    public TrackResultSet getCategoryTracks(String categoryName, BrowseCategory category, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getTrackByType(categoryName, category, limit, offset, data), data);
    }

    AlbumResultSet getCategoryAlbums(String categoryName, BrowseCategory category, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getAlbumForType(categoryName, category, limit, offset, data), data);
    }

    PlaylistResultSet getCategoryPlaylists(String categoryName, BrowseCategory category, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getPlaylistForType(categoryName, category, limit, offset, data), data);
    }

    TrackResultSet getTracksSorted(SortOrder order, TidalSortField field, SortDirectionEnum direction, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getFavoriteTracks(order, field, direction, limit, offset, data), data);
    }

    PlaylistResultSet getPlaylistsFiltered(SortOrder order, PlaylistSortField field, SortDirectionEnum direction, int limit, int offset) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getFavoritePlaylists(order, field, direction, limit, offset, data), data);
    }

    PlaylistResultSet getPlaylistsSorted(SortOrder order, PlaylistSortField field, int limit, int offset) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getUserPlaylists(order, field, limit, offset, data), data);
    }

    /**
     * The library has no playlist address call: this always fails with OPERATION_FAILED.
     */
    String getPlaylistUrl(String uuid, int start, int length, String region) throws TidalException {
        throw failure(TidalResult.GARRABEX_TIDAL_OPERATION_FAILED);
    }

    public Playlist getPlaylist(String uuid) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getPlaylistDetails(uuid, data), data);
    }

    public Track getTrack(int trackId) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getTrackDetails(trackId, data), data);
    }

    String getTrackUrl(long trackId, String audioQuality, String soundQuality) throws TidalException {
        Playback playback = getPlayback((int) trackId, TidalSoundQuality.fromValue(soundQuality));
        return playback.getUrl() != null && playback.getUrl().length > 0 ? playback.getUrl()[0] : null;
    }

    TrackResultSet getRecentTracks(int limit, int offset, int scope) throws TidalException {
        return getCategoryTracks("new", BrowseCategory.values()[scope], offset, limit);
    }

    boolean checkFavoriteTrack(long id) throws TidalException {
        return isFavoriteTrack((int) id);
    }

    boolean checkFavoriteAlbum(long id) throws TidalException {
        return isFavoriteAlbum(id);
    }

    boolean checkFavoritePlaylist(String uuid, String region) throws TidalException {
        return isFavoritePlaylist(uuid);
    }

    boolean checkFavoriteArtist(long id) throws TidalException {
        return isFavoriteArtist(id);
    }

    /**
     * The library keeps no favourite videos, folders, users, genres or mixes: these checks fail
     * with OPERATION_FAILED.
     */
    boolean checkFavoriteVideo(long id) throws TidalException {
        throw failure(TidalResult.GARRABEX_TIDAL_OPERATION_FAILED);
    }

    boolean checkFavoriteFolder(String folderId) throws TidalException {
        throw failure(TidalResult.GARRABEX_TIDAL_OPERATION_FAILED);
    }

    boolean checkFavoriteUser(long userId) throws TidalException {
        throw failure(TidalResult.GARRABEX_TIDAL_OPERATION_FAILED);
    }

    boolean checkFavoriteVideoId(int videoId) throws TidalException {
        return checkFavoriteVideo(videoId);
    }

    boolean checkFavoriteTrackId(int trackId) throws TidalException {
        return isFavoriteTrack(trackId);
    }

    boolean checkFavoriteGenre(long id) throws TidalException {
        throw failure(TidalResult.GARRABEX_TIDAL_OPERATION_FAILED);
    }

    boolean checkFavoriteMix(String uuid) throws TidalException {
        throw failure(TidalResult.GARRABEX_TIDAL_OPERATION_FAILED);
    }

    String getShortUrl(String url, int expiration, String region) throws TidalException {
        throw failure(TidalResult.GARRABEX_TIDAL_OPERATION_FAILED);
    }

    String createPlaylistFromQuery(String searchQuery, String ifNoneMatch, String importPlaylist, String region) throws TidalException {
        throw failure(TidalResult.GARRABEX_TIDAL_OPERATION_FAILED);
    }

    Playlist getPlaylistByPath(String path, String region) throws TidalException {
        return getPlaylist(path);
    }

    String addPlaylistEntry(String playlistId, String eTag, int id, String region) throws TidalException {
        return addTrackToPlaylist(playlistId, id, 0, eTag);
    }

    String createPlaylist(String name, String description, String region) throws TidalException {
        Playlist playlist = createPlaylist(name, description);
        return playlist != null ? playlist.getUuid() : null;
    }

    boolean deletePlaylistEntry(String playlistId, String eTag, String region) throws TidalException {
        return deletePlaylist(playlistId, eTag);
    }

    public ArtistResultSet searchArtists(String query, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.searchArtists(query, limit, offset, data), data);
    }

    public AlbumResultSet searchAlbums(String query, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.searchAlbums(query, limit, offset, data), data);
    }

    public TrackResultSet searchTracks(String query, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.searchTracks(query, limit, offset, data), data);
    }

    TrackResultSet searchTracksSorted(String query, SortOrder order, TidalSortField field, int limit, int offset) throws TidalException {
        return searchTracks(query, offset, limit);
    }

    public PlaylistResultSet searchPlaylists(String query, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.searchPlaylists(query, limit, offset, data), data);
    }

    public GenreResultSet getGenres(BrowseCategory category, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getTypeList(category, limit, offset, data), data);
    }

    public MixResultSet getMixes(String locale) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getMixes(locale, data), data);
    }

    public MixTrackResultSet getMixTracks(String mixId, String eTag) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getMixTracks(mixId, eTag, data), data);
    }
    //endregion

    //region sign-in and session

    public void initialize(Context context, Brand brand) {
        session().initialize(context, brand);
    }

    public boolean isInitialized() {
        return session().isInitialized();
    }

    public String getAuthUrl(Brand brand) throws NoSuchAlgorithmException {
        return session().buildAuthUrl(brand);
    }

    /**
     * The PKCE code verifier of the last sign-in page; it proves the auth code at login.
     */
    public String getSessionToken() {
        return session().getCodeVerifier();
    }

    public void clearSession() {
        session().clearCodeVerifier();
    }

    /**
     * Drops the session of the app (queue and callbacks); with logout true the account signs out
     * too, as the group it played for is gone.
     */
    public void clearSession(boolean logout) {
        session().reset();
        if (logout && session().hasCredentials()) {
            try {
                session().logout();
            } catch (TidalException e) {
                TidalLogger.logThrowable(e);
            }
        }
    }

    public LoginData login(String username, String password) throws TidalException {
        return session().loginWithCredentials(username, password);
    }

    public LoginData autoLogin() throws TidalException {
        return session().refreshLogin();
    }

    /**
     * Signs in again with the stored refresh token when there is one.
     */
    public boolean login(Context context, Brand brand) {
        if (!session().isInitialized()) {
            session().initialize(context, brand);
        }
        try {
            return session().getRefreshToken().isEmpty() ? false : session().refreshLogin() != null;
        } catch (TidalException e) {
            return false;
        }
    }

    public void changeLogin() throws TidalException {
        session().logout();
    }

    public boolean isLoggedIn() {
        return session().hasCredentials();
    }

    public boolean isSignedIn() {
        return session().hasCredentials();
    }

    public boolean hasSession() {
        return session().hasCredentials();
    }

    public LoginData getLoginData() throws TidalException {
        return session().refreshLogin();
    }

    public String getUsername() {
        return session().getUserName();
    }

    public String getUserName() {
        return session().getUserName();
    }

    public String getLastUsername() {
        return session().getUserName();
    }

    public String getUserId() {
        return session().getUserId();
    }

    public String getAccountUrl() {
        return session().getAccountUrl();
    }

    public void setListener(TidalListener listener) {
        session().setListener(listener);
    }

    public void addListener(TrackLoadCallbacks callbacks) {
        trackLoadCallbacks = callbacks;
    }
    //endregion

    //region home and browse

    public GenreResultSet getGenreResultSet() {
        return session().getFeaturedGenres();
    }

    public GenreResultSet getGenres() {
        return session().getDiscoveryGenres();
    }

    public GenreResultSet getRisingContent() {
        return session().getRisingGenres();
    }

    public GenreResultSet fetchGenres(BrowseCategory category, int offset, int limit) throws TidalException {
        return getGenres(category, offset, limit);
    }

    public TrackResultSet getTracks(String path, BrowseCategory category, int offset, int limit) throws TidalException {
        return getCategoryTracks(path, category, offset, limit);
    }

    public AlbumResultSet getAlbums(String path, BrowseCategory category, int offset, int limit) throws TidalException {
        return getCategoryAlbums(path, category, offset, limit);
    }

    public PlaylistResultSet getPlaylists(String path, BrowseCategory category, int offset, int limit) throws TidalException {
        return getCategoryPlaylists(path, category, offset, limit);
    }

    public TrackResultSet getGenreTracks(String path, BrowseCategory category, int offset, int limit) throws TidalException {
        return getCategoryTracks(path, category, offset, limit);
    }

    public AlbumResultSet getGenreAlbums(String path, BrowseCategory category, int offset, int limit) throws TidalException {
        return getCategoryAlbums(path, category, offset, limit);
    }

    public PlaylistResultSet getGenrePlaylists(String path, BrowseCategory category, int offset, int limit) throws TidalException {
        return getCategoryPlaylists(path, category, offset, limit);
    }

    public TrackResultSet getPlaylistTracks(String playlistId, SortOrder order, TidalSortField field, int offset, int limit) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.getPlaylistTracks(playlistId, order, field, limit, offset, data), data);
    }

    public ContributorResultSet getTrackContributors(int trackId, int offset, int limit) throws TidalException {
        return getContributors(trackId, offset, limit);
    }
    //endregion

    //region my music and favourites

    public TrackResultSet getFavoriteTracks(SortOrder order, TidalSortField field, SortDirectionEnum direction, int offset, int limit) throws TidalException {
        return getTracksSorted(order, field, direction, offset, limit);
    }

    public AlbumResultSet getFavoriteAlbums(SortOrder order, AlbumSortEnum field, SortDirectionEnum direction, int offset, int limit) throws TidalException {
        return getAlbumsSorted(order, field, direction, offset, limit);
    }

    public ArtistResultSet getFavoriteArtists(SortOrder order, ArtistSortEnum field, SortDirectionEnum direction, int offset, int limit) throws TidalException {
        return getArtistsSorted(order, field, direction, offset, limit);
    }

    public PlaylistResultSet getFavoritePlaylists(SortOrder order, PlaylistSortField field, SortDirectionEnum direction, int offset, int limit) throws TidalException {
        return getPlaylistsFiltered(order, field, direction, limit, offset);
    }

    public PlaylistResultSet getUserPlaylists(SortOrder order, PlaylistSortField field, int offset, int limit) throws TidalException {
        return getPlaylistsSorted(order, field, limit, offset);
    }

    public PlaylistResultSet getOwnPlaylists(SortOrder order, PlaylistSortField field, int offset, int limit) throws TidalException {
        return getPlaylistsSorted(order, field, limit, offset);
    }

    public boolean isFavoriteTrack(int id) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.isFavoriteTrack(id, data), data);
    }

    public boolean isTrackFavorite(long id) throws TidalException {
        return isFavoriteTrack((int) id);
    }

    public boolean isFavoriteAlbum(long id) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.isFavoriteAlbum(id, data), data);
    }

    public boolean isFavoriteArtist(long id) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.isFavoriteArtist(id, data), data);
    }

    public boolean isArtistFavorite(long id) throws TidalException {
        return isFavoriteArtist(id);
    }

    public boolean isFavoritePlaylist(String uuid) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.isFavoritePlaylist(uuid, data), data);
    }

    public boolean addFavoriteTrack(int id) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.addTrackToFavorite(id, data), data);
    }

    public boolean removeFavoriteTrack(int id) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.removeTrackFromFavorites(id, data), data);
    }

    public boolean addFavoriteAlbum(long id) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.addAlbumToFavorite(id, data), data);
    }

    public boolean addAlbumToFavorites(long id) throws TidalException {
        return addFavoriteAlbum(id);
    }

    public boolean removeFavoriteAlbum(long id) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.removeAlbumFromFavorites(id, data), data);
    }

    public boolean removeAlbumFromFavorites(long id) throws TidalException {
        return removeFavoriteAlbum(id);
    }

    public boolean addFavoriteArtist(long id) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.addArtistToFavorite(id, data), data);
    }

    public boolean addArtistToFavorites(long id) throws TidalException {
        return addFavoriteArtist(id);
    }

    public boolean removeFavoriteArtist(long id) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.removeArtistFromFavorites(id, data), data);
    }

    public boolean removeArtistFromFavorites(long id) throws TidalException {
        return removeFavoriteArtist(id);
    }

    public boolean addFavoritePlaylist(String uuid) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.addPlaylistToFavorite(uuid, data), data);
    }

    public boolean removeFavoritePlaylist(String uuid) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.removePlaylistFromFavorites(uuid, data), data);
    }
    //endregion

    //region playlist edit (each change answers the playlist's new eTag)

    public Playlist createPlaylist(String title, String description) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.createPlaylist(title, description, data), data);
    }

    public boolean renamePlaylist(String uuid, String title, String description) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.updatePlaylist(uuid, title, description, data), data);
    }

    public boolean deletePlaylist(String uuid, String eTag) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.deletePlaylist(uuid, eTag, data), data);
    }

    public String deletePlaylistTrack(String uuid, int position, String eTag) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.deleteTracksFromPlaylist(uuid, position, eTag, data), data);
    }

    public String movePlaylistTracks(String uuid, String trackIndices, String toIndex, String eTag) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.moveTracksInPlaylist(uuid, trackIndices, toIndex, eTag, data), data);
    }

    public String addTracksToPlaylist(String uuid, String trackIds, int position, String eTag) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.addTracksInPlaylist(uuid, trackIds, position, eTag, data), data);
    }

    public String addTrackToPlaylist(String uuid, int trackId, int position, String eTag) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.addTracksInPlaylist(uuid, trackId, position, eTag, data), data);
    }

    public String addAlbumToPlaylist(long albumId, String uuid, String eTag) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.addAlbumTracksToPlaylist(albumId, uuid, eTag, data), data);
    }

    public String addPlaylistToPlaylist(String sourceUuid, String uuid, String eTag) throws TidalException {
        TidalException data = new TidalException();
        return check(GarraBexTidalSDKJNI.addPlaylistTracksToPlaylist(uuid, sourceUuid, eTag, data), data);
    }
    //endregion

    //region playback, queue and settings

    public void setZone(ZoneId zone) {
        this.zone = zone;
    }

    private ZoneId zoneOrDefault() {
        return zone != null ? zone : session().getControllerOrDefault();
    }

    public PlaybackError playTracks(List<Track> tracks, int offset, ZoneId zone) {
        return session().playTrackList(tracks, offset, zone);
    }

    /**
     * Plays the active queue from the given index; true when the queue already held it.
     */
    public boolean playContainer(int index) {
        TrackResultSet queue = session().getQueueTracks();
        List<Track> tracks = new ArrayList<>();
        if (queue.getTracks() != null) {
            for (Track track : queue.getTracks()) {
                tracks.add(track);
            }
        }
        return index >= 0 && index < tracks.size() && session().playTrackList(tracks, index, zoneOrDefault()) == PlaybackError.NO_ERROR;
    }

    public void queueTracks(List<Track> tracks) {
        session().addTracks(tracks);
    }

    public void addTracksToQueue(List<Track> tracks) {
        session().addTracks(tracks);
    }

    public void queueTracksNext(List<Track> tracks, ZoneId zone) {
        session().removeTracks(tracks, zone);
    }

    public void addTracksNext(List<Track> tracks, ZoneId zone) {
        session().removeTracks(tracks, zone);
    }

    public void addToQueueNext(Track track, ZoneId zone) {
        session().removeTrack(track, zone);
    }

    public void addToQueue(Track track, ZoneId zone) {
        session().addTrack(track, zone);
    }

    public boolean removeFromQueue(int index) {
        return session().removeFromQueue(index);
    }

    public TrackResultSet getQueueTracks() {
        return session().getQueueTracks();
    }

    public Track getCurrentTrack() {
        return session().getCurrentTrack();
    }

    public int getCurrentIndex() {
        return session().getQueuePosition();
    }

    public int getPosition() {
        return session().getQueuePosition();
    }

    public String getContainerName() {
        return session().getContainerName2();
    }

    public String getContainerId() {
        return session().getContainerId();
    }

    public PlayerContentType getContentType() {
        return session().getContentType();
    }

    public String getAlbumArtUrl() {
        Track track = getCurrentTrack();
        return track != null && track.getAlbum() != null
                ? TidalImages.buildImageUrl(track.getAlbum().getCover(), TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_LARGE) : "";
    }

    public String getNowPlayingTitle() {
        Track track = getCurrentTrack();
        return track != null ? track.getTitle() : "";
    }

    public RepeatMode getRepeatMode() {
        return session().getRepeatMode();
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        session().setRepeatMode(repeatMode);
    }

    public void toggleRepeatMode() {
        session().cycleRepeatMode();
    }

    public boolean isShuffleEnabled() {
        return session().hasNextTrack();
    }

    public boolean isShuffleOn() {
        return session().hasNextTrack();
    }

    public void setShuffle(boolean shuffle) {
        session().setShuffle(shuffle);
    }

    public void setShuffleEnabled(boolean shuffle) {
        session().setShuffle(shuffle);
    }

    public TidalSoundQuality getSoundQuality() {
        return session().getSoundQualityOrDefault();
    }

    public TidalSoundQuality getStreamQuality() {
        return session().getSoundQualityOrDefault();
    }

    public TidalSoundQuality getMaxSoundQuality() {
        return session().getHighestSoundQuality();
    }

    /**
     * False when the quality is above what the subscription allows and force is not set.
     */
    public boolean setStreamQuality(TidalSoundQuality quality, boolean force) {
        return session().updateSoundQuality(quality, force);
    }

    public String getStreamingQuality() {
        return getSoundQuality().getValue();
    }

    public String getAudioQuality() {
        Track track = getCurrentTrack();
        return track != null && track.getTrackSoundQuality() != null ? track.getTrackSoundQuality().getValue() : getSoundQuality().getValue();
    }
    //endregion
}
