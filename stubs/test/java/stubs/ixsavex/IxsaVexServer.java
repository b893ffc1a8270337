package stubs.ixsavex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.catalog.JsonHttpServer;

/**
 * Stand-in for the sound machine (IxsaVex) service, on 127.0.0.1, answering from
 * stubs/ixsavex/catalog.json. A session opens only for the catalog's account; every other call
 * but the password reset needs it. Stations, genres, mixes and schedules come from the catalog;
 * each "next" call steps through the container's songs and hands out a fresh play instance; a
 * skip counts against the catalog's skip limit. Likes, blocks and deleted stations stay changed
 * for the run. Point the app at it with the setting ixsavex_api_base_url.
 */
public class IxsaVexServer extends JsonHttpServer {

    private final Set<String> sessions = new HashSet<>();
    private final Set<String> liked = new HashSet<>();
    private final Set<String> blocked = new HashSet<>();
    private final Set<String> deletedStations = new HashSet<>();
    private final Map<String, Integer> positions = new HashMap<>();
    private int skips;
    private int passwordResets;

    public IxsaVexServer() throws IOException {
        super("/ixsavex/", "stubs/ixsavex/catalog.json");
    }

    public synchronized int getPasswordResets() {
        return passwordResets;
    }

    public synchronized int getSkips() {
        return skips;
    }

    private JsonObject account() {
        return catalog.getAsJsonObject("account");
    }

    @Override
    protected synchronized Response handle(Request r) {
        if (r.path.equals("session") && r.method.equals("POST")) {
            if (!account().get("username").getAsString().equalsIgnoreCase(String.valueOf(r.params.get("username")))
                    || !account().get("password").getAsString().equals(r.params.get("password"))) {
                return error(401, "Wrong e-mail or password");
            }
            String token = UUID.randomUUID().toString();
            sessions.add(token);
            JsonObject session = new JsonObject();
            session.addProperty("token", token);
            return ok(session);
        }
        if (r.path.equals("password/reset")) {
            if (!account().get("username").getAsString().equalsIgnoreCase(String.valueOf(r.params.get("email")))) {
                return error(400, "No account with that e-mail");
            }
            passwordResets++;
            return ok(new JsonObject());
        }
        if (r.token == null || !sessions.contains(r.token)) {
            return error(401, "Not signed in");
        }
        String[] p = r.path.split("/");
        switch (p[0]) {
            case "session":
                sessions.remove(r.token);
                return ok(new JsonObject());
            case "account": {
                JsonObject details = account().deepCopy();
                details.remove("password");
                details.addProperty("subscriber", false);
                return ok(details);
            }
            case "genres":
                if (p.length == 1) {
                    JsonObject set = new JsonObject();
                    set.add("genres", catalog.getAsJsonArray("genres"));
                    return ok(set);
                }
                return ok(playlists(p[1]));
            case "stations":
                if (r.method.equals("DELETE") && p.length > 1) {
                    deletedStations.add(p[1]);
                    return ok(new JsonObject());
                }
                return ok(playlists(null));
            case "mixes":
            case "schedules": {
                if (p.length > 2 && p[2].equals("next")) {
                    return next(p[0], p[1]);
                }
                JsonObject set = new JsonObject();
                set.add("mixes", strip(catalog.getAsJsonArray(p[0])));
                return ok(set);
            }
            case "playlists":
                return p.length > 2 && p[2].equals("next") ? next("stations", p[1]) : error(404, "No such call");
            case "songs":
                if (p.length > 2 && !p[2].equals("next")) {
                    Set<String> set = p[2].equals("like") ? liked : blocked;
                    boolean on = !set.remove(p[1]) && set.add(p[1]);
                    JsonObject status = new JsonObject();
                    status.addProperty("id", p[1]);
                    status.addProperty("status", on ? 1 : 0);
                    return ok(status);
                }
                return next("songs", p[1]);
            case "messages": {
                if (p.length > 2) {
                    return next("messages", p[1]);
                }
                JsonObject ids = new JsonObject();
                ids.add("messageIds", catalog.getAsJsonArray("messages"));
                return ok(ids);
            }
            case "artwork": {
                JsonObject art = new JsonObject();
                art.addProperty("id", p[1]);
                art.addProperty("artWorkUrl", getBaseUrl() + "art/" + p[1] + ".jpg");
                return ok(art);
            }
            case "queue":
                if (p.length == 1) {
                    JsonObject queue = new JsonObject();
                    queue.addProperty("ready", true);
                    return ok(queue);
                }
                if (p[1].equals("skips")) {
                    JsonObject canSkip = new JsonObject();
                    canSkip.addProperty("canSkip", skips < catalog.get("skipLimit").getAsInt());
                    return ok(canSkip);
                }
                if (p[1].equals("skip")) {
                    if (skips >= catalog.get("skipLimit").getAsInt()) {
                        return error(429, "Skip limit reached");
                    }
                    skips++;
                    JsonObject index = new JsonObject();
                    index.addProperty("index", skips);
                    return ok(index);
                }
                return ok(new JsonObject());
            default:
                return error(404, "No such call " + r.path);
        }
    }

    private JsonObject playlists(String genre) {
        JsonArray out = new JsonArray();
        for (JsonElement s : catalog.getAsJsonArray("stations")) {
            JsonObject station = s.getAsJsonObject();
            if (!deletedStations.contains(station.get("id").getAsString())
                    && (genre == null || station.get("genre").getAsString().equals(genre))) {
                out.add(strip(station));
            }
        }
        JsonObject set = new JsonObject();
        set.add("playlists", out);
        return set;
    }

    private static JsonArray strip(JsonArray items) {
        JsonArray out = new JsonArray();
        for (JsonElement item : items) {
            out.add(strip(item.getAsJsonObject()));
        }
        return out;
    }

    private static JsonObject strip(JsonObject item) {
        JsonObject out = item.deepCopy();
        out.remove("songs");
        out.remove("genre");
        return out;
    }

    /** The next song of a container (or the song itself), as playback metadata. */
    private Response next(String collection, String id) {
        JsonObject song = null;
        boolean message = false;
        if (collection.equals("songs")) {
            song = find("songs", id);
        } else if (collection.equals("messages")) {
            message = true;
        } else {
            JsonObject container = find(collection, id);
            if (container == null) {
                return error(404, "No " + collection + " " + id);
            }
            JsonArray songs = container.getAsJsonArray("songs");
            int position = positions.getOrDefault(id, 0);
            positions.put(id, position + 1);
            song = find("songs", songs.get(position % songs.size()).getAsString());
        }
        JsonObject meta = new JsonObject();
        String songId = song != null ? song.get("id").getAsString() : id;
        meta.addProperty("id", songId);
        // Song name and artist go in the SongInfo fields the app shows.
        meta.addProperty("songNameString", song != null ? song.get("title").getAsString() : "Message");
        meta.addProperty("artistNameString", song != null ? song.get("artist").getAsString() : "");
        meta.addProperty("songURIString", getBaseUrl() + "stream/" + songId + ".mp3");
        meta.addProperty("duration", song != null ? song.get("duration").getAsInt() : 10);
        meta.addProperty("playInstanceAccessKey", UUID.randomUUID().toString());
        meta.addProperty("mp3", true);
        meta.addProperty("oga", true);
        meta.addProperty("like", liked.contains(songId));
        meta.addProperty("isMessage", message);
        meta.addProperty("playbackUrlMp3", getBaseUrl() + "stream/" + songId + ".mp3");
        meta.addProperty("playbackUrlOgg", getBaseUrl() + "stream/" + songId + ".ogg");
        return ok(meta);
    }

    private JsonObject find(String collection, String id) {
        for (JsonElement e : catalog.getAsJsonArray(collection)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
