package com.solrovia.garrabex.sdk.amazon;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Client of the Amazon Music web API at the endpoint it is initialized with. Browse paths are
 * relative to the endpoint; every reply is JSON. A reply of the service that reports an error
 * comes back with its Error set (serverError); a failure to reach the service, or a refused
 * token after one refresh, throws AmazonException.
 */
class AmazonMusicClient {

    private static final int TIMEOUT_MS = 15000;

    private final Gson gson = new Gson();
    private final Map<String, BrowseSuperSet> cache = new HashMap<>();
    private volatile String endpoint;
    private volatile String accessToken;
    private volatile int streamingQuality;
    private volatile String macAddress;
    private volatile String acceptLanguage;
    private Runnable tokenRefresher;

    synchronized void initialize(String endpoint, int streamingQuality) {
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalArgumentException("No Amazon Music endpoint");
        }
        if (!endpoint.equals(this.endpoint)) {
            cache.clear();
        }
        this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        this.streamingQuality = streamingQuality;
    }

    /**
     * Run, on the calling thread, when the service refuses the access token; it is expected to
     * set a fresh one before it returns.
     */
    synchronized void setTokenRefresher(Runnable tokenRefresher) {
        this.tokenRefresher = tokenRefresher;
    }

    void setStreamingQuality(int streamingQuality) {
        this.streamingQuality = streamingQuality;
    }

    boolean setMacAddress(String macAddress) throws AmazonException {
        if (macAddress == null || macAddress.isEmpty()) {
            throw new AmazonException(AmazonResult.GARRABEX_AMAZON_INVALID_PARAMS);
        }
        this.macAddress = macAddress;
        return true;
    }

    boolean setAccessToken(String token) throws AmazonException {
        if (token == null || token.isEmpty()) {
            throw new AmazonException(AmazonResult.GARRABEX_AMAZON_INVALID_CREDENTIAL);
        }
        accessToken = token;
        return true;
    }

    boolean setAcceptLanguage(String language) throws AmazonException {
        if (language == null || language.isEmpty()) {
            throw new AmazonException(AmazonResult.GARRABEX_AMAZON_INVALID_PARAMS);
        }
        acceptLanguage = language;
        return true;
    }

    boolean hasValidSession() {
        return accessToken != null && endpoint != null;
    }

    synchronized void clearCache() {
        cache.clear();
    }

    synchronized void logout() {
        accessToken = null;
        cache.clear();
    }

    synchronized void release() {
        logout();
        endpoint = null;
        tokenRefresher = null;
    }

    /**
     * The node or track chunk at path; nextTrackPath, when given, names the chunk to fetch instead.
     * Successful answers are kept until clearCache.
     */
    BrowseSuperSet browse(String path, String title, String nextTrackPath) throws AmazonException {
        String target = nextTrackPath != null && !nextTrackPath.isEmpty() ? nextTrackPath : path;
        synchronized (this) {
            BrowseSuperSet cached = cache.get(target);
            if (cached != null) {
                return cached;
            }
        }
        Reply reply = send("GET", target, null);
        BrowseSuperSet result = reply.body.isEmpty() ? new BrowseSuperSet() : parse(reply.body, BrowseSuperSet.class);
        if (reply.status >= 300 && reply.status < 400 && result.getRedirectionDetails() == null) {
            RedirectionDetails redirection = new RedirectionDetails();
            redirection.setResponseCode(reply.status);
            redirection.setRedirectionLocation(reply.location);
            result.setRedirectionDetails(redirection);
        }
        if (reply.status >= 400 && result.getServerError() == null) {
            result.setServerError(errorOf(reply));
        }
        if (reply.status < 300 && result.getServerError() == null) {
            synchronized (this) {
                cache.put(target, result);
            }
        }
        return result;
    }

    TrackRatingResponse rateTrack(int rating, String trackPosition, String timestamp, String path) throws AmazonException {
        ThumbsRating[] ratings = ThumbsRating.values();
        if (rating < 0 || rating >= ratings.length) {
            throw new AmazonException(AmazonResult.GARRABEX_AMAZON_INVALID_PARAMS);
        }
        Reply reply = send("POST", path, "rating=" + enc(ratings[rating].getValue()) + "&trackPosition=" + enc(trackPosition)
                + "&timestamp=" + enc(timestamp));
        TrackRatingResponse response = reply.body.isEmpty() ? new TrackRatingResponse() : parse(reply.body, TrackRatingResponse.class);
        if (reply.status >= 400 && response.getServerError() == null) {
            response.setServerError(errorOf(reply));
        }
        return response;
    }

    PlaybackEventReport reportPlaybackEvent(int eventType, String trackPosition, String dateTime, int reason, String path,
                                            String collector, String delay) throws AmazonException {
        PlaybackEventType[] types = PlaybackEventType.values();
        PlaybackReason[] reasons = PlaybackReason.values();
        String form = "eventType=" + (eventType >= 0 && eventType < types.length ? types[eventType].name() : String.valueOf(eventType))
                + "&reason=" + (reason >= 0 && reason < reasons.length ? reasons[reason].name() : String.valueOf(reason))
                + "&trackPosition=" + enc(trackPosition) + "&wallClockTime=" + enc(dateTime) + "&delay=" + enc(delay);
        Reply reply = send("POST", (path != null ? path : "") + (collector != null ? collector : ""), form);
        PlaybackEventReport report = reply.body.isEmpty() ? new PlaybackEventReport() : parse(reply.body, PlaybackEventReport.class);
        if (reply.status >= 400 && report.getServerError() == null) {
            report.setServerError(errorOf(reply));
        } else if (reply.status < 300 && reply.body.isEmpty()) {
            report.setResponse(true);
        }
        return report;
    }

    /**
     * Tells the service which path is being played; the answer is not needed.
     */
    void reportPath(String path) throws AmazonException {
        send("POST", path, "");
    }

    /**
     * The endpoint of each configuration the service offers, or null when it offers none.
     */
    HashMap getConfigurations() throws AmazonException {
        Reply reply = send("GET", "configurations", null);
        if (reply.status >= 300 || reply.body.isEmpty()) {
            return null;
        }
        Map<String, String> byName = parse(reply.body, new TypeToken<Map<String, String>>() { }.getType());
        HashMap configurations = new HashMap();
        for (AmazonConstants.EndpointType type : AmazonConstants.EndpointType.values()) {
            if (byName.containsKey(type.name())) {
                configurations.put(type, byName.get(type.name()));
            }
        }
        return configurations;
    }

    private static String enc(String value) {
        return Uri.encode(value == null ? "" : value);
    }

    private <T> T parse(String body, java.lang.reflect.Type type) throws AmazonException {
        try {
            return gson.fromJson(body, type);
        } catch (JsonSyntaxException e) {
            throw new AmazonException(AmazonResult.GARRABEX_AMAZON_RESPONSE_ERROR);
        }
    }

    private Error errorOf(Reply reply) {
        Error error = null;
        try {
            JsonObject object = gson.fromJson(reply.body, JsonObject.class);
            if (object != null && object.has("errorString")) {
                error = gson.fromJson(object, Error.class);
            }
        } catch (JsonSyntaxException ignored) {
            // Not an error object: built from the status below.
        }
        if (error == null) {
            error = new Error();
            error.setErrorCode(AmazonResult.fromHttpStatus(reply.status).ordinal());
            error.setErrorString(reply.message != null ? reply.message : "");
            error.setBrief("");
        }
        return error;
    }

    private static final class Reply {
        int status;
        String message;
        String location;
        String body;
    }

    /**
     * One request, repeated once after a token refresh when the service refuses the token.
     */
    private Reply send(String method, String path, String form) throws AmazonException {
        Reply reply = sendOnce(method, path, form);
        if (reply.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Runnable refresher;
            synchronized (this) {
                refresher = tokenRefresher;
            }
            String oldToken = accessToken;
            if (refresher != null) {
                refresher.run();
            }
            if (accessToken == null || accessToken.equals(oldToken)) {
                throw new AmazonException(AmazonResult.GARRABEX_AMAZON_AUTHENTICATION_REQUIRED);
            }
            reply = sendOnce(method, path, form);
            if (reply.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AmazonException(AmazonResult.GARRABEX_AMAZON_AUTHENTICATION_REQUIRED);
            }
        }
        return reply;
    }

    private Reply sendOnce(String method, String path, String form) throws AmazonException {
        String base = endpoint;
        if (base == null) {
            throw new AmazonException(AmazonResult.GARRABEX_AMAZON_INVALID_REQUEST);
        }
        String relative = path == null ? "" : (path.startsWith("/") ? path.substring(1) : path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(relative.startsWith("http") ? relative : base + relative).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Streaming-Quality", StreamingQualityEnum.fromValue(streamingQuality).name());
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (acceptLanguage != null) {
                connection.setRequestProperty("Accept-Language", acceptLanguage);
            }
            if (macAddress != null) {
                connection.setRequestProperty("X-Device-Id", macAddress);
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            Reply reply = new Reply();
            reply.status = connection.getResponseCode();
            reply.message = connection.getResponseMessage();
            reply.location = connection.getHeaderField("Location");
            reply.body = read(reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            return reply;
        } catch (SocketTimeoutException e) {
            throw new AmazonException(AmazonResult.OPERATION_TIMED_OUT);
        } catch (UnknownHostException e) {
            throw new AmazonException(AmazonResult.COULD_NOT_RESOLVE_HOST);
        } catch (SSLException e) {
            throw new AmazonException(AmazonResult.SSL_ERROR);
        } catch (IOException e) {
            throw new AmazonException(AmazonResult.CONNECTION_FAILED);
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
