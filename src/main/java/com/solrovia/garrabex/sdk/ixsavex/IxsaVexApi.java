package com.solrovia.garrabex.sdk.ixsavex;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.solrovia.garrabex.sdk.ixsavex.models.AccountDetails;
import com.solrovia.garrabex.sdk.ixsavex.models.ArtWorkData;
import com.solrovia.garrabex.sdk.ixsavex.models.Error;
import com.solrovia.garrabex.sdk.ixsavex.models.GenreDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.sdk.ixsavex.models.MessageIdDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.MixDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.PlaybackMetaData;
import com.solrovia.garrabex.sdk.ixsavex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.ToggleStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import app.brametec.ItemType;

/**
 * HTTP client of the sound machine service. The base URL is the setting "ixsavex_api_base_url" in
 * the default shared preferences. login opens a session whose token goes with every later call;
 * a failed call becomes an IxsaVexException with the service's Error.
 */
class IxsaVexApi {

    static final String PREF_BASE_URL = "ixsavex_api_base_url";
    static final String DEFAULT_BASE_URL = "http://127.0.0.1:8089/ixsavex/";
    private static final int TIMEOUT_MS = 15000;

    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(java.lang.reflect.Field field) {
            // Model fields are written mName (or mbName for flags); the wire name is name.
            String name = field.getName();
            if (name.startsWith("mb") && name.length() > 2 && Character.isUpperCase(name.charAt(2))) {
                return Character.toLowerCase(name.charAt(2)) + name.substring(3);
            }
            if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
                return Character.toLowerCase(name.charAt(1)) + name.substring(2);
            }
            return name;
        }
    }).create();

    private static volatile Context context;
    private volatile String sessionToken;

    /**
     * The context whose preferences hold the base URL setting; shared by every client.
     */
    static void setContext(Context appContext) {
        context = appContext != null ? appContext.getApplicationContext() : null;
    }

    void login(String username, String password) throws IxsaVexException {
        sessionToken = null;
        JsonObject session = call("POST", "session", "username=" + enc(username) + "&password=" + enc(password), JsonObject.class);
        if (session == null || !session.has("token")) {
            throw error(IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_INVALID_AUTH, null);
        }
        sessionToken = session.get("token").getAsString();
    }

    /**
     * Ends the session on the service; the local session is dropped even when that call fails.
     */
    void logout() {
        try {
            if (sessionToken != null) {
                call("DELETE", "session", null, JsonObject.class);
            }
        } catch (IxsaVexException ignored) {
            // Nothing to undo: the token is dropped below either way.
        } finally {
            sessionToken = null;
        }
    }

    void resetPassword(String email) throws IxsaVexException {
        call("POST", "password/reset", "email=" + enc(email), JsonObject.class);
    }

    AccountDetails getAccountDetails() throws IxsaVexException {
        return call("GET", "account", null, AccountDetails.class);
    }

    GenreDataSet getGenres() throws IxsaVexException {
        return call("GET", "genres", null, GenreDataSet.class);
    }

    PlaylistDataSet getPlaylists() throws IxsaVexException {
        return call("GET", "stations", null, PlaylistDataSet.class);
    }

    /**
     * The playlists of a genre from the page token on; a null token starts at the first page.
     */
    PlaylistDataSet getPlaylistPage(String genreId, String token) throws IxsaVexException {
        return call("GET", "genres/" + enc(genreId) + "/playlists" + (token != null ? "?page=" + enc(token) : ""), null, PlaylistDataSet.class);
    }

    MixDataSet getMixes() throws IxsaVexException {
        return call("GET", "mixes", null, MixDataSet.class);
    }

    /**
     * The scheduled mixes.
     */
    MixDataSet getMixPage() throws IxsaVexException {
        return call("GET", "schedules", null, MixDataSet.class);
    }

    MessageIdDataSet getMessageIds() throws IxsaVexException {
        return call("GET", "messages", null, MessageIdDataSet.class);
    }

    PlaybackMetaData getMetaData(String id, ItemType sourceType) throws IxsaVexException {
        String collection;
        switch (sourceType) {
            case MIX:
                collection = "mixes";
                break;
            case SCHEDULE:
                collection = "schedules";
                break;
            case SONG:
                collection = "songs";
                break;
            case MESSAGE:
                collection = "messages";
                break;
            default:
                collection = "playlists";
                break;
        }
        return call("GET", collection + "/" + enc(id) + "/next", null, PlaybackMetaData.class);
    }

    ArtWorkData getArtWorkData(String id) throws IxsaVexException {
        return call("GET", "artwork/" + enc(id), null, ArtWorkData.class);
    }

    /**
     * Toggles the like of a song and returns its new state.
     */
    ToggleStatus getLikeStatus(String songId) throws IxsaVexException {
        return call("POST", "songs/" + enc(songId) + "/like", "", ToggleStatus.class);
    }

    /**
     * Toggles the block of a song and returns its new state.
     */
    ToggleStatus getBlockStatus(String songId) throws IxsaVexException {
        return call("POST", "songs/" + enc(songId) + "/block", "", ToggleStatus.class);
    }

    /**
     * Records a skip of the play instance; returns the index the queue moved to.
     */
    int getTrackIndex(String playInstanceAccessKey) throws IxsaVexException {
        JsonObject skip = call("POST", "queue/skip", "instance=" + enc(playInstanceAccessKey), JsonObject.class);
        return skip != null && skip.has("index") ? skip.get("index").getAsInt() : -1;
    }

    boolean isQueueReady() throws IxsaVexException {
        JsonObject queue = call("GET", "queue", null, JsonObject.class);
        return queue != null && queue.has("ready") && queue.get("ready").getAsBoolean();
    }

    void setPlayProgress(String id, int progress) throws IxsaVexException {
        call("POST", "queue/progress", "id=" + enc(id) + "&progress=" + progress, JsonObject.class);
    }

    /**
     * False once the account has used up its skips.
     */
    boolean canSkip() throws IxsaVexException {
        JsonObject skips = call("GET", "queue/skips", null, JsonObject.class);
        return skips != null && skips.has("canSkip") && skips.get("canSkip").getAsBoolean();
    }

    void deleteStation(String stationId) throws IxsaVexException {
        call("DELETE", "stations/" + enc(stationId), null, JsonObject.class);
    }

    private static String enc(String value) {
        return Uri.encode(value == null ? "" : value);
    }

    private static IxsaVexException error(IxsaVexErrorCode code, Error error) {
        IxsaVexException exception = new IxsaVexException();
        exception.setErrorEnum(code);
        exception.setError(error);
        return exception;
    }

    private String baseUrl() {
        String url = context != null
                ? PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, DEFAULT_BASE_URL)
                : DEFAULT_BASE_URL;
        return url.endsWith("/") ? url : url + "/";
    }

    private <T> T call(String method, String path, String form, Class<T> type) throws IxsaVexException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (sessionToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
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
                    // Not an error object: the status alone tells what failed.
                }
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    sessionToken = null;
                }
                throw error(IxsaVexErrorCode.fromValue(status), error);
            }
            return body.isEmpty() ? null : gson.fromJson(body, type);
        } catch (SocketTimeoutException e) {
            throw error(IxsaVexErrorCode.LIBCURLE_OPERATION_TIMEDOUT, null);
        } catch (UnknownHostException e) {
            throw error(IxsaVexErrorCode.LIBCURLE_COULDNT_RESOLVE_HOST, null);
        } catch (SSLException e) {
            throw error(IxsaVexErrorCode.LIBCURLE_SSL_CONNECT_ERROR, null);
        } catch (IOException | JsonSyntaxException e) {
            throw error(IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_UNKNOWN_ERROR, null);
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
