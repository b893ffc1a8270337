package stubs.brivalor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import stubs.catalog.JsonHttpServer;

/**
 * Stand-in for the BrivaLor web API and its sign-in page (the BrivaLor SDK and cloud cannot be
 * had), on 127.0.0.1, answering from stubs/brivalor/catalog.json. The sign-in page
 * (oauth/authorize) grants a code only to the catalog's account and redirects to the app's
 * redirect URI; oauth/token trades a code or refresh token for tokens. Every other call needs the
 * access token. Lists honour offset and limit; search matches names and titles. The account is
 * unpaid (its catalog status) unless a test calls setAccountStatus. Point the app at it with the
 * settings brivalor_api_base_url and brivalor_authorize_url.
 */
public class BrivalorServer extends JsonHttpServer {

    private final Map<String, Boolean> codes = new HashMap<>();
    private final Map<String, Boolean> refreshTokens = new HashMap<>();
    private final Map<String, Boolean> accessTokens = new HashMap<>();
    private String accountStatus;

    public BrivalorServer() throws IOException {
        super("/brivalor/", "stubs/brivalor/catalog.json");
        accountStatus = account().get("status").getAsString();
    }

    /** A test's own call may make the account paid (BRIVALOR_PREMIUM). */
    public synchronized void setAccountStatus(String status) {
        accountStatus = status;
    }

    public String getAuthorizeUrl() {
        return getBaseUrl() + "oauth/authorize";
    }

    private JsonObject account() {
        return catalog.getAsJsonObject("account");
    }

    @Override
    protected synchronized Response handle(Request r) {
        if (r.path.equals("oauth/authorize")) {
            boolean match = account().get("username").getAsString().equalsIgnoreCase(String.valueOf(r.params.get("username")))
                    && account().get("password").getAsString().equals(r.params.get("password"));
            if (!match) {
                return error(401, "Wrong username or password");
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, true);
            String redirect = r.params.getOrDefault("redirect_uri", "");
            return new Response(302, null, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        }
        if (r.path.equals("oauth/token")) {
            String grant = r.params.get("grant_type");
            boolean granted = "authorization_code".equals(grant) ? codes.remove(String.valueOf(r.params.get("code"))) != null
                    : "refresh_token".equals(grant) && refreshTokens.containsKey(String.valueOf(r.params.get("refresh_token")));
            if (!granted) {
                return error(400, "invalid_grant");
            }
            String access = UUID.randomUUID().toString();
            String refresh = "refresh_token".equals(grant) ? r.params.get("refresh_token") : UUID.randomUUID().toString();
            accessTokens.put(access, true);
            refreshTokens.put(refresh, true);
            JsonObject login = new JsonObject();
            login.addProperty("accessToken", access);
            login.addProperty("refreshToken", refresh);
            login.addProperty("expiresIn", 3600);
            login.addProperty("accountStatusEnum", accountStatus);
            return ok(login);
        }
        if (r.token == null || !accessTokens.containsKey(r.token)) {
            return error(401, "Not signed in");
        }
        String[] p = r.path.split("/");
        int offset = intParam(r, "offset", 0);
        int limit = intParam(r, "limit", 50);
        switch (p[0]) {
            case "me":
                if (p.length == 1) {
                    JsonObject user = new JsonObject();
                    user.addProperty("id", account().get("userId").getAsString());
                    user.addProperty("name", account().get("name").getAsString());
                    user.addProperty("territory", account().get("territory").getAsString());
                    return ok(user);
                }
                return ok(page("playlists", playlists(catalog.getAsJsonArray("userPlaylists")), offset, limit));
            case "tracks":
                if (p.length == 1) {
                    JsonArray ids = new JsonArray();
                    for (String id : String.valueOf(r.params.get("ids")).split(",")) {
                        ids.add(id);
                    }
                    return ok(page("tracks", tracks(ids), offset, limit));
                }
                JsonObject track = track(p[1]);
                if (track == null) {
                    return error(404, "No track " + p[1]);
                }
                if (p.length > 2 && p[2].equals("playback")) {
                    JsonObject playback = new JsonObject();
                    playback.addProperty("url", getBaseUrl() + "stream/" + p[1] + ".m4a");
                    playback.addProperty("format", "aac");
                    return ok(playback);
                }
                return ok(track);
            case "albums":
                if (p[1].equals("new")) {
                    return ok(page("albums", albums(catalog.getAsJsonArray("newAlbums")), offset, limit));
                }
                JsonObject album = byId("albums", p[1]);
                return album == null ? error(404, "No album " + p[1]) : ok(page("tracks", tracks(album.getAsJsonArray("tracks")), offset, limit));
            case "artists": {
                JsonArray ids = new JsonArray();
                for (JsonElement a : catalog.getAsJsonArray("albums")) {
                    if (a.getAsJsonObject().get("artist").getAsString().equals(p[1])) {
                        ids.add(a.getAsJsonObject().get("id"));
                    }
                }
                return ok(page("albums", albums(ids), offset, limit));
            }
            case "playlists":
                if (p[1].equals("top")) {
                    return ok(page("playlists", playlists(catalog.getAsJsonArray("topPlaylists")), offset, limit));
                }
                JsonObject playlist = byId("playlists", p[1]);
                if (playlist == null) {
                    return error(404, "No playlist " + p[1]);
                }
                if (p.length > 2 && p[2].equals("tracks")) {
                    return ok(page("tracks", tracks(playlist.getAsJsonArray("tracks")), offset, limit));
                }
                if (p.length > 2 && p[2].equals("full")) {
                    JsonObject full = new JsonObject();
                    full.addProperty("id", playlist.get("id").getAsString());
                    full.addProperty("title", playlist.get("title").getAsString());
                    full.add("trackDataSet", page("tracks", tracks(playlist.getAsJsonArray("tracks")), 0, 1000));
                    return ok(full);
                }
                return ok(playlistOut(playlist));
            case "charts":
                if (p[1].equals("tracks")) {
                    return ok(page("tracks", tracks(catalog.getAsJsonObject("charts").getAsJsonArray("tracks")), offset, limit));
                }
                return ok(page("playlists", playlists(catalog.getAsJsonObject("charts").getAsJsonArray("playlists")), 0, 1000));
            case "categories": {
                JsonArray categories = catalog.getAsJsonObject("categories").getAsJsonArray(p[1]);
                if (categories != null) {
                    JsonArray out = new JsonArray();
                    for (JsonElement c : categories) {
                        JsonObject category = new JsonObject();
                        category.add("id", c.getAsJsonObject().get("id"));
                        category.add("title", c.getAsJsonObject().get("title"));
                        out.add(category);
                    }
                    return ok(page("categories", out, offset, limit));
                }
                JsonObject category = null;
                for (Map.Entry<String, JsonElement> group : catalog.getAsJsonObject("categories").entrySet()) {
                    for (JsonElement c : group.getValue().getAsJsonArray()) {
                        if (c.getAsJsonObject().get("id").getAsString().equals(p[1])) {
                            category = c.getAsJsonObject();
                        }
                    }
                }
                if (category == null) {
                    return error(404, "No category " + p[1]);
                }
                return p.length > 2 && p[2].equals("albums") ? ok(page("albums", albums(category.getAsJsonArray("albums")), offset, limit))
                        : ok(page("playlists", playlists(category.getAsJsonArray("playlists")), offset, limit));
            }
            case "stations":
                if (p.length > 2) {
                    JsonObject station = byId("stations", p[1]);
                    if (station == null) {
                        return error(404, "No station " + p[1]);
                    }
                    JsonObject set = new JsonObject();
                    set.addProperty("stationId", p[1]);
                    set.add("trackDataSet", page("tracks", tracks(station.getAsJsonArray("tracks")), 0, 1000));
                    return ok(set);
                }
                JsonArray stations = new JsonArray();
                for (JsonElement s : catalog.getAsJsonArray("stations")) {
                    JsonObject station = s.getAsJsonObject().deepCopy();
                    station.remove("tracks");
                    stations.add(station);
                }
                return ok(page("stations", stations, offset, limit));
            case "search":
                return ok(search(String.valueOf(r.params.get("q")).toLowerCase(), String.valueOf(r.params.get("type")), offset, limit));
            default:
                return error(404, "No such call " + r.path);
        }
    }

    private JsonObject search(String q, String types, int offset, int limit) {
        JsonObject result = new JsonObject();
        boolean all = types.isEmpty() || types.contains("all");
        if (all || types.contains("track")) {
            result.add("trackDataSet", page("tracks", matching(tracks(ids("tracks")), "name", q), offset, limit));
        }
        if (all || types.contains("album")) {
            result.add("albumDataSet", page("albums", matching(albums(ids("albums")), "name", q), offset, limit));
        }
        if (all || types.contains("artist")) {
            result.add("artistDataSet", page("artists", matching(catalog.getAsJsonArray("artists").deepCopy(), "name", q), offset, limit));
        }
        if (all || types.contains("playlist")) {
            result.add("playlistDataSet", page("playlists", matching(playlists(ids("playlists")), "title", q), offset, limit));
        }
        return result;
    }

    private static JsonArray matching(JsonArray items, String field, String q) {
        JsonArray out = new JsonArray();
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get(field).getAsString().toLowerCase().contains(q)) {
                out.add(item);
            }
        }
        return out;
    }

    private JsonArray ids(String collection) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray(collection)) {
            ids.add(e.getAsJsonObject().get("id"));
        }
        return ids;
    }

    private JsonObject byId(String collection, String id) {
        for (JsonElement e : catalog.getAsJsonArray(collection)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject track(String id) {
        JsonObject t = byId("tracks", id);
        if (t == null) {
            return null;
        }
        JsonObject out = t.deepCopy();
        JsonObject album = byId("albums", t.get("album").getAsString()).deepCopy();
        album.add("artist", byId("artists", album.get("artist").getAsString()));
        album.remove("tracks");
        out.add("album", album);
        out.addProperty("url", getBaseUrl() + "stream/" + id + ".m4a");
        if (!out.has("availableTerritories")) {
            // The service lists where a track may be played; the catalog's tracks play everywhere
            // the service is offered.
            JsonArray territories = new JsonArray();
            for (String territory : new String[] {"TW", "HK", "SG", "MY", "JP"}) {
                territories.add(territory);
            }
            out.add("availableTerritories", territories);
        }
        return out;
    }

    private JsonArray tracks(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject t = track(id.getAsString());
            if (t != null) {
                out.add(t);
            }
        }
        return out;
    }

    private JsonArray albums(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject a = byId("albums", id.getAsString());
            if (a != null) {
                JsonObject album = a.deepCopy();
                album.add("artist", byId("artists", a.get("artist").getAsString()));
                album.remove("tracks");
                out.add(album);
            }
        }
        return out;
    }

    private static JsonObject playlistOut(JsonObject playlist) {
        JsonObject out = playlist.deepCopy();
        out.remove("tracks");
        return out;
    }

    private JsonArray playlists(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject p = byId("playlists", id.getAsString());
            if (p != null) {
                out.add(playlistOut(p));
            }
        }
        return out;
    }

    /** One page of items as a data set: the items under key, paging and summary. */
    private static JsonObject page(String key, JsonArray items, int offset, int limit) {
        JsonArray slice = new JsonArray();
        for (int i = Math.max(0, offset); i < items.size() && slice.size() < Math.max(0, limit); i++) {
            slice.add(items.get(i));
        }
        JsonObject set = new JsonObject();
        set.add(key, slice);
        JsonObject paging = new JsonObject();
        paging.addProperty("offset", offset);
        paging.addProperty("limit", limit);
        paging.addProperty("next", offset + slice.size() < items.size() ? String.valueOf(offset + slice.size()) : "");
        set.add("paging", paging);
        JsonObject summary = new JsonObject();
        summary.addProperty("total", items.size());
        set.add("summary", summary);
        return set;
    }
}
