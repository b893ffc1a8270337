package com.solrovia.garrabex.sdk.deezer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrovia.garrabex.sdk.deezer.models.Album;
import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Editorial;
import com.solrovia.garrabex.sdk.deezer.models.Error;
import com.solrovia.garrabex.sdk.deezer.models.FavoritePlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.LoginData;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import com.solrovia.garrabex.sdk.deezer.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.RadioCategory;
import com.solrovia.garrabex.sdk.deezer.models.RadioDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.sdk.deezer.models.User;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The Deezer client: requests to the service's REST API at DeezerApiConfig.getBaseUrl(), answers
 * parsed with Gson into the models. A failed request becomes a DeezerException carrying the
 * service's Error (type, message, code) and its DeezerErrorCode; the browse and search pages that
 * declare no exception answer an empty page instead (the single-item calls answer null).
 */
class DeezerApi {

    private String appId;
    private String appSecret;
    private String accessToken;

    void init(String clientId, String clientSecret) {
        appId = clientId;
        appSecret = clientSecret;
    }

    void clearSession() {
        accessToken = null;
    }

    //region transport

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The address of a request; without a token from the caller, the one of the last sign-in is
     * sent.
     */
    private String url(String path, String token, String query) {
        if (token == null) {
            token = accessToken;
        }
        StringBuilder url = new StringBuilder(DeezerApiConfig.getBaseUrl()).append(path).append('?');
        if (token != null) {
            url.append("access_token=").append(enc(token)).append('&');
        }
        if (query != null) {
            url.append(query);
        }
        return url.toString();
    }

    private static String page(int index, int limit) {
        return "index=" + index + (limit > 0 ? "&limit=" + limit : "");
    }

    /**
     * Sends the request and answers the body; the service's error object and transport failures
     * become a DeezerException.
     */
    private static String request(String method, String url) throws DeezerException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            if (body.isEmpty()) {
                throw new DeezerException(DeezerErrorCode.GARRABEX_DEEZER_REQ_ERROR_EMPTY_REPLY_FROM_SERVER);
            }
            checkError(body);
            if (status >= 400) {
                throw new DeezerException(status == HttpURLConnection.HTTP_BAD_REQUEST ? DeezerErrorCode.GARRABEX_DEEZER_REQ_ERROR_BAD_REQ
                        : DeezerErrorCode.GARRABEX_DEEZER_REQ_ERROR_FAILED);
            }
            return body;
        } catch (UnknownHostException e) {
            throw new DeezerException(DeezerErrorCode.LIBCURLE_COULDNT_RESOLVE_HOST);
        } catch (SocketTimeoutException e) {
            throw new DeezerException(DeezerErrorCode.LIBCURLE_OPERATION_TIMEDOUT);
        } catch (SSLPeerUnverifiedException e) {
            throw new DeezerException(DeezerErrorCode.GARRABEX_SSL_PEER_UNVERIFIED);
        } catch (SSLException e) {
            throw new DeezerException(DeezerErrorCode.LIBCURLE_SSL_CONNECT_ERROR);
        } catch (IOException e) {
            throw new DeezerException(DeezerErrorCode.GARRABEX_LIB_CURL_RECV_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The service answers {"error": {"type", "message", "code"}} for a refused request.
     */
    private static void checkError(String body) throws DeezerException {
        JsonElement root;
        try {
            root = new JsonParser().parse(body);
        } catch (JsonParseException e) {
            throw new DeezerException(DeezerErrorCode.GARRABEX_DEEZER_JSON_ERROR);
        }
        if (root.isJsonObject() && root.getAsJsonObject().has("error")) {
            Error error = (Error) DeezerJsonUtils.parseObject(Error.class, root.getAsJsonObject().get("error").toString());
            DeezerException exception = new DeezerException(toErrorCode(error));
            exception.setError(error);
            throw exception;
        }
    }

    private static DeezerErrorCode toErrorCode(Error error) {
        switch (error.getCode()) {
            case 300:
                return DeezerErrorCode.GARRABEX_DEEZER_AUTH_ERROR;
            case 301:
                return DeezerErrorCode.GARRABEX_DEEZER_INVALID_CREDENTIAL;
            case 500:
            case 501:
                return DeezerErrorCode.GARRABEX_DEEZER_INVALID_PARAMS;
            case 600:
                return DeezerErrorCode.GARRABEX_DEEZER_QUERY_INVALID_ERROR;
            case 800:
                return DeezerErrorCode.GARRABEX_DEEZER_DATA_NOT_FOUND_ERROR;
            case 801:
                return DeezerErrorCode.GARRABEX_DEEZER_ARTIST_NO_RADIO;
            case 802:
                return DeezerErrorCode.GARRABEX_DEEZER_TRACK_UNAVAILABLE;
            default:
                return DeezerErrorCode.GARRABEX_DEEZER_RESPONSE_ERROR;
        }
    }

    private static Object get(Class clazz, String url) throws DeezerException {
        return DeezerJsonUtils.parseObject(clazz, request("GET", url));
    }

    /**
     * A page of a list: what the service answered plus the offset and limit asked for.
     */
    private static <T> T getPage(Class<T> clazz, String url, int index, int limit) throws DeezerException {
        String body = request("GET", url);
        return paged(clazz.cast(DeezerJsonUtils.parseObject(clazz, body)), index, limit);
    }

    private static <T> T paged(T dataSet, int index, int limit) {
        if (dataSet instanceof TrackDataSet) {
            ((TrackDataSet) dataSet).setOffset(index);
            ((TrackDataSet) dataSet).setLimit(limit);
        } else if (dataSet instanceof AlbumDataSet) {
            ((AlbumDataSet) dataSet).setOffset(index);
            ((AlbumDataSet) dataSet).setLimit(limit);
        } else if (dataSet instanceof ArtistDataSet) {
            ((ArtistDataSet) dataSet).setOffset(index);
            ((ArtistDataSet) dataSet).setLimit(limit);
        } else if (dataSet instanceof PlaylistDataSet) {
            ((PlaylistDataSet) dataSet).setOffset(index);
            ((PlaylistDataSet) dataSet).setLimit(limit);
        } else if (dataSet instanceof RadioDataSet) {
            ((RadioDataSet) dataSet).setOffset(index);
            ((RadioDataSet) dataSet).setLimit(limit);
        }
        return dataSet;
    }

    /**
     * A favourites page; the answer is stored with its checksum and served from the store when
     * the service cannot be reached.
     */
    private <T> T getStoredPage(Class<T> clazz, String path, String token, int index, int limit,
                                       DeezerLocalDataStore store) throws DeezerException {
        String url = url(path, token, page(index, limit));
        String key = path + "?" + page(index, limit);
        String body;
        try {
            body = request("GET", url);
            if (store != null) {
                store.storeLocalData(key, DeezerJsonUtils.parseChecksum(body), body);
            }
        } catch (DeezerException e) {
            String stored = store != null && e.getError() == null ? store.loadLocalData(key) : null;
            if (stored == null) {
                throw e;
            }
            body = stored;
        }
        return paged(clazz.cast(DeezerJsonUtils.parseObject(clazz, body)), index, limit);
    }

    private static boolean change(String method, String url) throws DeezerException {
        return Boolean.parseBoolean(request(method, url).trim());
    }

    private static boolean changeQuietly(String method, String url) {
        try {
            return change(method, url);
        } catch (DeezerException e) {
            DeezerLog.logError(e);
            return false;
        }
    }

    private static <T> T quietly(Class<T> clazz, String url, int index, int limit) {
        try {
            return getPage(clazz, url, index, limit);
        } catch (DeezerException e) {
            DeezerLog.logError(e);
            return paged(clazz.cast(DeezerJsonUtils.parseObject(clazz, "{}")), index, limit);
        }
    }
    //endregion

    //region account

    LoginData login(String username, String password) throws DeezerException {
        accessToken = null;
        LoginData loginData = (LoginData) get(LoginData.class, url("/auth/token", null,
                "app_id=" + enc(appId) + "&secret=" + enc(appSecret) + "&username=" + enc(username) + "&password=" + enc(password)));
        accessToken = loginData.getAccessToken();
        return loginData;
    }

    User getUser(String token) throws DeezerException {
        return (User) get(User.class, url("/user/me", token, null));
    }
    //endregion

    //region browse

    /**
     * The tracks of a container: an album, an artist's top tracks, an artist's radio, the charts,
     * the user's Flow, a playlist or a radio channel.
     */
    TrackDataSet getTracks(String token, long id, DeezerBrowseCategory category, int index, int limit) {
        String path;
        switch (category) {
            case ALBUMS:
                path = "/album/" + id + "/tracks";
                break;
            case ARTISTS:
                path = "/artist/" + id + "/top";
                break;
            case ARTIST_RADIO:
                path = "/artist/" + id + "/radio";
                break;
            case CHARTS:
                path = "/chart/" + id + "/tracks";
                break;
            case FLOW:
                path = "/user/me/flow";
                break;
            case PLAYLIST:
                path = "/playlist/" + id + "/tracks";
                break;
            default:
                path = "/radio/" + id + "/tracks";
                break;
        }
        return quietly(TrackDataSet.class, url(path, token, page(index, limit)), index, limit);
    }

    /**
     * The track with the address to stream it; containerId is the radio it plays in (-1 for
     * none), which must still hold the track.
     */
    Track getTrack(String token, long trackId, long containerId, DeezerApiConfig config, DeezerRadioType type, MediaSource source) throws DeezerException {
        String query = "session_id=" + enc(config.getSessionId()) + "&source=" + enc(source != null ? source.name() : "");
        if (containerId > 0 && type != null) {
            query += "&radio_id=" + containerId + "&radio_type=" + type.name();
        }
        return (Track) get(Track.class, url("/track/" + trackId, token, query));
    }

    TrackDataSet getTrackPage(String token, int index, int limit) {
        return quietly(TrackDataSet.class, url("/user/me/tracks", token, page(index, limit)), index, limit);
    }

    /**
     * The tracks matching what the user has typed so far, for the search suggestions.
     */
    TrackDataSet getSearchSuggestions(String token, String query) throws DeezerException {
        return getPage(TrackDataSet.class, url("/search/track", token, "q=" + enc(query)), 0, 0);
    }

    Artist getArtist(String token, long artistId) {
        try {
            return (Artist) get(Artist.class, url("/artist/" + artistId, token, null));
        } catch (DeezerException e) {
            DeezerLog.logError(e);
            return null;
        }
    }

    /**
     * The albums an editorial section of the explore page recommends.
     */
    AlbumDataSet getAlbums(String token, long editorialId, int index, int limit) {
        return quietly(AlbumDataSet.class, url("/editorial/" + editorialId + "/selection", token, page(index, limit)), index, limit);
    }

    AlbumDataSet getArtistAlbums(String token, long artistId, int index, int limit) {
        return quietly(AlbumDataSet.class, url("/artist/" + artistId + "/albums", token, page(index, limit)), index, limit);
    }

    /**
     * Artists like the given one.
     */
    ArtistDataSet getArtistPage(String token, long artistId, int index, int limit) {
        return quietly(ArtistDataSet.class, url("/artist/" + artistId + "/related", token, page(index, limit)), index, limit);
    }

    /**
     * The editorial sections of the explore page.
     */
    List getEditorials(String token) throws DeezerException {
        return new GsonListParser(Editorial.class).parseList(request("GET", url("/editorial", token, null)));
    }

    AlbumDataSet getNewAlbums(String token, int index, int limit) {
        return quietly(AlbumDataSet.class, url("/editorial/0/releases", token, page(index, limit)), index, limit);
    }

    ArtistDataSet getChartArtists(String token, int index, int limit) {
        return quietly(ArtistDataSet.class, url("/chart/0/artists", token, page(index, limit)), index, limit);
    }

    PlaylistDataSet getPlaylistsPage(String token, int index, int limit) {
        return quietly(PlaylistDataSet.class, url("/chart/0/playlists", token, page(index, limit)), index, limit);
    }

    Playlist getPlaylist(String token, String playlistId) {
        try {
            return (Playlist) get(Playlist.class, url("/playlist/" + enc(playlistId), token, null));
        } catch (DeezerException e) {
            DeezerLog.logError(e);
            return null;
        }
    }
    //endregion

    //region search

    TrackDataSet searchTracks(String token, String terms, int index, int limit) {
        return quietly(TrackDataSet.class, url("/search/track", token, "q=" + enc(terms) + "&" + page(index, limit)), index, limit);
    }

    AlbumDataSet searchAlbums(String token, String terms, int index, int limit) {
        return quietly(AlbumDataSet.class, url("/search/album", token, "q=" + enc(terms) + "&" + page(index, limit)), index, limit);
    }

    ArtistDataSet searchArtists(String token, String terms, int index, int limit) {
        return quietly(ArtistDataSet.class, url("/search/artist", token, "q=" + enc(terms) + "&" + page(index, limit)), index, limit);
    }
    //endregion

    //region favourites

    TrackDataSet getFavoriteTracks(String token, int index, int limit, DeezerLocalDataStore store) throws DeezerException {
        return getStoredPage(TrackDataSet.class, "/user/me/tracks", token, index, limit, store);
    }

    AlbumDataSet getFavoriteAlbums(String token, int index, int limit, DeezerLocalDataStore store) throws DeezerException {
        return getStoredPage(AlbumDataSet.class, "/user/me/albums", token, index, limit, store);
    }

    ArtistDataSet getFavoriteArtists(String token, int index, int limit, DeezerLocalDataStore store) throws DeezerException {
        return getStoredPage(ArtistDataSet.class, "/user/me/artists", token, index, limit, store);
    }

    RadioDataSet getFavoriteRadios(String token, int index, int limit, DeezerLocalDataStore store) throws DeezerException {
        return getStoredPage(RadioDataSet.class, "/user/me/radios", token, index, limit, store);
    }

    /**
     * The user's playlists, sorted into the loved-tracks playlist, the user's own and those of
     * others.
     */
    FavoritePlaylistDataSet getFavoritePlaylists(String token, long userId, int index, int limit, DeezerLocalDataStore store) throws DeezerException {
        FavoritePlaylistDataSet dataSet = getStoredPage(FavoritePlaylistDataSet.class, "/user/" + userId + "/playlists", token, index, limit, store);
        for (Playlist playlist : dataSet.getPlaylists()) {
            if (playlist.isPlaylistLoved()) {
                dataSet.setFavoritePlaylist(playlist);
            } else if (playlist.getPlaylistCreator() != null && playlist.getPlaylistCreator().getCreatorId() == userId) {
                dataSet.getMyPlaylists().add(playlist);
            } else {
                dataSet.getFriendsPlaylists().add(playlist);
            }
        }
        return dataSet;
    }

    /**
     * The radio channel categories, each with its radios.
     */
    List getRadioCategories(String token) throws DeezerException {
        return new GsonListParser(RadioCategory.class).parseList(request("GET", url("/radio/genres", token, null)));
    }

    /**
     * The user's loved tracks.
     */
    List getUserFavorites(String token) {
        try {
            return getPage(TrackDataSet.class, url("/user/me/tracks", token, null), 0, 0).getTracks();
        } catch (DeezerException e) {
            DeezerLog.logError(e);
            return null;
        }
    }

    boolean addFavoriteTrack(long id, String token) throws DeezerException {
        return change("POST", url("/user/me/tracks", token, "track_id=" + id));
    }

    boolean addFavoriteAlbum(long id, String token) throws DeezerException {
        return change("POST", url("/user/me/albums", token, "album_id=" + id));
    }

    boolean addFavoriteArtist(long id, String token) throws DeezerException {
        return change("POST", url("/user/me/artists", token, "artist_id=" + id));
    }

    boolean addFavoriteRadio(long id, String token) throws DeezerException {
        return change("POST", url("/user/me/radios", token, "radio_id=" + id));
    }

    boolean addFavoritePlaylist(long id, String token) {
        return changeQuietly("POST", url("/user/me/playlists", token, "playlist_id=" + id));
    }

    boolean removeFavoriteTrack(long id, String token) {
        return changeQuietly("DELETE", url("/user/me/tracks", token, "track_id=" + id));
    }

    boolean removeFavoriteAlbum(long id, String token) {
        return changeQuietly("DELETE", url("/user/me/albums", token, "album_id=" + id));
    }

    boolean removeFavoriteArtist(long id, String token) {
        return changeQuietly("DELETE", url("/user/me/artists", token, "artist_id=" + id));
    }

    boolean removeFavoriteRadio(long id, String token) {
        return changeQuietly("DELETE", url("/user/me/radios", token, "radio_id=" + id));
    }

    boolean removeFavoritePlaylist(long id, String token) {
        return changeQuietly("DELETE", url("/user/me/playlists", token, "playlist_id=" + id));
    }
    //endregion

    //region playlists

    boolean addTrackToPlaylist(long playlistId, long trackId, String token) {
        return changeQuietly("POST", url("/playlist/" + playlistId + "/tracks", token, "songs=" + trackId));
    }

    boolean removeTrackFromPlaylist(long playlistId, long trackId, String token) {
        return changeQuietly("DELETE", url("/playlist/" + playlistId + "/tracks", token, "songs=" + trackId));
    }

    boolean deletePlaylist(long playlistId, String token) {
        return changeQuietly("DELETE", url("/playlist/" + playlistId, token, null));
    }

    /**
     * Creates a playlist of the user with that title and returns its id.
     */
    long createPlaylist(String title, String token) throws DeezerException {
        return new JsonParser().parse(request("POST", url("/user/me/playlists", token, "title=" + enc(title))))
                .getAsJsonObject().get("id").getAsLong();
    }
    //endregion
}
