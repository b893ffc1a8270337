package com.solrovia.garrabex.sdk.brivalor;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Error;
import com.solrovia.garrabex.sdk.brivalor.models.LoginDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Playback;
import com.solrovia.garrabex.sdk.brivalor.models.Playlist;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.SearchDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.StationTrackDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Track;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.TrackPlaylistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.User;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the BrivaLor web API. The base URL is the setting "brivalor_api_base_url" in the
 * default shared preferences. Replies are JSON objects of the models; a failed call carries an
 * Error ({code, message}) and becomes a BrivaLorException.
 */
class BrivaLorApiClient {

    static final String PREF_BASE_URL = "brivalor_api_base_url";
    static final String DEFAULT_BASE_URL = "http://127.0.0.1:8089/brivalor/";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final int TIMEOUT_MS = 15000;

    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(java.lang.reflect.Field field) {
            // Model fields are written mName; the wire name is name.
            String name = field.getName();
            if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
                return Character.toLowerCase(name.charAt(1)) + name.substring(2);
            }
            return name;
        }
    }).create();

    private String appId;
    private String appKey;
    private Context context;
    private volatile String accessToken;

    /**
     * Throws when the app has no BrivaLor credentials for its package.
     */
    synchronized void init(String appId, String appKey, Context context) throws BrivaLorException {
        this.context = context;
        if (appId == null || appKey == null) {
            throw new BrivaLorException(ErrorCode.GARRABEX_BRIVALOR_INVALID_AUTHENTICATION);
        }
        this.appId = appId;
        this.appKey = appKey;
    }

    boolean isLoggedIn() {
        return accessToken != null;
    }

    void clear() {
        accessToken = null;
    }

    LoginDataSet login(String authorizationCode) throws BrivaLorException {
        return token("grant_type=authorization_code&code=" + Uri.encode(authorizationCode == null ? "" : authorizationCode));
    }

    /**
     * Null when no refresh token is stored.
     */
    LoginDataSet loginWithStoredToken() throws BrivaLorException {
        String refreshToken = context != null ? EncryptedPrefs.getInstance(context).getString2(PREF_REFRESH_TOKEN, "") : "";
        if (refreshToken == null || refreshToken.isEmpty()) {
            return null;
        }
        return token("grant_type=refresh_token&refresh_token=" + Uri.encode(refreshToken));
    }

    private LoginDataSet token(String form) throws BrivaLorException {
        LoginDataSet loginDataSet = call("POST", "oauth/token", null, form + "&client_id=" + Uri.encode(String.valueOf(appId))
                + "&client_secret=" + Uri.encode(String.valueOf(appKey)), LoginDataSet.class);
        if (loginDataSet != null) {
            accessToken = loginDataSet.getAccessToken();
            if (context != null) {
                EncryptedPrefs.getInstance(context).putString(PREF_REFRESH_TOKEN, loginDataSet.getRefreshToken());
            }
        }
        return loginDataSet;
    }

    User fetchUser() throws BrivaLorException {
        return get("me", null, User.class);
    }

    Playback getPlayback(String trackId) throws BrivaLorException {
        return get("tracks/" + Uri.encode(trackId) + "/playback", null, Playback.class);
    }

    Track fetchTrack(String id, BrivaLorConstants.Region region) throws BrivaLorException {
        return get("tracks/" + Uri.encode(id), region(region), Track.class);
    }

    TrackDataSet fetchTrackList(String trackIdList, int offset, int limit) throws BrivaLorException {
        return get("tracks", page(offset, limit) + "&ids=" + Uri.encode(trackIdList), TrackDataSet.class);
    }

    TrackDataSet fetchTracks(String albumId, BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("albums/" + Uri.encode(albumId) + "/tracks", region(region) + page(offset, limit), TrackDataSet.class);
    }

    TrackDataSet fetchTrackDataSet(String playlistId, BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("playlists/" + Uri.encode(playlistId) + "/tracks", region(region) + page(offset, limit), TrackDataSet.class);
    }

    TrackDataSet fetchNewTracks(int offset, int limit) throws BrivaLorException {
        return get("charts/tracks", page(offset, limit), TrackDataSet.class);
    }

    AlbumDataSet fetchAlbums(String artistId, BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("artists/" + Uri.encode(artistId) + "/albums", region(region) + page(offset, limit), AlbumDataSet.class);
    }

    AlbumDataSet fetchNewAlbums(BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("albums/new", region(region) + page(offset, limit), AlbumDataSet.class);
    }

    AlbumDataSet fetchAlbumList(String categoryId, BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("categories/" + Uri.encode(categoryId) + "/albums", region(region) + page(offset, limit), AlbumDataSet.class);
    }

    SearchDataSet search(String query, int[] types, BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        StringBuilder type = new StringBuilder();
        BrivaLorConstants.SearchScope[] scopes = BrivaLorConstants.SearchScope.values();
        if (types != null) {
            for (int t : types) {
                if (t >= 0 && t < scopes.length) {
                    type.append(type.length() > 0 ? "," : "").append(scopes[t].name().toLowerCase());
                }
            }
        }
        return get("search", region(region) + page(offset, limit) + "&q=" + Uri.encode(query == null ? "" : query)
                + "&type=" + Uri.encode(type.toString()), SearchDataSet.class);
    }

    PlaylistDataSet fetchPlaylists(BrivaLorConstants.Region region) throws BrivaLorException {
        return get("charts/playlists", region(region), PlaylistDataSet.class);
    }

    PlaylistDataSet fetchTopPlaylists(BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("playlists/top", region(region) + page(offset, limit), PlaylistDataSet.class);
    }

    /**
     * The account's own playlists a page at a time (My Playlists).
     */
    PlaylistDataSet fetchFeaturedPlaylists(int offset, int limit) throws BrivaLorException {
        return get("me/playlists", page(offset, limit), PlaylistDataSet.class);
    }

    PlaylistDataSet fetchUserPlaylists(BrivaLorConstants.Region region) throws BrivaLorException {
        return get("me/playlists", region(region), PlaylistDataSet.class);
    }

    PlaylistDataSet fetchPlaylistDetail(String categoryId, BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("categories/" + Uri.encode(categoryId) + "/playlists", region(region) + page(offset, limit), PlaylistDataSet.class);
    }

    TrackPlaylistDataSet fetchTrackPlaylist(String playlistId, BrivaLorConstants.Region region) throws BrivaLorException {
        return get("playlists/" + Uri.encode(playlistId) + "/full", region(region), TrackPlaylistDataSet.class);
    }

    /**
     * The id of playlistId as the user brivalorId sees it; null when there is no such playlist.
     */
    String fetchPlaylistId(String brivalorId, String playlistId) throws BrivaLorException {
        Playlist playlist = get("playlists/" + Uri.encode(playlistId), "user=" + Uri.encode(brivalorId), Playlist.class);
        return playlist != null ? playlist.getId() : null;
    }

    CategoryDataSet fetchCategories(BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("categories/featured", region(region) + page(offset, limit), CategoryDataSet.class);
    }

    CategoryDataSet fetchCategoryList(BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("categories/new-releases", region(region) + page(offset, limit), CategoryDataSet.class);
    }

    StationDataSet fetchStations(BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return get("stations", region(region) + page(offset, limit), StationDataSet.class);
    }

    StationDataSet fetchStationsPage(BrivaLorConstants.Region region, int offset, int limit) throws BrivaLorException {
        return fetchStations(region, offset, limit);
    }

    StationTrackDataSet fetchStationTracks(String stationId, BrivaLorConstants.Region region) throws BrivaLorException {
        return get("stations/" + Uri.encode(stationId) + "/tracks", region(region), StationTrackDataSet.class);
    }

    StationTrackDataSet fetchStationTrackSet(String stationId, BrivaLorConstants.Region region) throws BrivaLorException {
        return fetchStationTracks(stationId, region);
    }

    private static String region(BrivaLorConstants.Region region) {
        return "territory=" + (region != null ? region.name() : BrivaLorConstants.Region.TW.name());
    }

    private static String page(int offset, int limit) {
        return "&offset=" + offset + "&limit=" + limit;
    }

    private <T> T get(String path, String query, Class<T> type) throws BrivaLorException {
        return call("GET", path, query, null, type);
    }

    private String baseUrl() {
        String url = context != null
                ? PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, DEFAULT_BASE_URL)
                : DEFAULT_BASE_URL;
        return url.endsWith("/") ? url : url + "/";
    }

    private <T> T call(String method, String path, String query, String form, Class<T> type) throws BrivaLorException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl() + path + (query != null && !query.isEmpty() ? "?" + query : ""));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400) {
                Error error = null;
                try {
                    error = gson.fromJson(body, Error.class);
                } catch (JsonSyntaxException ignored) {
                    // The body is not an error object; the status alone says what failed.
                }
                if (error == null) {
                    error = new Error();
                    error.setCode(status);
                    error.setMessage(connection.getResponseMessage());
                }
                BrivaLorException exception = new BrivaLorException(ErrorCode.fromValue(status));
                exception.setError(error);
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    accessToken = null;
                }
                throw exception;
            }
            return body.isEmpty() ? null : gson.fromJson(body, type);
        } catch (SocketTimeoutException e) {
            throw new BrivaLorException(ErrorCode.CONNECTION_TIMEOUT);
        } catch (IOException | JsonSyntaxException e) {
            BrivaLorException exception = new BrivaLorException(ErrorCode.UNKNOWN_ERROR);
            exception.initCause(e);
            throw exception;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
