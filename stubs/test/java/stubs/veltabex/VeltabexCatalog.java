package stubs.veltabex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Veltabex cloud behind the native playfiqobuz library: a small catalog read from
 * stubs/veltabex/catalog.json, and the state of one account for the run (sign-in, favourites,
 * playlists, playlist subscriptions, stream reports). The account is free and has no purchases;
 * only a test may give it the catalog's subscription or a purchase.
 */
public final class VeltabexCatalog {

    private static VeltabexCatalog instance;

    final Gson gson = new Gson();
    final JsonObject account;
    final Map<String, JsonObject> artists = new LinkedHashMap<>();
    final Map<String, JsonObject> albums = new LinkedHashMap<>();
    final Map<String, JsonObject> tracks = new LinkedHashMap<>();
    final Map<String, JsonObject> playlists = new LinkedHashMap<>();

    boolean signedIn;
    boolean subscribed;
    final Set<String> purchasedAlbums = new LinkedHashSet<>();
    final Set<String> favoriteTracks = new LinkedHashSet<>();
    final Set<String> favoriteAlbums = new LinkedHashSet<>();
    final Set<String> favoriteArtists = new LinkedHashSet<>();
    final Set<String> subscribedPlaylists = new LinkedHashSet<>();
    final List<String> reports = new ArrayList<>();
    private int nextPlaylistId = 6001;
    private int nextPlaylistTrackId = 1;

    private VeltabexCatalog() {
        try (Reader reader = new InputStreamReader(
                VeltabexCatalog.class.getResourceAsStream("/stubs/veltabex/catalog.json"), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            account = root.getAsJsonObject("account");
            for (JsonElement e : root.getAsJsonArray("artists")) artists.put(id(e), e.getAsJsonObject());
            for (JsonElement e : root.getAsJsonArray("albums")) albums.put(id(e), e.getAsJsonObject());
            for (JsonElement e : root.getAsJsonArray("tracks")) tracks.put(id(e), e.getAsJsonObject());
            for (JsonElement e : root.getAsJsonArray("playlists")) playlists.put(id(e), e.getAsJsonObject().deepCopy());
            normalizePlaylists();
        } catch (Exception e) {
            throw new IllegalStateException("stubs/veltabex/catalog.json", e);
        }
    }

    private static String id(JsonElement e) {
        return e.getAsJsonObject().get("id").getAsString();
    }

    public static synchronized VeltabexCatalog get() {
        if (instance == null) {
            instance = new VeltabexCatalog();
        }
        return instance;
    }

    /** Forgets everything the run changed. */
    public static synchronized void reset() {
        instance = null;
    }

    /** Only a test may call this: the account gets the catalog's subscription. */
    public void grantSubscription() {
        subscribed = true;
    }

    /** Only a test may call this: the account buys an album. */
    public void grantPurchase(String albumId) {
        purchasedAlbums.add(albumId);
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public Set<String> favoriteTrackIds() {
        return favoriteTracks;
    }

    public List<String> reports() {
        return reports;
    }

    public String userId() {
        return account.getAsJsonObject("login").getAsJsonObject("user").get("id").getAsString();
    }

    // ---- JSON of the models, as the native SDK would fill them ----

    JsonObject artistJson(String id) {
        return artists.get(id) == null ? null : artists.get(id).deepCopy();
    }

    JsonObject albumJson(String id) {
        JsonObject a = albums.get(id);
        if (a == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("veltabexId", a.get("veltabexId").getAsString());
        o.addProperty("title", a.get("title").getAsString());
        o.addProperty("label", a.get("label").getAsString());
        o.addProperty("hires", a.has("hires") && a.get("hires").getAsBoolean());
        o.add("artist", artistJson(a.get("artist").getAsString()));
        JsonObject image = new JsonObject();
        for (String size : new String[]{"small", "medium", "large"}) {
            image.addProperty(size, "http://127.0.0.1/veltabex/art/" + id + "-" + size + ".jpg");
        }
        o.add("image", image);
        o.addProperty("tracksCount", tracksOfAlbum(id).size());
        return o;
    }

    JsonObject trackJson(String id) {
        JsonObject t = tracks.get(id);
        if (t == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", t.get("title").getAsString());
        o.addProperty("duration", t.get("duration").getAsInt());
        o.addProperty("position", t.get("position").getAsInt());
        JsonObject album = albumJson(t.get("album").getAsString());
        o.add("album", album);
        o.add("performer", album.get("artist"));
        o.addProperty("hires", album.get("hires").getAsBoolean());
        o.addProperty("purchasedAt", purchasedAlbums.contains(t.get("album").getAsString()) ? 1700000000L : 0L);
        return o;
    }

    JsonObject playlistJson(String id, boolean withTracks, int offset, int limit) {
        JsonObject p = playlists.get(id);
        if (p == null) return null;
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "name", "description", "isPublic", "isCollaborative", "owner"}) {
            if (p.has(key)) o.add(key, p.get(key).deepCopy());
        }
        JsonArray ids = p.getAsJsonArray("tracks");
        o.addProperty("tracksCount", ids.size());
        JsonArray images = new JsonArray();
        if (ids.size() > 0) {
            images.add("http://127.0.0.1/veltabex/art/" + tracks.get(ids.get(0).getAsJsonObject().get("track").getAsString())
                    .get("album").getAsString() + "-medium.jpg");
        }
        o.add("images", images);
        if (withTracks) {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : ids) {
                JsonObject track = trackJson(e.getAsJsonObject().get("track").getAsString());
                track.addProperty("playlistTrackId", e.getAsJsonObject().get("playlistTrackId").getAsString());
                items.add(track);
            }
            o.add("tracks", page(items, offset, limit));
        }
        return o;
    }

    /** The playlist track entries carry their own ids, as the service gives them. */
    void normalizePlaylists() {
        for (JsonObject p : playlists.values()) {
            JsonArray ids = p.getAsJsonArray("tracks");
            JsonArray entries = new JsonArray();
            for (JsonElement e : ids) {
                entries.add(e.isJsonObject() ? e : playlistEntry(e.getAsString()));
            }
            p.add("tracks", entries);
        }
    }

    JsonObject playlistEntry(String trackId) {
        JsonObject entry = new JsonObject();
        entry.addProperty("track", trackId);
        entry.addProperty("playlistTrackId", "pt" + (nextPlaylistTrackId++));
        return entry;
    }

    String newPlaylistId() {
        return String.valueOf(nextPlaylistId++);
    }

    List<String> tracksOfAlbum(String albumId) {
        List<String> ids = new ArrayList<>();
        for (JsonObject t : tracks.values()) {
            if (t.get("album").getAsString().equals(albumId)) ids.add(t.get("id").getAsString());
        }
        return ids;
    }

    static boolean matches(String query, String... fields) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (String f : fields) {
            if (f != null && f.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    /** One page of items, honouring offset and limit, with the total. */
    static JsonObject page(List<JsonObject> all, int offset, int limit) {
        JsonObject o = new JsonObject();
        JsonArray items = new JsonArray();
        int from = Math.max(0, offset);
        int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        for (int i = from; i < to; i++) items.add(all.get(i));
        o.add("items", items);
        o.addProperty("offset", from);
        o.addProperty("limit", limit);
        o.addProperty("total", all.size());
        return o;
    }

    <T> T as(JsonElement json, Class<T> type) {
        return json == null ? null : gson.fromJson(json, type);
    }
}
