package com.solrovia.garrabex.sdk.rhapsody;

import android.content.Context;

import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.rhapsody.models.AccountDetailsData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistData;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.FavoriteDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.FeedbackEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.LoginData;
import com.solrovia.garrabex.sdk.rhapsody.models.MetaDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistData;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.PostData;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.SessionData;
import com.solrovia.garrabex.sdk.rhapsody.models.SortEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.StationDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StationSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StreamDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Rhapsody engine behind {@link RhapsodyService} and {@link RhapsodyPlayback}: it holds the
 * signed-in account, the play queue and the zone, reads the catalog and the user's library
 * through {@link RhapsodyNativeSdk} (the native SDK) and hands the chosen track's stream to the
 * zone through {@link PlayerFacade}.
 *
 * <p>SDK failures reach callers as {@link RhapsodyException} (unchecked). Paged calls take the
 * page size first and the offset second, as the screens pass them.</p>
 */
public class RhapsodyPlaybackService {

    private static final String STREAM_CODEC = "AAC";
    private static final String STREAM_QUALITY = "HIGH";
    private static final String STATION_LIBRARY_TYPE = "station";
    private static final String ARTIST_LIBRARY_TYPE = "artist";
    private static final String ALBUM_LIBRARY_TYPE = "album";
    private static final String TRACK_LIBRARY_TYPE = "track";
    private static final String PLAYLIST_LIBRARY_TYPE = "playlist";
    private static final String GENRE_LIBRARY_TYPE = "genre";
    private static final int LIBRARY_PAGE = 100;

    private final RhapsodyNativeSdk sdk = new RhapsodyNativeSdk();
    private final Map<String, FeedbackEnum> ratings = new HashMap<>();

    private Context context;
    private Brand brand;
    private String webBaseUrl = "";

    private LoginData loginData;
    private AccountDetailsData accountDetails;
    private String username;
    private final Map<String, String> sessionTokens = new HashMap<>();
    private SessionData sessionData;

    private ZoneId zoneId;
    private final List<TrackData> queue = new ArrayList<>();
    private int currentIndex;
    private StationData currentStation;
    private String trackListId;
    private boolean radioMode;
    private boolean playingFromHeader;
    private boolean trackCacheValid;
    private boolean playing;
    private boolean shuffleEnabled;
    private RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
    private final List<String> searchEntries = new ArrayList<>();

    private final List<RhapsodySessionListener> sessionListeners = new ArrayList<>();
    private RhapsodyTrackListener resultListener;
    private Analytics analytics;
    private Object sourceBrowser;

    private static abstract class InstanceHolder {
        private static final RhapsodyPlaybackService instance = new RhapsodyPlaybackService();
    }

    public static RhapsodyPlaybackService getInstance() {
        return InstanceHolder.instance;
    }

    private RhapsodyPlaybackService() {
    }

    // ---------------------------------------------------------------- session and account

    /**
     * Keeps the context and brand and reads the web pages' base address from the
     * "rhapsody_web_base_url" setting.
     */
    public void initialize(Context context, Brand brand) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.brand = brand;
        int id = this.context.getResources().getIdentifier("rhapsody_web_base_url", "string", this.context.getPackageName());
        if (id != 0) {
            webBaseUrl = this.context.getString(id);
        }
        RhapsodyNativeSdk.configure(brand != null ? brand.name() : "", Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry(), webBaseUrl);
    }

    public void startSession(Context context, Brand brand) {
        initialize(context, brand);
    }

    public boolean isSessionActive() {
        return context != null;
    }

    /**
     * Signs in and reads the account. The account checks (suspended, expired, streaming rights)
     * are the sign-in screen's, on the details this keeps.
     */
    public LoginData login(String username, String password) {
        LoginData data = sdk.login(username, password);
        loginData = data;
        this.username = username;
        accountDetails = null;
        return data;
    }

    public boolean isLoggedIn() {
        return loginData != null && loginData.getAccessToken() != null;
    }

    public void logout() {
        if (loginData != null) {
            try {
                sdk.logout(loginData.getAccessToken());
            } catch (RhapsodyException e) {
                RhapsodyLog.logError(e);
            }
        }
        loginData = null;
        accountDetails = null;
        sessionData = null;
        queue.clear();
        currentStation = null;
        currentIndex = 0;
        for (RhapsodySessionListener listener : new ArrayList<>(sessionListeners)) {
            listener.reset();
        }
    }

    public AccountDetailsData getAccountDetails() {
        if (accountDetails == null && isLoggedIn()) {
            accountDetails = sdk.getAccountDetails();
        }
        return accountDetails;
    }

    public void refreshAccount() {
        if (loginData != null) {
            loginData = sdk.loginByToken(loginData.getRefreshToken() != null ? loginData.getRefreshToken() : loginData.getAccessToken());
            accountDetails = sdk.getAccountDetails();
        }
    }

    /**
     * Active when the account has a subscription that is not suspended and may stream on a home
     * device.
     */
    public boolean isSubscriptionActive() {
        AccountDetailsData details = getAccountDetails();
        return details != null && details.getSubscriptionData() != null && !details.getSubscriptionData().isSuspended()
                && !"EXPIRED".equalsIgnoreCase(details.getState())
                && details.getEntitlementsData() != null && details.getEntitlementsData().isCanStreamOnHomeDevice();
    }

    /**
     * Asks the SDK for a session token of the signed-in user; null unless that user is signed in.
     */
    public String requestSessionToken(String username) {
        if (!isLoggedIn() || username == null || !username.equals(this.username)) {
            return null;
        }
        SessionData session = sdk.createSession(getDeviceId(), loginData.getUserId(), loginData.getAccessToken());
        sessionData = session;
        return session != null ? session.getId() : null;
    }

    public void storeCredentials(String username, String key) {
        sessionTokens.put(username, key);
    }

    public String getSession() {
        if (sessionData != null) {
            return sessionData.getId();
        }
        return username != null ? sessionTokens.get(username) : null;
    }

    public String getUsername() {
        return username;
    }

    public String getUserName() {
        AccountDetailsData details = accountDetails;
        return details != null && details.getUserName() != null ? details.getUserName() : username;
    }

    public String getUserId() {
        return loginData != null ? loginData.getUserId() : null;
    }

    public String getUserGuid() {
        return loginData != null ? loginData.getGuid() : null;
    }

    public String getAccessToken() {
        return loginData != null ? loginData.getAccessToken() : null;
    }

    public String getRefreshToken() {
        return loginData != null ? loginData.getRefreshToken() : null;
    }

    public String getSessionId() {
        return getSession();
    }

    public String getCatalog() {
        return loginData != null ? loginData.getCatalog() : null;
    }

    public String getCountryCode() {
        AccountDetailsData details = accountDetails;
        return details != null && details.getCountry() != null ? details.getCountry() : Locale.getDefault().getCountry();
    }

    public String getLanguageName(String language) {
        return new Locale(language).getDisplayLanguage(new Locale(language));
    }

    public String getMediaSourceTitle(MediaSource mediaSource, String language) {
        return mediaSource != null ? mediaSource.getDisplayName() : "";
    }

    public MediaSource getMediaSource() {
        return radioMode || currentStation != null ? MediaSource.RHAPSODY_RADIO : MediaSource.RHAPSODY_TRACK;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setSourceBrowser(Object sourceBrowser) {
        this.sourceBrowser = sourceBrowser;
    }

    public void registerListener(RhapsodySessionListener listener) {
        if (listener != null && !sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    /**
     * The listener is told to stop when the track list it loads for is replaced.
     */
    public void setResultListener(RhapsodyTrackListener listener) {
        resultListener = listener;
    }

    /**
     * The embed address with the signed-in user's token appended, for a post's embedded content.
     */
    public String getEmbedContent(String oEmbedUrl, String format) {
        if (oEmbedUrl == null) {
            return null;
        }
        String url = oEmbedUrl + (oEmbedUrl.contains("?") ? "&" : "?") + "format=" + (format != null ? format : "json");
        return getAccessToken() != null ? url + "&access_token=" + getAccessToken() : url;
    }

    public String getSignUpUrl() {
        return webBaseUrl + "/signup";
    }

    public String getForgotPasswordUrl() {
        return webBaseUrl + "/account/password";
    }

    public String getAccountUrl() {
        return webBaseUrl + "/account";
    }

    public String getPrivacyPolicyUrl() {
        return webBaseUrl + "/privacy";
    }

    public String getTermsOfServiceUrl() {
        return webBaseUrl + "/terms";
    }

    public String getImageUrl(String image) {
        if (image == null || image.startsWith("http")) {
            return image;
        }
        return webBaseUrl + "/images/" + image;
    }

    public List<String> getSearchEntries() {
        return searchEntries;
    }

    private String getDeviceId() {
        return context != null ? context.getPackageName() : "";
    }

    // ---------------------------------------------------------------- catalog

    public GenreDataSet getGenres(String language) {
        return sdk.getGenre(null);
    }

    public GenreDataSet getSubGenres(String[] ids, String language) {
        return sdk.getGenres(ids, null);
    }

    public GenreDataSet getGenresByIds(String[] ids) {
        return sdk.getGenres(ids, null);
    }

    /**
     * The genre's art address, which the genre list's art-and-title rows show.
     */
    public String getGenreDetail(String genreId) {
        return RhapsodyImageUrls.getImageUrl(genreId, RhapsodyImageUrls.ImageType.TYPE_GENRE, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
    }

    public AlbumDataSet getGenreAlbums(String genreId) {
        return sdk.getAlbumsByGenre(genreId, 0, LIBRARY_PAGE);
    }

    public AlbumDataSet getGenreTopAlbums(String genreId, int limit, int offset, RangeEnum range) {
        return sdk.getAlbumsByRange(genreId, offset, limit, range);
    }

    public AlbumDataSet getGenreNewReleases(String genreId) {
        return sdk.getAlbumsByGenre(genreId, 0, LIBRARY_PAGE);
    }

    public ArtistDataSet getGenreTopArtists(String genreId, int limit, int offset, RangeEnum range) {
        return sdk.getArtistsByRange(genreId, limit, offset, range);
    }

    public RhapsodyTrackResultSet getGenreTopTracks(String genreId, int limit, int offset) {
        return toResultSet(sdk.getTracksByIdPage(genreId, offset, limit), offset);
    }

    public RhapsodyTrackResultSet getGenreNewTracks(String genreId, int limit, int offset) {
        return toResultSet(sdk.getTracksByIdPage(genreId, offset, limit), offset);
    }

    public PlaylistDataSet getGenrePlaylists(String genreId, SortEnum sort, int limit, int offset) {
        return filterPlaylists(sdk.getSortedPlaylists(sort, offset, limit), genreId);
    }

    public PlaylistDataSet getGenreFeaturedPlaylists(String genreId) {
        return filterPlaylists(sdk.getSortedPlaylists(SortEnum.MODIFIED_DATE, 0, LIBRARY_PAGE), genreId);
    }

    public PostDataSet getGenreHighlights(String genreId) {
        return sdk.getPostsByIds(genreId, 0, LIBRARY_PAGE);
    }

    public PostDataSet getGenrePosts(String genreId, int limit, int offset) {
        return sdk.getPostsByIds(genreId, offset, limit);
    }

    public PostDataSet getCategoryPosts(String category, int limit, int offset) {
        return sdk.getPostsByAlias(category, offset, limit);
    }

    public StationSet getGenreStations(String genreId, int limit, int offset) {
        return sdk.getStationSet(genreId, offset, limit);
    }

    public ArtistDataSet getTopArtists(int limit, int offset, RangeEnum range) {
        return sdk.getArtists(offset, limit, range);
    }

    public RhapsodyTrackResultSet getTopTracks(int limit, int offset, RangeEnum range) {
        return toResultSet(sdk.getTracksInRange(offset, limit, range), offset);
    }

    public AlbumDataSet getTopAlbums(int limit, int offset, RangeEnum range) {
        return sdk.getAlbumsInRange(offset, limit, range);
    }

    public AlbumDataSet getNewReleases(int limit, int offset) {
        return sdk.getAlbums(offset, limit);
    }

    public PostDataSet getPosts(int offset, int limit) {
        return sdk.getPostsPage(offset, limit);
    }

    public PostDataSet getPost(String postId) {
        return sdk.getPosts(postId);
    }

    public PostDataSet getArtistPosts(String artistId, int offset, int limit) {
        return sdk.getPostsByAlias(artistId, offset, limit);
    }

    public ArtistDataSet getArtistDataSet(String artistId) {
        return sdk.getArtist(artistId);
    }

    public AlbumDataSet getArtistAlbums(String artistId, int limit, int offset) {
        return sdk.getAlbumsByArtist(artistId, offset, limit, RangeEnum.LIFE);
    }

    public AlbumDataSet getArtistTopAlbums(String artistId, int limit, int offset, RangeEnum range) {
        return sdk.getAlbumsByArtist(artistId, offset, limit, range);
    }

    public RhapsodyTrackResultSet getArtistTopTracks(String artistId, int limit, int offset) {
        return toResultSet(sdk.getTracksByIdPage(artistId, offset, limit), offset);
    }

    public RhapsodyTrackResultSet getArtistTracks(String artistId, int limit, int offset) {
        return toResultSet(sdk.getTracksByIdPage(artistId, offset, limit), offset);
    }

    public RhapsodyTrackResultSet getGenreTracks(String genreId, int limit, int offset) {
        return toResultSet(sdk.getTracksByIdPage(genreId, offset, limit), offset);
    }

    public RhapsodyTrackResultSet getAlbumTracks(String albumId, int limit, int offset) {
        return toResultSet(sdk.getTracksOfAlbum(albumId, offset, limit), offset);
    }

    public RhapsodyTrackResultSet getPlaylistTracks(String playlistId, int limit, int offset) {
        return toResultSet(sdk.getTracksByKey(playlistId, offset, limit), offset);
    }

    /**
     * The artists of a playlist's tracks, each once, in the order they first appear.
     */
    public ArtistDataSet getPlaylistArtists(String playlistId) {
        TrackDataSet tracks = sdk.getTracksByKey(playlistId, 0, LIBRARY_PAGE);
        List<ArtistData> artists = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        if (tracks != null && tracks.getTrackData() != null) {
            for (TrackData track : tracks.getTrackData()) {
                if (track != null && !seen.contains(track.getArtistId())) {
                    seen.add(track.getArtistId());
                    ArtistData artist = new ArtistData();
                    artist.setId(track.getArtistId());
                    artist.setName(track.getArtistName());
                    artists.add(artist);
                }
            }
        }
        ArtistDataSet set = new ArtistDataSet();
        set.setArtistData(artists.toArray(new ArtistData[0]));
        set.setMetaDataSet(meta(artists.size(), artists.size(), 0));
        return set;
    }

    public SearchDataSet search(String term, TypeEnum type, int limit, int offset) {
        if (term != null && !searchEntries.contains(term)) {
            searchEntries.add(0, term);
        }
        return sdk.search(term, type, offset, limit);
    }

    // ---------------------------------------------------------------- library, favourites, playlists

    public RhapsodyTrackResultSet getLibraryTracks(int limit, int offset) {
        return toResultSet(sdk.getTracks(offset, limit), offset);
    }

    public RhapsodyTrackResultSet getLibraryTracksByType(TypeEnum type, int limit, int offset, boolean descending) {
        return getFavorites(type, limit, offset, descending);
    }

    public RhapsodyTrackResultSet getFavorites(TypeEnum type, int limit, int offset) {
        return getFavorites(type, limit, offset, true);
    }

    public RhapsodyTrackResultSet getFavoriteTracks(TypeEnum type, int limit, int offset) {
        return getFavorites(type, limit, offset, true);
    }

    private RhapsodyTrackResultSet getFavorites(TypeEnum type, int limit, int offset, boolean descending) {
        FavoriteDataSet favorites = sdk.getFavorites(type, offset, limit, descending);
        RhapsodyTrackResultSet set = new RhapsodyTrackResultSet();
        if (favorites != null) {
            set.setTracks(favorites.getTrackData());
            if (favorites.getMetaDataSet() != null) {
                set.setMetaDataSet(favorites.getMetaDataSet());
            }
        }
        set.getMetaDataSet().setOffset(offset);
        return set;
    }

    public RhapsodyTrackResultSet getRecentTracks() {
        return toResultSet(sdk.getTracksInRange(0, LIBRARY_PAGE, RangeEnum.DAY), 0);
    }

    public AlbumDataSet getLibraryAlbums(int offset, int limit) {
        return sdk.getAlbumsPage(offset, limit);
    }

    public AlbumDataSet getLibraryArtistAlbums(String artistId, int limit, int offset, RangeEnum range) {
        AlbumDataSet library = sdk.getAlbumsPage(0, LIBRARY_PAGE);
        List<AlbumData> albums = new ArrayList<>();
        if (library != null && library.getAlbumData() != null) {
            for (AlbumData album : library.getAlbumData()) {
                if (album != null && album.getLinkData() != null && album.getLinkData().getArtists() != null
                        && album.getLinkData().getArtists().getIds() != null
                        && java.util.Arrays.asList(album.getLinkData().getArtists().getIds()).contains(artistId)) {
                    albums.add(album);
                }
            }
        }
        int from = Math.min(offset, albums.size());
        int to = Math.min(albums.size(), from + limit);
        AlbumDataSet set = new AlbumDataSet();
        set.setAlbumData(albums.subList(from, to).toArray(new AlbumData[0]));
        set.setMetaDataSet(meta(albums.size(), to - from, offset));
        return set;
    }

    public ArtistDataSet getLibraryArtists(int offset, int limit) {
        return sdk.getArtistsPage(offset, limit);
    }

    public ArtistDataSet getGenreArtists(String genreId, int limit, int offset, RangeEnum range) {
        return sdk.getArtistsByRange(genreId, limit, offset, range);
    }

    public StationDataSet getLibraryStations(int offset, int limit) {
        return sdk.getStations(offset, limit);
    }

    public PlaylistDataSet getPlaylists(String sort, String start) {
        SortEnum sortEnum = SortEnum.MODIFIED_DATE;
        for (SortEnum value : SortEnum.values()) {
            if (value.name().equalsIgnoreCase(sort)) {
                sortEnum = value;
            }
        }
        return sdk.getSortedPlaylists(sortEnum, start != null ? Integer.parseInt(start) : 0, LIBRARY_PAGE);
    }

    public PlaylistDataSet getUserPlaylists(String userId, SortEnum sort, int limit, int offset) {
        return sdk.getSortedPlaylists(sort, offset, limit);
    }

    public boolean isTrackInLibrary(String trackId) {
        return sdk.containsTrack(trackId);
    }

    public boolean isTrackDataInLibrary(TrackData trackData) {
        return trackData != null && sdk.containsTrack(trackData.getId());
    }

    public boolean isAlbumInLibrary(String albumId) {
        return sdk.containsAlbum(albumId);
    }

    public boolean isEntityInLibrary(String entityId) {
        return sdk.checkTracks(entityId, new String[]{entityId});
    }

    public boolean isStationInLibrary(String stationId) {
        StationDataSet stations = sdk.getStations(0, LIBRARY_PAGE);
        if (stations != null && stations.getStationData() != null) {
            for (StationData station : stations.getStationData()) {
                if (station != null && stationId != null && stationId.equals(station.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isTrackFavorite(String trackId) {
        return sdk.isFavorite(trackId);
    }

    public boolean addTrackToLibrary(String trackId, String refContainerId) {
        return sdk.addItem(trackId, TRACK_LIBRARY_TYPE);
    }

    public boolean removeTrackFromLibrary(String trackId) {
        return sdk.removeItem(trackId);
    }

    public boolean addAlbumToLibrary(String albumId) {
        return sdk.addItem(albumId, ALBUM_LIBRARY_TYPE);
    }

    public boolean removeAlbumFromLibrary(String albumId) {
        return sdk.removeItem(albumId);
    }

    public boolean addArtistToLibrary(String artistId) {
        return sdk.addItem(artistId, ARTIST_LIBRARY_TYPE);
    }

    public boolean removeArtistFromLibrary(String artistId) {
        return sdk.removeItem(artistId);
    }

    public boolean addStationToLibrary(String stationId, String refContainerId) {
        return sdk.addItem(stationId, STATION_LIBRARY_TYPE);
    }

    public boolean removeStationFromLibrary(String stationId) {
        return sdk.removeItem(stationId);
    }

    public boolean addPlaylistToLibrary(String playlistId, String refContainerId) {
        return sdk.addItem(playlistId, PLAYLIST_LIBRARY_TYPE);
    }

    public boolean removePlaylistFromLibrary(String playlistId) {
        return sdk.removeItem(playlistId);
    }

    public boolean addGenreToLibrary(String genreId, String refContainerId) {
        return sdk.addItem(genreId, GENRE_LIBRARY_TYPE);
    }

    public boolean addEntityToLibrary(String entityId) {
        return sdk.addItem(entityId, TRACK_LIBRARY_TYPE);
    }

    public boolean removeEntityFromLibrary(String entityId) {
        return sdk.removeItem(entityId);
    }

    public boolean addTrackToFavorites(String trackId, String refContainerId) {
        return sdk.addFavorite(trackId);
    }

    public boolean removeTrackFromFavorites(String trackId) {
        return sdk.removeFromFavorites(trackId);
    }

    public boolean addStationToFavorites(String stationId) {
        return sdk.addFavorite(stationId);
    }

    public boolean removeStationFromFavorites(String stationId) {
        return sdk.removeFromFavorites(stationId);
    }

    public boolean addTrackToPlaylists(String trackId, String[] playlistIds) {
        boolean added = playlistIds != null && playlistIds.length > 0;
        if (playlistIds != null) {
            for (String playlistId : playlistIds) {
                added &= sdk.addTrackToPlaylist(playlistId, trackId);
            }
        }
        return added;
    }

    public boolean removeTrackFromPlaylists(String trackId, String[] playlistIds) {
        boolean removed = playlistIds != null && playlistIds.length > 0;
        if (playlistIds != null) {
            for (String playlistId : playlistIds) {
                List<String> keep = playlistTrackIds(playlistId);
                keep.remove(trackId);
                removed &= deletePlaylistTracks(playlistId, keep.toArray(new String[0]));
            }
        }
        return removed;
    }

    public boolean addTrackToPlaylist(String playlistId, String trackId) {
        return sdk.addTrackToPlaylist(playlistId, trackId);
    }

    public boolean addAlbumToPlaylist(String albumId, String playlistId) {
        TrackDataSet tracks = sdk.getTracksOfAlbum(albumId, 0, LIBRARY_PAGE);
        if (tracks == null || tracks.getTrackData() == null || tracks.getTrackData().length == 0) {
            return false;
        }
        String[] ids = new String[tracks.getTrackData().length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracks.getTrackData()[i].getId();
        }
        return sdk.addTracks(playlistId, ids);
    }

    /**
     * Creates an empty playlist of that name; the SDK answers with the new playlist.
     */
    public PlaylistDataSet createPlaylist(String name) {
        return sdk.createPlaylist(name);
    }

    public PlaylistDataSet createPlaylistWithTrack(String name, String trackId) {
        PlaylistDataSet created = createPlaylist(name);
        if (created != null && created.getPlaylistData() != null && created.getPlaylistData().length > 0) {
            sdk.addTrackToPlaylist(created.getPlaylistData()[0].getId(), trackId);
        }
        return created;
    }

    /**
     * Renames a playlist; true when the playlist then has the new name.
     */
    public boolean renamePlaylist(String playlistId, String name) {
        return sdk.renamePlaylist(playlistId, name) && sdk.checkPlaylistName(playlistId, name);
    }

    /**
     * Keeps only the given tracks of the playlist, in their order: the playlist page passes the
     * tracks that remain once the deleted one is left out.
     */
    public boolean deletePlaylistTracks(String playlistId, String[] trackIds) {
        return replacePlaylistTracks(playlistId, trackIds);
    }

    /**
     * Puts the playlist's tracks in the given order.
     */
    public boolean reorderPlaylistTracks(String playlistId, String[] trackIds) {
        return replacePlaylistTracks(playlistId, trackIds);
    }

    public boolean deletePlaylist(String playlistId) {
        return sdk.deletePlaylist(playlistId);
    }

    public boolean deletePlaylist(int playlistId) {
        return sdk.deletePlaylist(String.valueOf(playlistId));
    }

    public boolean addLibraryStation(String stationId) {
        return addStationToLibrary(stationId, null);
    }

    public boolean removeLibraryStation(String stationId) {
        return removeStationFromLibrary(stationId);
    }

    public boolean addLibraryTrack(String trackId) {
        return addTrackToLibrary(trackId, null);
    }

    public boolean removeLibraryTrack(String trackId) {
        return removeTrackFromLibrary(trackId);
    }

    public boolean addFavoriteTrack(String trackId) {
        return addTrackToFavorites(trackId, null);
    }

    public boolean removeFavoriteTrack(String trackId) {
        return removeTrackFromFavorites(trackId);
    }

    public boolean addAlbumToFavorites(String albumId) {
        return sdk.addFavorite(albumId);
    }

    public boolean removeAlbumFromFavorites(String albumId) {
        return sdk.removeFromFavorites(albumId);
    }

    private List<String> playlistTrackIds(String playlistId) {
        List<String> ids = new ArrayList<>();
        int offset = 0;
        TrackDataSet tracks;
        do {
            tracks = sdk.getTracksByKey(playlistId, offset, LIBRARY_PAGE);
            if (tracks == null || tracks.getTrackData() == null) {
                break;
            }
            for (TrackData track : tracks.getTrackData()) {
                ids.add(track.getId());
            }
            offset += LIBRARY_PAGE;
        } while (tracks.getTrackData().length == LIBRARY_PAGE);
        return ids;
    }

    private boolean replacePlaylistTracks(String playlistId, String[] trackIds) {
        boolean cleared = sdk.clearItem(playlistId);
        return cleared && (trackIds.length == 0 || sdk.addTracks(playlistId, trackIds));
    }

    private PlaylistDataSet filterPlaylists(PlaylistDataSet playlists, String genreId) {
        if (playlists == null || playlists.getPlaylistData() == null || genreId == null) {
            return playlists;
        }
        List<PlaylistData> matching = new ArrayList<>();
        for (PlaylistData playlist : playlists.getPlaylistData()) {
            if (playlist != null && playlist.getLinkData() != null && playlist.getLinkData().getGenres() != null
                    && playlist.getLinkData().getGenres().getIds() != null
                    && java.util.Arrays.asList(playlist.getLinkData().getGenres().getIds()).contains(genreId)) {
                matching.add(playlist);
            }
        }
        PlaylistDataSet set = new PlaylistDataSet();
        set.setPlaylistData(matching.toArray(new PlaylistData[0]));
        set.setMetaDataSet(meta(matching.size(), matching.size(), 0));
        return set;
    }

    // ---------------------------------------------------------------- playback

    public void setZone(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    /**
     * Replaces the queue with the tracks and plays the one at index on the zone. With shuffle the
     * queue is shuffled, the chosen track first.
     */
    public synchronized PlaybackError playTracks(List tracks, int index, ZoneId zoneId, boolean shuffle) {
        if (tracks == null || tracks.isEmpty() || index < 0 || index >= tracks.size()) {
            return PlaybackError.INVALID_METADATA;
        }
        if (resultListener != null) {
            resultListener.onCancel();
        }
        List<TrackData> newQueue = new ArrayList<>();
        for (Object track : tracks) {
            newQueue.add((TrackData) track);
        }
        int start = index;
        if (shuffle) {
            TrackData first = newQueue.remove(index);
            Collections.shuffle(newQueue, new Random());
            newQueue.add(0, first);
            start = 0;
        }
        queue.clear();
        queue.addAll(newQueue);
        shuffleEnabled = shuffle;
        currentStation = null;
        radioMode = false;
        TrackData first = queue.get(start);
        trackListId = first.getContainerId() != null && first.getContainerId().length() > 0 ? first.getContainerId() : first.getId();
        this.zoneId = zoneId;
        return playAt(start);
    }

    /**
     * Starts a station: its track set becomes the queue and its first track plays.
     */
    public synchronized PlaybackError playStation(StationData station, ZoneId zoneId) {
        if (station == null) {
            return PlaybackError.INVALID_METADATA;
        }
        StationSet set = sdk.getStationSet(station.getId(), 0, LIBRARY_PAGE);
        if (set == null || set.getTrackData() == null || set.getTrackData().length == 0) {
            return PlaybackError.INVALID_METADATA;
        }
        queue.clear();
        for (TrackData track : set.getTrackData()) {
            track.setContainerId(station.getId());
            track.setContainerName(station.getName());
            queue.add(track);
        }
        currentStation = station;
        radioMode = true;
        trackListId = station.getId();
        this.zoneId = zoneId;
        return playAt(0);
    }

    private PlaybackError playAt(int index) {
        TrackData track = queue.get(index);
        StreamDataSet stream = sdk.getStream(track.getId(), STREAM_CODEC, STREAM_QUALITY);
        if (stream == null || stream.getStreamData() == null || stream.getStreamData().length == 0
                || stream.getStreamData()[0].getUrl() == null) {
            return PlaybackError.INVALID_URL;
        }
        track.setUrl(stream.getStreamData()[0].getUrl());
        currentIndex = index;
        SongInfo song = new SongInfo(track.getUrl(), track.getName(), track.getArtistName(), track.getAlbumName(),
                track.getContainerName(), track.getContainerImageUrl());
        PlaybackError error = PlayerFacade.getInstance().playSource(song, zoneId, getMediaSource());
        playing = error == PlaybackError.NO_ERROR;
        if (playing && analytics != null) {
            analytics.onPlayEvent(track.getId(), RhapsodyConstants.PlayEvent.PLAY_START.name());
        }
        return error;
    }

    public boolean skipToNext() {
        if (queue.isEmpty()) {
            return false;
        }
        int next = currentIndex + 1;
        if (repeatMode == RepeatMode.REPEAT_ONE) {
            next = currentIndex;
        } else if (next >= queue.size()) {
            if (repeatMode != RepeatMode.REPEAT_ALL) {
                return false;
            }
            next = 0;
        }
        return playAt(next) == PlaybackError.NO_ERROR;
    }

    public void pause() {
        if (zoneId != null) {
            PlayerFacade.getInstance().tryStop(zoneId);
        }
        playing = false;
    }

    public void stopPlayback() {
        if (zoneId != null) {
            PlayerFacade.getInstance().stopStream(zoneId);
        }
        playing = false;
    }

    public void stopAll() {
        stopPlayback();
        queue.clear();
        currentStation = null;
        currentIndex = 0;
    }

    public void release() {
        stopAll();
        zoneId = null;
    }

    public boolean requestPlay(ZoneId zoneId) {
        if (queue.isEmpty()) {
            return false;
        }
        this.zoneId = zoneId;
        playing = PlayerFacade.getInstance().tryPlay(zoneId);
        return playing;
    }

    public boolean requestPause(boolean fromQueue, ZoneId zoneId) {
        if (!playing || zoneId == null || !zoneId.equals(this.zoneId)) {
            return false;
        }
        pause();
        return true;
    }

    public boolean isSessionActive(ZoneId zoneId) {
        return isLoggedIn() && zoneId != null && zoneId.equals(this.zoneId) && !queue.isEmpty();
    }

    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean prepared) {
        if (queue.isEmpty()) {
            return false;
        }
        this.zoneId = zoneId;
        return playAt(currentIndex) == PlaybackError.NO_ERROR;
    }

    public boolean isReady(MediaSource mediaSource, ZoneId zoneId) {
        return isLoggedIn() && !queue.isEmpty();
    }

    /**
     * The check before a move to the next track: allowed (queue), or no next track (config), or
     * not this source's queue (stats). Radio always has a next track.
     */
    public PlaybackResult prepare(MediaSource mediaSource, boolean fromQueue, ZoneId zoneId) {
        if (mediaSource != getMediaSource() || queue.isEmpty()) {
            return PlayerComponents.stats;
        }
        if (radioMode || repeatMode == RepeatMode.REPEAT_ONE || repeatMode == RepeatMode.REPEAT_ALL
                || currentIndex + 1 < queue.size()) {
            return PlayerComponents.queue;
        }
        return PlayerComponents.config;
    }

    /**
     * The check before a move to the previous track: allowed (queue), or no previous track
     * (registry), or not available (stats): radio has no previous track.
     */
    public PlaybackResult getPlaybackStatus(MediaSource mediaSource, ZoneId zoneId) {
        if (mediaSource != getMediaSource() || queue.isEmpty() || radioMode) {
            return PlayerComponents.stats;
        }
        if (currentIndex > 0 || repeatMode == RepeatMode.REPEAT_ALL) {
            return PlayerComponents.queue;
        }
        return PlayerComponents.registry;
    }

    public boolean isPlaying() {
        return playing;
    }

    public TrackData getCurrentTrack() {
        return currentIndex < queue.size() ? queue.get(currentIndex) : null;
    }

    public StationData getCurrentStation() {
        return currentStation;
    }

    /**
     * Tracks of the current station can be rated; the service keeps each track's last rating.
     */
    public boolean isRatingAvailable(String stationId) {
        return currentStation != null && stationId != null && stationId.equals(currentStation.getId());
    }

    public boolean isTrackLiked(String trackId) {
        return ratings.get(trackId) == FeedbackEnum.THUMBS_UP;
    }

    public boolean isTrackDisliked(String trackId) {
        return ratings.get(trackId) == FeedbackEnum.THUMBS_DOWN;
    }

    public boolean rateTrack(String trackId, String stationId, FeedbackEnum feedback) {
        boolean sent = sdk.sendFeedback(trackId, stationId, feedback);
        if (sent) {
            ratings.put(trackId, feedback);
        }
        return sent;
    }

    public int getCurrentTrackIndex() {
        return currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getTrackCount() {
        return queue.size();
    }

    public String getTrackListId() {
        return trackListId;
    }

    /**
     * The station or container the queue was started from; null with nothing queued.
     */
    public Object getPlaybackContext() {
        if (currentStation != null) {
            return currentStation;
        }
        return queue.isEmpty() ? null : trackListId;
    }

    public void setPlayQueue(List tracks) {
        queue.clear();
        for (Object track : tracks) {
            queue.add((TrackData) track);
        }
        currentIndex = 0;
    }

    public RhapsodyTrackResultSet getQueue() {
        RhapsodyTrackResultSet set = new RhapsodyTrackResultSet();
        set.setTracks(queue.toArray(new TrackData[0]));
        set.setMetaDataSet(meta(queue.size(), queue.size(), 0));
        return set;
    }

    public boolean addTrackToQueue(TrackData track) {
        return track != null && queue.add(track);
    }

    public void enqueueTracks(ArrayList tracks) {
        for (Object track : tracks) {
            queue.add((TrackData) track);
        }
    }

    /**
     * Removes the track at that queue position; the playing track can't be removed.
     */
    public boolean removeQueueTrack(int position) {
        if (position < 0 || position >= queue.size() || position == currentIndex) {
            return false;
        }
        queue.remove(position);
        if (position < currentIndex) {
            currentIndex--;
        }
        return true;
    }

    /**
     * Appends loaded tracks to the queue, each once.
     */
    public void saveTracks(List<TrackData> tracks) {
        synchronized (this) {
            for (TrackData track : tracks) {
                if (track != null && !queue.contains(track)) {
                    queue.add(track);
                }
            }
        }
    }

    /**
     * Saves the queue as "type" and "tracks" (ids, names, artists, albums) in JSON.
     */
    public String savePlayQueue() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", getMediaSource().name());
            JSONArray tracks = new JSONArray();
            for (TrackData track : queue) {
                JSONObject t = new JSONObject();
                t.put("id", track.getId());
                t.put("name", track.getName());
                tracks.put(t);
            }
            json.put("tracks", tracks);
        } catch (JSONException e) {
            RhapsodyLog.logError(e);
        }
        return json.toString();
    }

    /**
     * Rebuilds the queue from a saved list of track ids, reading the tracks from the SDK.
     */
    public void restorePlayQueue(String queueType, String playQueueTrackListInJSON) {
        try {
            JSONArray tracks = new JSONObject(playQueueTrackListInJSON).getJSONArray("tracks");
            String[] ids = new String[tracks.length()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = tracks.getJSONObject(i).getString("id");
            }
            TrackDataSet set = sdk.getTracksByIds(ids, 0, ids.length);
            queue.clear();
            if (set != null && set.getTrackData() != null) {
                Collections.addAll(queue, set.getTrackData());
            }
            radioMode = MediaSource.RHAPSODY_RADIO.name().equals(queueType);
            currentIndex = 0;
        } catch (JSONException e) {
            RhapsodyLog.logError(e);
        }
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setShuffleEnabled(boolean enabled) {
        shuffleEnabled = enabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public void setRadioMode(boolean radioMode) {
        this.radioMode = radioMode;
    }

    public void setPlayingFromHeader(boolean playingFromHeader) {
        this.playingFromHeader = playingFromHeader;
    }

    public boolean isPlayingFromHeader() {
        return playingFromHeader;
    }

    public void setTrackCacheValid(boolean valid) {
        trackCacheValid = valid;
    }

    // ---------------------------------------------------------------- helpers

    private static RhapsodyTrackResultSet toResultSet(TrackDataSet tracks, int offset) {
        RhapsodyTrackResultSet set = new RhapsodyTrackResultSet();
        if (tracks != null) {
            set.setTracks(tracks.getTrackData());
            if (tracks.getMetaDataSet() != null) {
                set.setMetaDataSet(tracks.getMetaDataSet());
            }
        }
        set.getMetaDataSet().setOffset(offset);
        return set;
    }

    private static MetaDataSet meta(int total, int returned, int offset) {
        MetaDataSet meta = new MetaDataSet();
        meta.setTotalCount(total);
        meta.setReturnedCount(returned);
        meta.setOffset(offset);
        return meta;
    }

    static RhapsodyErrorEnum errorOf(RhapsodyException e) {
        return e.getErrorEnum() != null ? e.getErrorEnum() : RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
    }
}
