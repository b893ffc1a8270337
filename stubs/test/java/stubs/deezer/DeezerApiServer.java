package stubs.deezer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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
 * Stand-in for the Deezer service (its REST API) that the app's Deezer client calls: a small HTTP
 * server on 127.0.0.1 answering from stubs/test/resources/stubs/deezer/catalog.json in the shape
 * of the Deezer API ({"data": [...], "total", "checksum"}, or {"error": {type, message, code}}).
 * Sign-in accepts only the catalog's account; the account is free (status 0) unless a test calls
 * {@link #setPremium(boolean)}. Search matches the query, pages honour index and limit, the
 * user's favourites and playlists change for the run, and stream URLs name the track. Point the
 * app at it with the system property "garrabex.deezer.api_url" (see {@link #getBaseUrl()}).
 */
public class DeezerApiServer {

    private final HttpServer server;
    private final JSONObject catalog;
    private final Set<String> tokens = new LinkedHashSet<>();
    private final Map<String, Set<Long>> library = new LinkedHashMap<>();
    private final Map<Long, JSONObject> playlists = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private boolean premium;
    private long nextPlaylistId = 900;

    public DeezerApiServer() throws IOException {
        catalog = load();
        JSONObject lib = catalog.optJSONObject("library");
        for (String kind : new String[]{"tracks", "albums", "artists", "radios", "playlists"}) {
            Set<Long> ids = new LinkedHashSet<>();
            JSONArray a = lib.optJSONArray(kind);
            for (int i = 0; i < a.length(); i++) ids.add(a.optLong(i));
            library.put(kind, ids);
        }
        JSONArray pl = catalog.optJSONArray("playlists");
        for (int i = 0; i < pl.length(); i++) {
            JSONObject p = pl.optJSONObject(i);
            playlists.put(p.optLong("id"), copy(p));
        }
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

    /** Only a test's own call makes the stand-in account premium. */
    public synchronized void setPremium(boolean isPremium) {
        premium = isPremium;
    }

    /** The requests served so far, as "METHOD /path?query". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized Set<Long> getLibrary(String kind) {
        return new LinkedHashSet<>(library.get(kind));
    }

    public synchronized List<Long> getPlaylistTracks(long playlistId) {
        List<Long> ids = new ArrayList<>();
        JSONObject p = playlists.get(playlistId);
        JSONArray a = p != null ? p.optJSONArray("tracks") : null;
        for (int i = 0; a != null && i < a.length(); i++) ids.add(a.optLong(i));
        return ids;
    }

    private static JSONObject load() {
        try (InputStream in = DeezerApiServer.class.getResourceAsStream("/stubs/deezer/catalog.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Deezer catalog unreadable", e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String type, String message, int code) {
        return obj("error", obj("type", type, "message", message, "code", code));
    }

    //region catalog rendering

    private JSONObject find(String list, long id) {
        JSONArray a = catalog.optJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i).optLong("id") == id) return a.optJSONObject(i);
        }
        return null;
    }

    private String img(String kind, long id, String size) {
        return getBaseUrl() + "/" + kind + "/" + id + "/image?size=" + size;
    }

    private JSONObject artist(long id) {
        JSONObject a = find("artists", id);
        if (a == null) return null;
        return obj("id", id, "name", a.optString("name"), "picture", img("artist", id, "medium"),
                "nb_album", a.optInt("nb_album"), "nb_fan", a.optInt("nb_fan"), "radio", a.optBoolean("radio"),
                "link", getBaseUrl() + "/artist/" + id);
    }

    private JSONObject album(long id) {
        JSONObject a = find("albums", id);
        if (a == null) return null;
        return obj("id", id, "title", a.optString("title"), "cover", img("album", id, "small"),
                "cover_medium", img("album", id, "medium"), "cover_big", img("album", id, "big"),
                "artist", artist(a.optLong("artist")), "nb_tracks", a.optJSONArray("tracks").length(),
                "link", getBaseUrl() + "/album/" + id);
    }

    private JSONObject track(long id) {
        JSONObject t = find("tracks", id);
        if (t == null) return null;
        return obj("id", id, "title", t.optString("title"), "duration", t.optLong("duration"), "readable", true,
                "album", album(t.optLong("album")), "artist", artist(t.optLong("artist")),
                "link", getBaseUrl() + "/track/" + id);
    }

    private JSONObject radio(long id) {
        JSONObject r = find("radios", id);
        if (r == null) return null;
        return obj("id", id, "title", r.optString("title"), "picture", img("radio", id, "small"),
                "picture_medium", img("radio", id, "medium"), "picture_big", img("radio", id, "big"));
    }

    private JSONObject playlist(long id) {
        JSONObject p = playlists.get(id);
        if (p == null) return null;
        return obj("id", id, "title", p.optString("title"), "nb_tracks", p.optJSONArray("tracks").length(),
                "picture_small", img("playlist", id, "small"), "picture_medium", img("playlist", id, "medium"),
                "picture_big", img("playlist", id, "big"), "is_loved_track", p.optBoolean("loved"),
                "creator", obj("id", p.optLong("creator"), "name", p.optString("creatorName")));
    }

    private interface Render {
        JSONObject render(long id);
    }

    private JSONObject list(List<Long> ids, Render render, Map<String, String> q) {
        JSONArray all = new JSONArray();
        for (long id : ids) {
            JSONObject o = render.render(id);
            if (o != null) all.put(o);
        }
        int index = q.containsKey("index") ? Integer.parseInt(q.get("index")) : 0;
        int limit = q.containsKey("limit") && Integer.parseInt(q.get("limit")) > 0 ? Integer.parseInt(q.get("limit")) : all.length();
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, index); i < all.length() && i < index + limit; i++) page.put(all.opt(i));
        return obj("data", page, "total", all.length(), "checksum", Integer.toHexString(all.toString().hashCode()));
    }

    private static List<Long> ids(JSONArray a) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) ids.add(a.optLong(i));
        return ids;
    }

    private List<Long> matching(String list, String field, String query) {
        List<Long> ids = new ArrayList<>();
        JSONArray a = catalog.optJSONArray(list);
        String needle = query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o.optString(field).toLowerCase(Locale.ROOT).contains(needle)) ids.add(o.optLong("id"));
        }
        return ids;
    }
    //endregion

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
        Object answer;
        synchronized (this) {
            requests.add(method + " " + path + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
            answer = route(method, path.split("/"), q);
        }
        byte[] bytes = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, String[] p, Map<String, String> q) {
        // p[0] is "" (the path starts with '/')
        if (p.length >= 3 && p[1].equals("auth") && p[2].equals("token")) {
            JSONObject account = catalog.optJSONObject("account");
            if (account.optString("username").equals(q.get("username")) && account.optString("password").equals(q.get("password"))) {
                String token = "dz-" + UUID.randomUUID();
                tokens.add(token);
                return obj("access_token", token, "expires", 3600);
            }
            return error("OAuthException", "Invalid credentials", 301);
        }
        if (!tokens.contains(q.get("access_token"))) {
            return error("OAuthException", "Invalid OAuth access token.", 300);
        }
        String a = p.length > 1 ? p[1] : "";
        String b = p.length > 2 ? p[2] : "";
        String c = p.length > 3 ? p[3] : "";
        switch (a) {
            case "user":
                return user(method, b, c, q);
            case "album":
                if (c.equals("tracks")) {
                    JSONObject album = find("albums", Long.parseLong(b));
                    return album == null ? notFound() : list(ids(album.optJSONArray("tracks")), this::track, q);
                }
                return orNotFound(album(Long.parseLong(b)));
            case "artist":
                return artistRoute(Long.parseLong(b), c, q);
            case "chart":
                if (c.equals("tracks")) return list(ids(catalog.optJSONObject("charts").optJSONArray("tracks")), this::track, q);
                if (c.equals("artists")) return list(ids(catalog.optJSONObject("charts").optJSONArray("artists")), this::artist, q);
                return list(ids(catalog.optJSONObject("charts").optJSONArray("playlists")), this::playlist, q);
            case "radio":
                if (b.equals("genres")) {
                    JSONArray genres = new JSONArray();
                    JSONArray categories = catalog.optJSONArray("radioCategories");
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject category = categories.optJSONObject(i);
                        JSONArray radios = new JSONArray();
                        JSONArray all = catalog.optJSONArray("radios");
                        for (int j = 0; j < all.length(); j++) {
                            if (all.optJSONObject(j).optLong("category") == category.optLong("id")) {
                                radios.put(radio(all.optJSONObject(j).optLong("id")));
                            }
                        }
                        genres.put(obj("id", category.optLong("id"), "title", category.optString("title"), "radios", radios));
                    }
                    return obj("data", genres, "total", genres.length());
                }
                JSONObject radio = find("radios", Long.parseLong(b));
                return radio == null ? notFound() : list(ids(radio.optJSONArray("tracks")), this::track, q);
            case "playlist":
                return playlistRoute(method, Long.parseLong(b), c, q);
            case "track":
                return trackRoute(Long.parseLong(b), q);
            case "search":
                String query = q.get("q");
                if (query == null || query.trim().isEmpty()) return error("ParameterException", "Invalid query", 600);
                if (b.equals("track")) return list(matching("tracks", "title", query), this::track, q);
                if (b.equals("album")) return list(matching("albums", "title", query), this::album, q);
                return list(matching("artists", "name", query), this::artist, q);
            case "editorial":
                if (b.isEmpty()) {
                    JSONArray sections = catalog.optJSONArray("editorial");
                    return obj("data", sections, "total", sections.length());
                }
                if (c.equals("selection")) {
                    JSONArray sections = catalog.optJSONArray("editorial");
                    for (int i = 0; i < sections.length(); i++) {
                        if (sections.optJSONObject(i).optLong("id") == Long.parseLong(b)) {
                            return list(ids(sections.optJSONObject(i).optJSONArray("albums")), this::album, q);
                        }
                    }
                    return notFound();
                }
                List<Long> fresh = new ArrayList<>();
                JSONArray albums = catalog.optJSONArray("albums");
                for (int i = 0; i < albums.length(); i++) {
                    if (albums.optJSONObject(i).optBoolean("new")) fresh.add(albums.optJSONObject(i).optLong("id"));
                }
                return list(fresh, this::album, q);
            default:
                return notFound();
        }
    }

    private Object user(String method, String who, String what, Map<String, String> q) {
        JSONObject account = catalog.optJSONObject("account");
        if (what.isEmpty()) {
            return obj("id", account.optLong("id"), "name", account.optString("name"), "email", account.optString("username"),
                    "status", premium ? 1 : 0, "country", account.optString("country"));
        }
        if (what.equals("flow")) {
            return list(ids(catalog.optJSONArray("flow")), this::track, q);
        }
        Set<Long> set = library.get(what);
        if (set == null) return notFound();
        String key = what.substring(0, what.length() - 1) + "_id";
        Render render = what.equals("tracks") ? this::track : what.equals("albums") ? this::album
                : what.equals("artists") ? this::artist : what.equals("radios") ? this::radio : this::playlist;
        if (method.equals("GET")) {
            return list(new ArrayList<>(set), render, q);
        }
        if (method.equals("POST") && what.equals("playlists") && q.containsKey("title")) {
            long created = nextPlaylistId++;
            playlists.put(created, obj("id", created, "title", q.get("title"), "creator", account.optLong("id"),
                    "creatorName", account.optString("name"), "tracks", new JSONArray()));
            set.add(created);
            return obj("id", created);
        }
        if (!q.containsKey(key)) return error("ParameterException", "Missing parameter " + key, 501);
        long id = Long.parseLong(q.get(key));
        if (render.render(id) == null) return notFound();
        return method.equals("POST") ? set.add(id) : set.remove(id);
    }

    private Object artistRoute(long id, String what, Map<String, String> q) {
        JSONObject artist = find("artists", id);
        if (artist == null) return notFound();
        switch (what) {
            case "":
                return artist(id);
            case "top":
                List<Long> top = new ArrayList<>();
                JSONArray tracks = catalog.optJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (tracks.optJSONObject(i).optLong("artist") == id) top.add(tracks.optJSONObject(i).optLong("id"));
                }
                return list(top, this::track, q);
            case "radio":
                if (!artist.optBoolean("radio")) return error("DataException", "No radio for this artist", 801);
                List<Long> mix = new ArrayList<>();
                for (long other : ids(artist.optJSONArray("related"))) {
                    JSONArray all = catalog.optJSONArray("tracks");
                    for (int i = 0; i < all.length(); i++) {
                        long owner = all.optJSONObject(i).optLong("artist");
                        if (owner == id || owner == other) {
                            long t = all.optJSONObject(i).optLong("id");
                            if (!mix.contains(t)) mix.add(t);
                        }
                    }
                }
                return list(mix, this::track, q);
            case "albums":
                List<Long> own = new ArrayList<>();
                JSONArray albums = catalog.optJSONArray("albums");
                for (int i = 0; i < albums.length(); i++) {
                    if (albums.optJSONObject(i).optLong("artist") == id) own.add(albums.optJSONObject(i).optLong("id"));
                }
                return list(own, this::album, q);
            case "related":
                return list(ids(artist.optJSONArray("related")), this::artist, q);
            default:
                return notFound();
        }
    }

    private Object playlistRoute(String method, long id, String what, Map<String, String> q) {
        JSONObject p = playlists.get(id);
        if (p == null) return notFound();
        long me = catalog.optJSONObject("account").optLong("id");
        if (what.isEmpty()) {
            if (method.equals("DELETE")) {
                if (p.optLong("creator") != me) return error("PermissionException", "Not your playlist", 200);
                playlists.remove(id);
                library.get("playlists").remove(id);
                return true;
            }
            return playlist(id);
        }
        if (method.equals("GET")) {
            return list(ids(p.optJSONArray("tracks")), this::track, q);
        }
        if (p.optLong("creator") != me) return error("PermissionException", "Not your playlist", 200);
        List<Long> tracks = ids(p.optJSONArray("tracks"));
        long song = Long.parseLong(q.getOrDefault("songs", "0"));
        if (find("tracks", song) == null) return notFound();
        boolean changed = method.equals("POST") ? (!tracks.contains(song) && tracks.add(song)) : tracks.remove(song);
        put(p, "tracks", new JSONArray(tracks));
        return changed;
    }

    private Object trackRoute(long id, Map<String, String> q) {
        JSONObject t = track(id);
        if (t == null) return notFound();
        if (q.containsKey("radio_id")) {
            JSONObject radio = find("radios", Long.parseLong(q.get("radio_id")));
            boolean inRadio = radio != null && ids(radio.optJSONArray("tracks")).contains(id);
            if ("ARTIST_RADIO".equals(q.get("radio_type"))) {
                inRadio = true;
            }
            if ("USER_RADIO".equals(q.get("radio_type"))) {
                inRadio = ids(catalog.optJSONArray("flow")).contains(id);
            }
            if (!inRadio) return error("DataException", "Track id not in radio", 800);
        }
        put(t, "playbackURL", getBaseUrl() + "/stream/track/" + id + ".mp3");
        return t;
    }

    private static JSONObject notFound() {
        return error("DataException", "no data", 800);
    }

    private static Object orNotFound(JSONObject o) {
        return o != null ? o : notFound();
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
