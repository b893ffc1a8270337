package com.solrovia.garrabex.sdk.jalsalin;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * HTTP client of the JalsaLin web service. Each call is a GET (reads) or POST (changes) of
 * {@code <base>/api/<call>} with its arguments as parameters; the answer is JSON whose keys are the
 * property names of the model it fills. The base URL is the setting
 * {@code garrabex.jalsalin.api_url} (a system property).
 * </p>
 * <p>
 * Calls throw {@link JalsaLinException} without declaring it: a connection failure carries
 * COULDNT_RESOLVE_HOST or OPERATION_TIMEDOUT, an HTTP error the first error code of the answer
 * (or the HTTP status) and its errors.
 * </p>
 */
public class JalsaLinApi
{
    private static final String BASE_URL_SETTING = "garrabex.jalsalin.api_url";
    private static final int TIMEOUT_MILLIS = 15000;

    private String clientId;
    private String deviceName;
    private String deviceModel;
    private String sessionId;
    private long profileId;

    public JalsaLinApi()
    {}

    /**
     * Base URL of the service, from the setting {@code garrabex.jalsalin.api_url}.
     */
    public static String getBaseUrl()
    {
        return System.getProperty(BASE_URL_SETTING, "https://YOUR_HOST_NAME");
    }

    public void init(String clientId, String deviceName, String deviceModel)
    {
        this.clientId = clientId;
        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
    }

    public synchronized void clearSession()
    {
        sessionId = null;
        profileId = 0;
    }

    public synchronized boolean isLoggedIn()
    {
        return sessionId != null;
    }

    // ---- account

    public Login login(String userName, String password)
    {
        Login login = as(post("login", "userName", userName, "password", password), Login.class);
        keepSession(login);
        return login;
    }

    public Login loginThirdParty(String accessTokenType, String hostName, String accessToken, String oauthUuid, boolean createAccount)
    {
        Login login = as(post("loginThirdParty", "accessTokenType", accessTokenType, "hostName", hostName, "accessToken", accessToken,
                "oauthUuid", oauthUuid, "createAccount", createAccount), Login.class);
        keepSession(login);
        return login;
    }

    public void logout()
    {
        if (isLoggedIn()) {
            post("logout");
        }
        clearSession();
    }

    public RegisterClient registerClient(String deviceId, String deviceName, String deviceType)
    {
        return as(post("registerClient", "deviceId", deviceId, "deviceName", deviceName, "deviceType", deviceType), RegisterClient.class);
    }

    public CodeDataSet getActivationCode(String deviceId, String hostName)
    {
        return as(get("getActivationCode", "deviceId", deviceId, "hostName", hostName), CodeDataSet.class);
    }

    public DeviceProfile getDeviceProfile(String deviceId, String hostName)
    {
        DeviceProfile profile = as(get("getDeviceProfile", "deviceId", deviceId, "hostName", hostName), DeviceProfile.class);
        keepSession(profile);
        return profile;
    }

    public DeviceProfile getDeviceProfileForHost(String hostName, String deviceId)
    {
        return getDeviceProfile(deviceId, hostName);
    }

    public Profile getProfile()
    {
        return as(get("getProfile"), Profile.class);
    }

    public UserSubscriptionInfo getUserSubscription(String appId, String appVersion, String countryCode, String email, String sdkVersion, String platform,
            String accountType, String doNotSellMyInfo, String userOptOutOfSms, String userName)
    {
        return as(get("getUserSubscription", "appId", appId, "appVersion", appVersion, "countryCode", countryCode, "email", email, "sdkVersion", sdkVersion,
                "platform", platform, "accountType", accountType, "doNotSellMyInfo", doNotSellMyInfo, "userOptOutOfSms", userOptOutOfSms,
                "userName", userName), UserSubscriptionInfo.class);
    }

    public UserSubscriptionInfo refreshSubscription(String appId, String appVersion)
    {
        return as(get("getUserSubscription", "appId", appId, "appVersion", appVersion), UserSubscriptionInfo.class);
    }

    // ---- live radio

    public GenreDataSet getGenres()
    {
        return as(get("getGenres"), GenreDataSet.class);
    }

    public StateDataSet getStates()
    {
        return as(get("getStates"), StateDataSet.class);
    }

    public CitiesDataSet getCities()
    {
        return as(get("getCities"), CitiesDataSet.class);
    }

    public MarketDataSet[] getMarkets(int offset, int limit, String country, String stateId, String cityId, String zip, String genreId, String marketId,
            String name, boolean useIp, String sortBy)
    {
        return asArray(get("getMarkets", "offset", offset, "limit", limit, "country", country, "stateId", stateId, "cityId", cityId, "zip", zip,
                "genreId", genreId, "marketId", marketId, "name", name, "useIp", useIp, "sortBy", sortBy), "markets", MarketDataSet.class);
    }

    public LiveStationDataSet getLiveStations(int offset, int limit, String marketId, String genreId, String cityId, String stateId, String zip,
            String country, String callLetters, boolean useIp, String name)
    {
        return as(get("getLiveStations", "offset", offset, "limit", limit, "marketId", marketId, "genreId", genreId, "cityId", cityId,
                "stateId", stateId, "zip", zip, "country", country, "callLetters", callLetters, "useIp", useIp, "name", name), LiveStationDataSet.class);
    }

    public LiveStationDataSet getLiveStationsById(int offset, int limit, long stationId)
    {
        return as(get("getLiveStations", "offset", offset, "limit", limit, "stationId", stationId), LiveStationDataSet.class);
    }

    public LiveRadioDataSet getLiveRadio(String stationId)
    {
        return as(get("getLiveRadio", "stationId", stationId), LiveRadioDataSet.class);
    }

    public LiveRadioDataSet registerLiveStation(int stationId, String stationName)
    {
        return as(post("registerLiveStation", "stationId", stationId, "stationName", stationName), LiveRadioDataSet.class);
    }

    public LiveRadioDataSet updateLiveStationHistory(int stationId, boolean started)
    {
        return as(post("updateLiveStationHistory", "stationId", stationId, "started", started), LiveRadioDataSet.class);
    }

    public LiveRadioStationRecommendation getLiveRadioRecommendations(int stationId)
    {
        return as(get("getLiveRadioRecommendations", "stationId", stationId), LiveRadioStationRecommendation.class);
    }

    /**
     * The stream URL of a live station with the listener parameters the stream host asks for.
     */
    public String buildLiveStreamUrl(String clientId, String streamUrl, String callLetters, String platform, String carrier, String apiVersion,
            String osVersion, String from, String terminalFlag, String stationId, int siteId, int partnerId, String listenerVersion,
            String clientHash, String appName, String timestamp, String extra)
    {
        StringBuilder url = new StringBuilder(streamUrl);
        url.append(streamUrl.indexOf('?') < 0 ? '?' : '&');
        url.append(query(new Object[]{"clientId", clientId, "callLetters", callLetters, "platform", platform, "carrier", carrier,
                "apiVersion", apiVersion, "osVersion", osVersion, "from", from, "terminal", terminalFlag, "stationId", stationId,
                "siteId", siteId, "partnerId", partnerId, "listenerVersion", listenerVersion, "clientHash", clientHash, "appName", appName,
                "timestamp", timestamp, "extra", extra}));
        return url.toString();
    }

    public String registerAndoListener(String stationId, String appName, String age, String gender, String zip, long cacheBuster)
    {
        return post("registerAndoListener", "stationId", stationId, "appName", appName, "age", age, "gender", gender, "zip", zip,
                "cacheBuster", cacheBuster).optString("response", null);
    }

    public String pingAndo(String token, long cacheBuster)
    {
        return post("pingAndo", "token", token, "cacheBuster", cacheBuster).optString("response", null);
    }

    public boolean reportLiveStreamStarted(int playedFromType, String hostName, String stationId)
    {
        return isSuccess(post("reportLiveStreamStarted", "playedFromType", playedFromType, "hostName", hostName, "stationId", stationId));
    }

    public Reporting reportStreamStatus(int progress, int status, String payload, String reportingKey, int stationType, long timestamp)
    {
        return as(post("reportStreamStatus", "progress", progress, "status", status, "payload", payload, "reportingKey", reportingKey,
                "stationType", stationType, "timestamp", timestamp), Reporting.class);
    }

    // ---- thumbs

    public boolean thumbsUpLiveTrack(int trackId, String stationId)
    {
        return isSuccess(post("thumbLiveTrack", "trackId", trackId, "stationId", stationId, "vote", VoteType.THUMBS_UP.name()));
    }

    public boolean thumbsDownLiveTrack(int trackId, String stationId)
    {
        return isSuccess(post("thumbLiveTrack", "trackId", trackId, "stationId", stationId, "vote", VoteType.THUMBS_DOWN.name()));
    }

    public LiveRadioDataSet removeLiveThumb(String trackId, String stationId)
    {
        return as(post("thumbLiveTrack", "trackId", trackId, "stationId", stationId, "vote", VoteType.RESET.name()), LiveRadioDataSet.class);
    }

    public LiveRadioDataSet getLiveThumbsUp()
    {
        return as(get("getLiveThumbs", "vote", VoteType.THUMBS_UP.name()), LiveRadioDataSet.class);
    }

    public LiveRadioDataSet getLiveThumbsDown()
    {
        return as(get("getLiveThumbs", "vote", VoteType.THUMBS_DOWN.name()), LiveRadioDataSet.class);
    }

    public boolean thumbsUpCustomTrack(long trackId, String stationId)
    {
        return isSuccess(post("thumbCustomTrack", "trackId", trackId, "stationId", stationId, "vote", VoteType.THUMBS_UP.name()));
    }

    public boolean thumbsDownCustomTrack(long trackId, String stationId)
    {
        return isSuccess(post("thumbCustomTrack", "trackId", trackId, "stationId", stationId, "vote", VoteType.THUMBS_DOWN.name()));
    }

    public CustomRadioDataSet resetCustomRadioVote(String stationId, long trackId)
    {
        return as(post("thumbCustomTrack", "trackId", trackId, "stationId", stationId, "vote", VoteType.RESET.name()), CustomRadioDataSet.class);
    }

    // ---- favourites

    public FavoriteStation[] getFavoriteStations(int offset, int limit)
    {
        return asArray(get("getFavoriteStations", "offset", offset, "limit", limit), "stations", FavoriteStation.class);
    }

    public boolean addFavoriteStation(String stationId, String name, String type)
    {
        return isSuccess(post("addFavoriteStation", "stationId", stationId, "name", name, "type", type));
    }

    public boolean addFavoriteById(String stationId)
    {
        return isSuccess(post("addFavoriteStation", "stationId", stationId));
    }

    public boolean removeFavoriteStation(String stationId, String type)
    {
        return isSuccess(post("removeFavoriteStation", "stationId", stationId, "type", type));
    }

    public boolean deleteItems(String profileId, String[] ids)
    {
        return isSuccess(post("deleteItems", "profileId", profileId, "ids", ids));
    }

    // ---- custom radio

    public CustomRadioDataSet getCustomRadioStations(String profileId)
    {
        return as(get("getCustomRadioStations", "profileId", profileId), CustomRadioDataSet.class);
    }

    public CustomRadioDataSet loadCustomRadio(String stationId)
    {
        return as(get("getCustomRadioStations", "stationId", stationId), CustomRadioDataSet.class);
    }

    public CustomRadioDataSet createCustomRadio(int seedId, int seedType, int playedFromType, String profileId)
    {
        return as(post("createCustomRadio", "seedId", seedId, "seedType", seedType, "playedFromType", playedFromType, "profileId", profileId),
                CustomRadioDataSet.class);
    }

    public CustomRadioInfo createCustomRadioInfo(int seedId, int seedType, boolean addToFavorites)
    {
        return as(post("createCustomRadioInfo", "seedId", seedId, "seedType", seedType, "addToFavorites", addToFavorites), CustomRadioInfo.class);
    }

    public boolean updateCustomRadio(String stationId, String value)
    {
        return isSuccess(post("updateCustomRadio", "stationId", stationId, "value", value));
    }

    public boolean deleteCustomRadio(String stationId)
    {
        return isSuccess(post("deleteCustomRadio", "stationId", stationId));
    }

    public RecentPlayListInfo getRecentlyPlayed(int offset, int limit, int type, int campaign)
    {
        return as(get("getRecentlyPlayed", "offset", offset, "limit", limit, "type", type, "campaign", campaign), RecentPlayListInfo.class);
    }

    public ForYouDataSet getForYou(int offset, int limit, int count, String zip, String country, String profileId)
    {
        return as(get("getForYou", "offset", offset, "limit", limit, "count", count, "zip", zip, "country", country, "profileId", profileId),
                ForYouDataSet.class);
    }

    public StreamingUrlInfo getStreamingUrlInfo(String stationId, int stationType, String hostName, int playedFromType, int limit, int[] ids,
            int idCount, int startReason)
    {
        return as(get("getStreamingUrlInfo", "stationId", stationId, "stationType", stationType, "hostName", hostName,
                "playedFromType", playedFromType, "limit", limit, "ids", ids, "idCount", idCount, "startReason", startReason), StreamingUrlInfo.class);
    }

    // ---- catalogue

    public TrackDataSet getTrack(int trackId)
    {
        return as(get("getTrack", "trackId", trackId), TrackDataSet.class);
    }

    public ArtistDataSet getArtist(long artistId)
    {
        return as(get("getArtist", "artistId", artistId), ArtistDataSet.class);
    }

    public String fetchName(int id)
    {
        return get("fetchName", "id", id).optString("name", null);
    }

    public SearchSuperSet search(String keywords, String startIndex, String maxRows, String bundle, String country, int limit, boolean artists,
            boolean albums, boolean tracks, boolean stations, boolean talkShows, boolean talkThemes, boolean keywordsFlag, boolean featured,
            boolean playlists, boolean podcasts, boolean bestMatch)
    {
        return as(get("search", "keywords", keywords, "startIndex", startIndex, "maxRows", maxRows, "bundle", bundle, "country", country,
                "limit", limit, "artists", artists, "albums", albums, "tracks", tracks, "stations", stations, "talkShows", talkShows,
                "talkThemes", talkThemes, "keywordsFlag", keywordsFlag, "featured", featured, "playlists", playlists, "podcasts", podcasts,
                "bestMatch", bestMatch), SearchSuperSet.class);
    }

    // ---- podcasts

    public CategoryDataSet getCategories()
    {
        return as(get("getCategories"), CategoryDataSet.class);
    }

    public PodcastDataSet getPodcast(int showId)
    {
        return as(get("getPodcast", "showId", showId), PodcastDataSet.class);
    }

    public EpisodeDataSet getEpisodes(int showId, int limit, String nextLink)
    {
        return as(get("getEpisodes", "showId", showId, "limit", limit, "next", nextLink), EpisodeDataSet.class);
    }

    public TalkStationDataSet getTalkStation(int showId, boolean includeEpisodes)
    {
        return as(get("getTalkStation", "showId", showId, "includeEpisodes", includeEpisodes), TalkStationDataSet.class);
    }

    public FollowedPodcastDataSet getFollowedPodcasts(int limit)
    {
        return as(get("getFollowedPodcasts", "limit", limit), FollowedPodcastDataSet.class);
    }

    public boolean followShow(int showId)
    {
        return isSuccess(post("followShow", "showId", showId));
    }

    public boolean unfollowShow(int showId)
    {
        return isSuccess(post("unfollowShow", "showId", showId));
    }

    // ---- playlists

    public UserCollectionInfo getUserCollection(int offset, int limit, String name, boolean includePublic, String hostName, String pageKey)
    {
        return as(get("getUserCollection", "offset", offset, "limit", limit, "name", name, "includePublic", includePublic, "hostName", hostName,
                "pageKey", pageKey), UserCollectionInfo.class);
    }

    public CuratedPlaylists getCuratedPlaylists(long ownerId, String playlistId)
    {
        return as(get("getCuratedPlaylists", "ownerId", ownerId, "playlistId", playlistId), CuratedPlaylists.class);
    }

    public CuratedPlaylists getCategoryPlaylists(String categoryId, String country)
    {
        return as(get("getCategoryPlaylists", "categoryId", categoryId, "country", country), CuratedPlaylists.class);
    }

    public CuratedPlaylists updatePlaylist(String playlistId, int[] trackIds, String[] ids, String name)
    {
        return as(post("updatePlaylist", "playlistId", playlistId, "trackIds", trackIds, "ids", ids, "name", name), CuratedPlaylists.class);
    }

    public CuratedPlaylists addTracksToPlaylist(String playlistId, int[] trackIds)
    {
        return as(post("addTracksToPlaylist", "playlistId", playlistId, "trackIds", trackIds), CuratedPlaylists.class);
    }

    public CuratedPlaylists removeTracksFromPlaylist(String playlistId, int[] trackIds)
    {
        return as(post("removeTracksFromPlaylist", "playlistId", playlistId, "trackIds", trackIds), CuratedPlaylists.class);
    }

    // ---- transport

    private synchronized void keepSession(Login login)
    {
        if (login != null && login.getErrors() == null && login.getSessionId() != null) {
            sessionId = login.getSessionId();
            profileId = login.getProfileId();
        }
    }

    private synchronized void keepSession(DeviceProfile profile)
    {
        if (profile != null && profile.isSuccess() && profile.getSessionId() != null) {
            sessionId = profile.getSessionId();
            profileId = profile.getProfileId();
        }
    }

    private JSONObject get(String call, Object... params)
    {
        return request("GET", call, params);
    }

    private JSONObject post(String call, Object... params)
    {
        return request("POST", call, params);
    }

    @SneakyThrows
    private JSONObject request(String method, String call, Object[] params)
    {
        String query = query(params);
        String address = getBaseUrl() + "/api/" + call;
        if ("GET".equals(method) && query.length() > 0) {
            address += "?" + query;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            synchronized (this) {
                if (clientId != null) {
                    connection.setRequestProperty("X-Client-Id", clientId);
                }
                if (deviceName != null) {
                    connection.setRequestProperty("X-Device-Name", deviceName);
                }
                if (deviceModel != null) {
                    connection.setRequestProperty("X-Device-Model", deviceModel);
                }
                if (sessionId != null) {
                    connection.setRequestProperty("X-Session-Id", sessionId);
                    connection.setRequestProperty("X-User-Id", String.valueOf(profileId));
                }
            }
            if ("POST".equals(method)) {
                byte[] body = query.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            JSONObject json;
            try {
                json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                if (status < 400) {
                    throw e;
                }
                json = new JSONObject();
            }
            if (status >= 400) {
                JalsaLinException exception = new JalsaLinException();
                Error[] errors = (Error[]) value(json.optJSONArray("errors"), Error[].class);
                exception.setErrors(errors);
                if (errors != null && errors.length > 0 && errors[0] != null && errors[0].getCode() != 0) {
                    exception.setErrorEnum(errors[0].getCode());
                } else {
                    exception.setErrorEnum(status);
                }
                throw exception;
            }
            return json;
        } catch (UnknownHostException | ConnectException e) {
            throw new JalsaLinException(JalsaLinErrorCode.COULDNT_RESOLVE_HOST, e);
        } catch (SocketTimeoutException e) {
            throw new JalsaLinException(JalsaLinErrorCode.OPERATION_TIMEDOUT, e);
        } catch (JSONException e) {
            throw new JalsaLinException(JalsaLinErrorCode.JALSALIN_JSON_ERROR, e);
        } catch (IOException e) {
            throw new JalsaLinException(JalsaLinErrorCode.JALSALIN_SERVER_ERROR, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException
    {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Form-encodes name/value pairs; null values are left out, arrays are comma-joined.
     */
    private static String query(Object[] params)
    {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            Object value = params[i + 1];
            if (value == null) {
                continue;
            }
            if (value.getClass().isArray()) {
                StringBuilder joined = new StringBuilder();
                for (int k = 0; k < Array.getLength(value); k++) {
                    if (k > 0) {
                        joined.append(',');
                    }
                    joined.append(Array.get(value, k));
                }
                value = joined;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            try {
                query.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query.toString();
    }

    private static boolean isSuccess(JSONObject json)
    {
        return json.optBoolean("success", false);
    }

    private static <T> T as(JSONObject json, Class<T> type)
    {
        return type.cast(value(json, type));
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] asArray(JSONObject json, String key, Class<T> type)
    {
        Object array = Array.newInstance(type, 0);
        return (T[]) value(json.optJSONArray(key), array.getClass());
    }

    /**
     * Fills a model of the given type from its JSON: each field {@code mFoo} (or {@code foo}) takes
     * the value of key {@code foo}, arrays and nested models included.
     */
    @SneakyThrows
    private static Object value(Object json, Class<?> type)
    {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return String.valueOf(json);
        }
        if (type == int.class || type == Integer.class) {
            return json instanceof Number ? ((Number) json).intValue() : Integer.parseInt(String.valueOf(json));
        }
        if (type == long.class || type == Long.class) {
            return json instanceof Number ? ((Number) json).longValue() : Long.parseLong(String.valueOf(json));
        }
        if (type == double.class || type == Double.class) {
            return json instanceof Number ? ((Number) json).doubleValue() : Double.parseDouble(String.valueOf(json));
        }
        if (type == boolean.class || type == Boolean.class) {
            return json instanceof Boolean ? json : Boolean.parseBoolean(String.valueOf(json));
        }
        if (type.isArray()) {
            JSONArray items = json instanceof JSONArray ? (JSONArray) json : new JSONArray().put(json);
            Object array = Array.newInstance(type.getComponentType(), items.length());
            for (int i = 0; i < items.length(); i++) {
                Object item = value(items.get(i), type.getComponentType());
                if (item != null) {
                    Array.set(array, i, item);
                }
            }
            return array;
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(String.valueOf(json))) {
                    return constant;
                }
            }
            return null;
        }
        if (!(json instanceof JSONObject)) {
            return null;
        }
        JSONObject object = (JSONObject) json;
        Object model = type.getDeclaredConstructor().newInstance();
        for (Class<?> c = type; c != null && c.getName().startsWith(JalsaLinApi.class.getPackage().getName()); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                String key = field.getName();
                if (key.length() > 1 && key.charAt(0) == 'm' && Character.isUpperCase(key.charAt(1))) {
                    key = Character.toLowerCase(key.charAt(1)) + key.substring(2);
                }
                if (!object.has(key) || object.isNull(key)) {
                    continue;
                }
                Object fieldValue = value(object.get(key), field.getType());
                if (fieldValue != null) {
                    field.setAccessible(true);
                    field.set(model, fieldValue);
                }
            }
        }
        return model;
    }
}
