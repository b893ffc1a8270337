package stubs.jalsalin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JalsaLin web service that com.solrovia.garrabex.sdk.jalsalin.JalsaLinApi calls
 * (GET/POST {@code /api/<call>}, JSON keyed by the model property names): a small HTTP server on
 * 127.0.0.1 answering from stubs/test/resources/stubs/jalsalin/catalog.json. Sign-in accepts only
 * the catalog's account (wrong password: error 102, unknown user: 101); a device becomes signed in
 * by activation code (device profile, then third-party sign-in) only after
 * {@link #activate(String)}. The account is free (no entitlements, limited skips) unless a test
 * calls {@link #setSubscribed(boolean)}. Search matches the keywords,
 * station lists honour offset and limit, favourites, follows, thumbs, custom stations and
 * playlists change for the run, and stream URLs name the item. Point the app at it with the
 * system property "garrabex.jalsalin.api_url" ({@link #getBaseUrl()}).
 */
public class JalsaLinApiServer {

    private final HttpServer server;
    private final JSONObject catalog;
    private final JSONObject account;
    private final Set<String> sessions = new LinkedHashSet<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Set<String> activated = new LinkedHashSet<>();
    private final Map<String, JSONObject> favorites = new LinkedHashMap<>();
    private final Set<Integer> followed = new LinkedHashSet<>();
    private final Map<String, String> thumbs = new LinkedHashMap<>();
    private final Map<String, JSONObject> customRadios = new LinkedHashMap<>();
    private final Map<String, JSONObject> playlists = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private boolean subscribed;
    private int hourSkips;
    private int daySkips;
    private int nextClient = 1;

    public JalsaLinApiServer() throws IOException, JSONException {
        catalog = load();
        account = catalog.getJSONObject("account");
        JSONArray pl = catalog.getJSONArray("playlists");
        for (int i = 0; i < pl.length(); i++) {
            JSONObject p = new JSONObject(pl.getJSONObject(i).toString());
            playlists.put(p.getString("id"), p);
        }
        hourSkips = catalog.getJSONObject("freeSkips").getInt("hour");
        daySkips = catalog.getJSONObject("freeSkips").getInt("day");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Only a test's own call makes the stand-in account a paying subscriber. */
    public synchronized void setSubscribed(boolean isSubscribed) {
        subscribed = isSubscribed;
    }

    /** What the user does on the service's web page: enters the code shown for a device. */
    public synchronized void activate(String code) {
        for (Map.Entry<String, String> e : codes.entrySet()) {
            if (e.getValue().equals(code)) {
                activated.add(e.getKey());
            }
        }
    }

    /** The requests served so far, as "METHOD /path?query". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The account's vote (THUMBS_UP, THUMBS_DOWN) on a station's track, or null. */
    public synchronized String getVote(String stationId, long trackId) {
        return thumbs.get(stationId + "/" + trackId);
    }

    private static JSONObject load() throws IOException, JSONException {
        try (InputStream in = JalsaLinApiServer.class.getResourceAsStream("/stubs/jalsalin/catalog.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            Map<String, String> p = params(ex);
            String call = ex.getRequestURI().getPath().replaceFirst("^/api/", "");
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
                String session = ex.getRequestHeaders().getFirst("X-Session-Id");
                boolean signedIn = session != null && sessions.contains(session);
                out = answer(call, p, signedIn);
            }
        } catch (JSONException e) {
            status = 500;
            out = new JSONObject();
        } catch (HttpError e) {
            status = e.status;
            out = errorBody(e);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject answer(String call, Map<String, String> p, boolean signedIn) throws JSONException {
        switch (call) {
            case "login":
                if (!account.getString("email").equalsIgnoreCase(p.getOrDefault("userName", ""))) {
                    throw new HttpError(401, 101, "Unknown user");
                }
                if (!account.getString("password").equals(p.get("password"))) {
                    throw new HttpError(401, 102, "Invalid password");
                }
                return newSession();
            case "loginThirdParty":
                // a device signs in by its id (the client sends it as accessTokenType) once its code is activated
                if (!activated.contains(p.getOrDefault("accessTokenType", ""))) {
                    throw new HttpError(403, 104, "Third-party sign-in is not enabled for this device");
                }
                return newSession();
            case "logout":
                sessions.clear();
                return ok(true);
            case "registerClient":
                return new JSONObject().put("clientInstanceId", nextClient++);
            case "getActivationCode": {
                String deviceId = p.getOrDefault("deviceId", "");
                String code = codes.computeIfAbsent(deviceId, d -> String.format(Locale.US, "%06d", Math.abs(d.hashCode()) % 1000000));
                return new JSONObject().put("code", code).put("alreadyRegistered", activated.contains(deviceId));
            }
            case "getDeviceProfile": {
                String deviceId = p.getOrDefault("deviceId", "");
                JSONObject o = new JSONObject().put("deviceId", deviceId).put("hostName", p.get("hostName"));
                if (!activated.contains(deviceId)) {
                    return o.put("success", false);
                }
                JSONObject s = newSession();
                return o.put("success", true).put("sessionId", s.get("sessionId")).put("profileId", s.get("profileId"));
            }
            case "getProfile":
                requireSession(signedIn);
                return new JSONObject().put("profileId", account.getLong("profileId")).put("email", account.getString("email"))
                        .put("name", account.getString("name"));
            case "getUserSubscription":
                return new JSONObject().put("hostName", p.get("hostName")).put("countryCode", account.getString("countryCode"))
                        .put("zipRegex", "^[0-9]{5}$").put("displayNumericKeyBoard", true).put("config", catalog.getJSONObject("config"))
                        .put("subscription", new JSONObject().put("type", subscribed ? "PREMIUM" : "FREE")
                                .put("entilements", subscribed ? new JSONArray().put("SHOW_PLAYLIST_CE").put("PLAY_PLAYLIST_CE")
                                        .put("SHOW_MYMUSIC_LIBRARY_CE").put("MYMUSIC_PLAYBACK_UNLIMITED_CE") : new JSONArray()));
            case "getGenres":
                return new JSONObject().put("genreInfo", catalog.getJSONArray("genres"));
            case "getStates":
                return new JSONObject().put("stateInfo", catalog.getJSONArray("states"));
            case "getCities":
                return new JSONObject().put("cities", filter(catalog.getJSONArray("cities"), "stateId", p.get("stateId")));
            case "getMarkets": {
                JSONArray m = catalog.getJSONArray("markets");
                m = filter(filter(m, "stateId", p.get("stateId")), "cityId", p.get("cityId"));
                return new JSONObject().put("markets", page(m, p));
            }
            case "getLiveStations": {
                JSONArray s = catalog.getJSONArray("liveStations");
                s = filter(filter(filter(s, "marketId", p.get("marketId")), "genreId", p.get("genreId")), "id", p.get("stationId"));
                if (p.get("cityId") != null) {
                    JSONArray inCity = new JSONArray();
                    for (Object m : list(filter(catalog.getJSONArray("markets"), "cityId", p.get("cityId")))) {
                        for (Object st : list(filter(s, "marketId", String.valueOf(((JSONObject) m).get("marketId"))))) {
                            inCity.put(st);
                        }
                    }
                    s = inCity;
                }
                JSONArray stations = new JSONArray();
                for (Object o : list(page(s, p))) {
                    stations.put(liveStation((JSONObject) o));
                }
                return new JSONObject().put("livestations", stations).put("meta", new JSONObject()
                        .put("offset", intParam(p, "offset", 0)).put("limit", intParam(p, "limit", s.length())).put("total", s.length()));
            }
            case "getLiveRadio":
            case "registerLiveStation":
            case "updateLiveStationHistory": {
                JSONArray s = filter(catalog.getJSONArray("liveStations"), "id", p.get("stationId"));
                if (s.length() == 0) {
                    throw new HttpError(404, 400, "No such station");
                }
                JSONObject st = s.getJSONObject(0);
                return new JSONObject().put("liveRadioStations", new JSONArray().put(new JSONObject().put("stationId", st.getInt("id"))
                        .put("name", st.getString("name")).put("tracks", catalog.getJSONArray("tracks"))));
            }
            case "getLiveRadioRecommendations": {
                JSONArray recs = new JSONArray();
                for (Object o : list(catalog.getJSONArray("liveStations"))) {
                    if (!String.valueOf(((JSONObject) o).get("id")).equals(p.get("stationId"))) {
                        recs.put(((JSONObject) o).getInt("id"));
                    }
                }
                return new JSONObject().put("liveRadioStationRecs", recs);
            }
            case "registerAndoListener":
                return new JSONObject().put("response", "30," + UUID.randomUUID());
            case "pingAndo":
            case "reportLiveStreamStarted":
            case "reportStreamStatus":
                return ok(true);
            case "thumbLiveTrack":
            case "thumbCustomTrack": {
                requireSession(signedIn);
                String key = p.get("stationId") + "/" + p.get("trackId");
                if ("RESET".equals(p.get("vote"))) {
                    thumbs.remove(key);
                } else {
                    thumbs.put(key, p.get("vote"));
                }
                return ok(true);
            }
            case "getLiveThumbs": {
                requireSession(signedIn);
                JSONArray tracks = new JSONArray();
                for (Map.Entry<String, String> e : thumbs.entrySet()) {
                    if (e.getValue().equals(p.get("vote"))) {
                        tracks.put(filter(catalog.getJSONArray("tracks"), "trackId", e.getKey().split("/")[1]).optJSONObject(0));
                    }
                }
                return new JSONObject().put("liveRadioStations", new JSONArray().put(new JSONObject().put("tracks", tracks)));
            }
            case "getFavoriteStations": {
                requireSession(signedIn);
                return new JSONObject().put("stations", page(new JSONArray(favorites.values()), p));
            }
            case "addFavoriteStation":
                requireSession(signedIn);
                favorites.put(p.get("stationId"), new JSONObject().put("id", p.get("stationId")).put("name", p.getOrDefault("name", ""))
                        .put("type", p.getOrDefault("type", "LR")));
                return ok(true);
            case "removeFavoriteStation":
                requireSession(signedIn);
                return ok(favorites.remove(p.get("stationId")) != null);
            case "deleteItems": {
                requireSession(signedIn);
                boolean any = false;
                for (String id : p.getOrDefault("ids", "").split(",")) {
                    any |= favorites.remove(id) != null | customRadios.remove(id) != null | playlists.remove(id) != null;
                }
                return ok(any);
            }
            case "createCustomRadio":
            case "createCustomRadioInfo": {
                requireSession(signedIn);
                String seed = p.getOrDefault("seedId", "0");
                JSONArray artist = filter(catalog.getJSONArray("artists"), "artistId", seed);
                String name = (artist.length() > 0 ? artist.getJSONObject(0).getString("artistName") : "Station " + seed) + " Radio";
                String id = "CR-" + seed;
                JSONObject radio = new JSONObject().put("id", id).put("name", name).put("stationType", "ARTIST")
                        .put("seedArtistId", Integer.parseInt(seed)).put("ownerId", String.valueOf(account.getLong("profileId")))
                        .put("lastPlayedDate", System.currentTimeMillis()).put("favorite", "true".equals(p.get("addToFavorites")));
                customRadios.put(id, radio);
                if (call.equals("createCustomRadioInfo")) {
                    return radio;
                }
                return new JSONObject().put("customRadio", new JSONArray().put(customRadio(radio)));
            }
            case "getCustomRadioStations": {
                requireSession(signedIn);
                JSONArray list = new JSONArray();
                for (JSONObject r : customRadios.values()) {
                    if (p.get("stationId") == null || r.getString("id").equals(p.get("stationId"))) {
                        list.put(customRadio(r));
                    }
                }
                return new JSONObject().put("customRadio", list);
            }
            case "updateCustomRadio":
            case "deleteCustomRadio":
                requireSession(signedIn);
                if (call.equals("deleteCustomRadio")) {
                    return ok(customRadios.remove(p.get("stationId")) != null);
                }
                if (customRadios.containsKey(p.get("stationId"))) {
                    customRadios.get(p.get("stationId")).put("name", p.get("value"));
                    return ok(true);
                }
                return ok(false);
            case "getRecentlyPlayed": {
                requireSession(signedIn);
                return new JSONObject().put("hits", page(new JSONArray(customRadios.values()), p));
            }
            case "getForYou":
                return new JSONObject().put("forYous", page(catalog.getJSONArray("forYou"), p));
            case "getStreamingUrlInfo":
                return stream(p);
            case "getTrack":
                return new JSONObject().put("tracks", filter(catalog.getJSONArray("tracks"), "trackId", p.get("trackId")));
            case "getArtist":
                return new JSONObject().put("artists", filter(catalog.getJSONArray("artists"), "artistId", p.get("artistId")));
            case "fetchName": {
                JSONArray s = filter(catalog.getJSONArray("liveStations"), "id", p.get("id"));
                return new JSONObject().put("name", s.length() > 0 ? s.getJSONObject(0).getString("name") : JSONObject.NULL);
            }
            case "search":
                return search(p);
            case "getCategories":
                return new JSONObject().put("categories", catalog.getJSONArray("categories"));
            case "getPodcast": {
                JSONArray pods = filter(catalog.getJSONArray("podcasts"), "podcastId", p.get("showId"));
                if (pods.length() == 0) {
                    pods = filter(catalog.getJSONArray("podcasts"), "categoryId", p.get("showId"));
                }
                return new JSONObject().put("podcasts", pods).put("podcastsCount", pods.length());
            }
            case "getEpisodes":
                return episodes(p);
            case "getTalkStation": {
                JSONArray pods = filter(catalog.getJSONArray("podcasts"), "podcastId", p.get("showId"));
                if (pods.length() == 0) {
                    throw new HttpError(404, 400, "No such show");
                }
                JSONObject ts = new JSONObject().put("talkStationId", "CT-" + p.get("showId")).put("name", pods.getJSONObject(0).getString("title"))
                        .put("seedShow", Integer.parseInt(p.get("showId")));
                if ("true".equals(p.get("includeEpisodes"))) {
                    ts.put("episodeDataSet", episodes(p));
                }
                return new JSONObject().put("talkStations", new JSONArray().put(ts));
            }
            case "getFollowedPodcasts": {
                requireSession(signedIn);
                JSONArray list = new JSONArray();
                for (Integer id : followed) {
                    list.put(filter(catalog.getJSONArray("podcasts"), "podcastId", String.valueOf(id)).optJSONObject(0));
                }
                return new JSONObject().put("podcasts", list);
            }
            case "followShow":
                requireSession(signedIn);
                return ok(followed.add(Integer.parseInt(p.get("showId"))));
            case "unfollowShow":
                requireSession(signedIn);
                return ok(followed.remove(Integer.parseInt(p.get("showId"))));
            case "getUserCollection": {
                requireSession(signedIn);
                JSONArray mine = new JSONArray();
                for (JSONObject pl : playlists.values()) {
                    if (pl.getString("userId").equals(String.valueOf(account.getLong("profileId"))) || "true".equals(p.get("includePublic"))) {
                        mine.put(pl);
                    }
                }
                return new JSONObject().put("curatedPlaylists", page(mine, p)).put("curatedPlaylistsCount", mine.length());
            }
            case "getCuratedPlaylists":
                return playlist(p.get("playlistId"));
            case "getCategoryPlaylists": {
                JSONArray in = filter(new JSONArray(playlists.values()), "categoryId", p.get("categoryId"));
                if (in.length() == 0) {
                    throw new HttpError(404, 400, "No playlist in category");
                }
                return in.getJSONObject(0);
            }
            case "addTracksToPlaylist":
            case "removeTracksFromPlaylist":
            case "updatePlaylist": {
                requireSession(signedIn);
                playlist(p.get("playlistId"));
                JSONObject pl = playlists.get(p.get("playlistId"));
                if (!pl.optBoolean("writeable")) {
                    throw new HttpError(403, 403, "Playlist is not writeable");
                }
                if (!subscribed) {
                    throw new HttpError(403, 104, "Playlist editing needs a subscription");
                }
                List<String> ids = new ArrayList<>();
                JSONArray cur = pl.getJSONArray("trackIds");
                for (int i = 0; i < cur.length(); i++) {
                    ids.add(String.valueOf(cur.get(i)));
                }
                List<String> given = new ArrayList<>();
                for (String t : p.getOrDefault("trackIds", "").split(",")) {
                    if (!t.isEmpty()) {
                        given.add(t);
                    }
                }
                if (call.equals("addTracksToPlaylist")) {
                    ids.addAll(given);
                } else if (call.equals("removeTracksFromPlaylist")) {
                    ids.removeAll(given);
                } else {
                    ids = given;
                    if (p.get("name") != null) {
                        pl.put("name", p.get("name"));
                    }
                }
                JSONArray next = new JSONArray();
                for (String id : ids) {
                    next.put(Integer.parseInt(id));
                }
                pl.put("trackIds", next);
                return playlist(pl.getString("id"));
            }
            default:
                throw new HttpError(404, 400, "Unknown call " + call);
        }
    }

    private static JSONObject errorBody(HttpError e) {
        try {
            return new JSONObject().put("errors", new JSONArray().put(new JSONObject()
                    .put("httpCode", e.status).put("code", e.code).put("description", e.getMessage())
                    .put("messageArray", new JSONArray().put(e.getMessage()))));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private JSONObject newSession() throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return new JSONObject().put("sessionId", session).put("profileId", account.getLong("profileId"))
                .put("accountType", account.getString("accountType")).put("countryCode", account.getString("countryCode"));
    }

    private static void requireSession(boolean signedIn) throws JSONException {
        if (!signedIn) {
            throw new HttpError(401, 401, "Not signed in");
        }
    }

    private JSONObject liveStation(JSONObject st) throws JSONException {
        String base = getBaseUrl() + "/stream/live/" + st.getInt("id");
        JSONObject o = new JSONObject(st.toString());
        o.put("genreIds", new JSONArray().put(st.getInt("genreId")));
        o.put("hlsStream", base + ".m3u8").put("shoutcastStream", base + ".mp3").put("plsStream", base + ".pls")
                .put("nowPlayingUrl", getBaseUrl() + "/nowplaying/" + st.getInt("id"))
                .put("markets", filter(catalog.getJSONArray("markets"), "marketId", String.valueOf(st.get("marketId"))));
        return o;
    }

    private static JSONObject customRadio(JSONObject r) throws JSONException {
        return new JSONObject().put("radioStationID", r.getString("id")).put("radioStationName", r.getString("name"))
                .put("artistSeed", r.optInt("seedArtistId")).put("stationType", r.optString("stationType"));
    }

    private JSONObject playlist(String id) throws JSONException {
        JSONObject pl = playlists.get(id);
        if (pl == null) {
            throw new HttpError(404, 400, "No such playlist");
        }
        JSONObject o = new JSONObject(pl.toString());
        JSONArray tracks = new JSONArray();
        JSONArray ids = pl.getJSONArray("trackIds");
        for (int i = 0; i < ids.length(); i++) {
            tracks.put(new JSONObject().put("trackId", ids.getInt(i)).put("id", id + ":" + i));
        }
        return o.put("curatedTracks", tracks).put("curatedTracksCount", tracks.length());
    }

    private JSONObject episodes(Map<String, String> p) throws JSONException {
        JSONArray all = filter(catalog.getJSONArray("episodes"), "podcastId", p.get("showId"));
        int offset = 0;
        if (p.get("next") != null && p.get("next").startsWith("offset=")) {
            offset = Integer.parseInt(p.get("next").substring(7));
        }
        int limit = intParam(p, "limit", all.length());
        JSONArray out = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
            out.put(all.get(i));
        }
        JSONObject o = new JSONObject().put("episodes", out);
        if (offset + limit < all.length()) {
            o.put("link", new JSONObject().put("next", "offset=" + (offset + limit)));
        }
        return o;
    }

    private JSONObject stream(Map<String, String> p) throws JSONException {
        String stationId = p.getOrDefault("stationId", "");
        int type = intParam(p, "stationType", 0);
        JSONArray items = new JSONArray();
        JSONArray tracks;
        if (type == 2 || stationId.startsWith("CT-") || filter(catalog.getJSONArray("podcasts"), "podcastId", stationId).length() > 0) {
            String show = stationId.replaceFirst("^CT-", "");
            for (Object e : list(filter(catalog.getJSONArray("episodes"), "podcastId", show))) {
                JSONObject ep = (JSONObject) e;
                items.put(new JSONObject().put("contentType", "EPISODE").put("streamUrl", getBaseUrl() + "/stream/episode/" + ep.getInt("episodeId") + ".mp3")
                        .put("itemContent", new JSONObject().put("id", ep.getInt("episodeId")).put("title", ep.getString("title"))
                                .put("duration", ep.getInt("duration"))));
            }
            return new JSONObject().put("streamItems", items).put("itemsCount", items.length());
        }
        if (playlists.containsKey(stationId)) {
            tracks = new JSONArray();
            JSONArray ids = playlists.get(stationId).getJSONArray("trackIds");
            for (int i = 0; i < ids.length(); i++) {
                tracks.put(filter(catalog.getJSONArray("tracks"), "trackId", String.valueOf(ids.get(i))).optJSONObject(0));
            }
        } else {
            JSONObject radio = customRadios.get(stationId);
            if (radio == null) {
                throw new HttpError(404, 400, "No such station");
            }
            tracks = filter(catalog.getJSONArray("tracks"), "artistId", String.valueOf(radio.optInt("seedArtistId")));
            if (!subscribed) {
                if (intParam(p, "startReason", -1) != 0 && hourSkips > 0) {
                    hourSkips--;
                    daySkips--;
                }
            }
        }
        for (int i = 0; i < tracks.length() && i < intParam(p, "limit", tracks.length()); i++) {
            JSONObject t = tracks.getJSONObject(i);
            items.put(new JSONObject().put("contentType", "TRACK").put("streamUrl", getBaseUrl() + "/stream/track/" + t.getInt("trackId") + ".mp3")
                    .put("itemContent", new JSONObject().put("id", t.getInt("trackId")).put("title", t.getString("title"))
                            .put("artistName", t.getString("artistName")).put("albumName", t.getString("album")).put("duration", 200)));
        }
        JSONObject o = new JSONObject().put("streamItems", items).put("itemsCount", items.length());
        return o.put("streamSkips", new JSONObject().put("hourSkipsRemaining", subscribed ? 999 : hourSkips)
                .put("daySkipsRemaining", subscribed ? 999 : daySkips));
    }

    private JSONObject search(Map<String, String> p) throws JSONException {
        String q = p.getOrDefault("keywords", "").toLowerCase(Locale.ROOT).trim();
        JSONObject o = new JSONObject();
        JSONArray stations = new JSONArray();
        for (Object s : list(catalog.getJSONArray("liveStations"))) {
            JSONObject st = (JSONObject) s;
            if (matches(q, st.getString("name"), st.getString("callLetters"), st.getString("description"))) {
                stations.put(new JSONObject().put("stationId", st.getInt("id")).put("name", st.getString("name"))
                        .put("description", st.getString("description")).put("stationType", "LR"));
            }
        }
        JSONArray artists = match(catalog.getJSONArray("artists"), q, "artistName");
        JSONArray tracks = match(catalog.getJSONArray("tracks"), q, "title", "artistName", "album");
        JSONArray podcasts = match(catalog.getJSONArray("podcasts"), q, "title", "description");
        JSONArray lists = match(new JSONArray(playlists.values()), q, "name", "description");
        o.put("stations", stations).put("totalStations", stations.length()).put("artists", artists).put("totalArtists", artists.length())
                .put("tracks", tracks).put("totalTracks", tracks.length()).put("podcasts", podcasts).put("totalPodcasts", podcasts.length())
                .put("playlists", lists).put("totalPlaylists", lists.length()).put("featuredStations", new JSONArray()).put("totalFeaturedStations", 0);
        if (artists.length() > 0) {
            o.put("topHitId", artists.getJSONObject(0).getInt("artistId")).put("format", "ARTIST");
        } else if (stations.length() > 0) {
            o.put("topHitId", stations.getJSONObject(0).getInt("stationId")).put("format", "STATION");
        }
        return o;
    }

    private static boolean matches(String q, String... texts) throws JSONException {
        for (String t : texts) {
            if (!q.isEmpty() && t.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray match(JSONArray items, String q, String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (Object o : list(items)) {
            JSONObject item = (JSONObject) o;
            for (String k : keys) {
                if (matches(q, item.optString(k))) {
                    out.put(item);
                    break;
                }
            }
        }
        return out;
    }

    private static JSONArray filter(JSONArray items, String key, String value) throws JSONException {
        if (value == null || value.isEmpty()) {
            return items;
        }
        JSONArray out = new JSONArray();
        for (Object o : list(items)) {
            if (o instanceof JSONObject && value.equals(String.valueOf(((JSONObject) o).opt(key)))) {
                out.put(o);
            }
        }
        return out;
    }

    private static JSONArray page(JSONArray items, Map<String, String> p) throws JSONException {
        int offset = intParam(p, "offset", 0);
        int limit = intParam(p, "limit", items.length());
        JSONArray out = new JSONArray();
        for (int i = offset; i < items.length() && i < offset + limit; i++) {
            out.put(items.get(i));
        }
        return out;
    }

    private static int intParam(Map<String, String> p, String key, int def) throws JSONException {
        try {
            return p.containsKey(key) ? Integer.parseInt(p.get(key)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static List<Object> list(JSONArray items) throws JSONException {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            out.add(items.opt(i));
        }
        return out;
    }

    private static JSONObject ok(boolean success) throws JSONException {
        return new JSONObject().put("success", success);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> out = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), out);
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(body);
            parse(body.toString(StandardCharsets.UTF_8), out);
        }
        return out;
    }

    private static void parse(String query, Map<String, String> out) throws JSONException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static class HttpError extends RuntimeException {
        final int status;
        final int code;

        HttpError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
