package stubs.amazon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.catalog.JsonHttpServer;

/**
 * Stand-in for the Amazon Music web API (its native client and cloud cannot be had), on
 * 127.0.0.1, answering from stubs/amazon/catalog.json. Every call needs the catalog account's
 * access token, which the Login with Amazon stand-in grants. Browse paths are the catalog's node
 * and chunk paths; a playable's chunk pointer and self are relative to the page listing it, as the
 * app reads them; a node longer than pageSize is cut into pages joined by nextPage; a node's
 * summary carries that node's first page, which an INLINE node (its catalog displayTag) shows; search
 * ("search/?keywords=") lists the items whose label or track title matches. A station (a catalog
 * entry marked radio) is a playable with only its chunk pointer, which the app plays as radio. Ratings
 * (by track id, the path's last part before /rating) and playback
 * reports are recorded for the run. Point the app at it with the app's own endpoint setting
 * (USER_ENTERED_ENDPOINT).
 */
public class AmazonMusicServer extends JsonHttpServer {

    private final Map<String, String> ratings = new LinkedHashMap<>();
    private final List<String> reports = new ArrayList<>();

    public AmazonMusicServer() throws IOException {
        super("/amazon/", "stubs/amazon/catalog.json");
    }

    public synchronized Map<String, String> getRatings() {
        return new LinkedHashMap<>(ratings);
    }

    public synchronized List<String> getReports() {
        return Collections.unmodifiableList(new ArrayList<>(reports));
    }

    @Override
    protected synchronized Response handle(Request r) {
        String token = catalog.getAsJsonObject("account").get("accessToken").getAsString();
        if (!token.equals(r.token)) {
            return error(401, "Not signed in");
        }
        if (r.path.equals("configurations")) {
            JsonObject configurations = new JsonObject();
            for (String type : new String[]{"PRODUCTION", "SANDBOX_PRODUCTION", "SANDBOX_EDGE_CASE"}) {
                configurations.addProperty(type, getBaseUrl());
            }
            return ok(configurations);
        }
        if (r.method.equals("POST")) {
            if (r.params.containsKey("rating")) {
                String track = r.path.substring(0, r.path.lastIndexOf("/rating"));
                track = track.substring(track.lastIndexOf('/') + 1);
                ratings.put(track, r.params.get("rating"));
                JsonObject answer = new JsonObject();
                answer.addProperty("shouldSkip", "thumbs_down".equals(r.params.get("rating")));
                return ok(answer);
            }
            reports.add(r.method + " " + r.path + " " + r.params);
            JsonObject answer = new JsonObject();
            answer.addProperty("response", true);
            return ok(answer);
        }
        if (r.path.equals("search/")) {
            return ok(search(String.valueOf(r.params.get("keywords")).toLowerCase()));
        }
        JsonObject chunk = catalog.getAsJsonObject("chunks").getAsJsonObject(r.path);
        if (chunk != null) {
            return ok(chunk(r.path, chunk));
        }
        JsonObject node = catalog.getAsJsonObject("nodes").getAsJsonObject(r.path);
        if (node == null) {
            return error(404, "No node " + r.path);
        }
        JsonObject set = node(r.path, node.get("title").getAsString(), node.getAsJsonArray("items"), intParam(r, "page", 1), r.path);
        JsonObject description = set.getAsJsonObject("nodeDescription");
        if (!r.path.isEmpty() && description.has("nextPage")) {
            // a node's own next page is a path relative to the node's: up one, then its name and page
            description.addProperty("nextPage", "../" + r.path.substring(r.path.lastIndexOf('/') + 1) + "?page=" + (intParam(r, "page", 1) + 1));
        }
        return ok(set);
    }

    private JsonObject search(String keywords) {
        JsonArray found = new JsonArray();
        for (Map.Entry<String, JsonElement> node : catalog.getAsJsonObject("nodes").entrySet()) {
            for (JsonElement item : node.getValue().getAsJsonObject().getAsJsonArray("items")) {
                JsonObject entry = item.getAsJsonObject();
                if (entry.has("chunk") && (entry.get("itemLabel").getAsString().toLowerCase().contains(keywords)
                        || hasTrackTitled(entry.get("chunk").getAsString(), keywords)) && !found.contains(entry)) {
                    found.add(entry);
                }
            }
        }
        return node("search/", "Search", found, 1, "search/");
    }

    /** True when a track of the chunk has a title that contains the keywords. */
    private boolean hasTrackTitled(String chunk, String keywords) {
        for (JsonElement id : catalog.getAsJsonObject("chunks").getAsJsonObject(chunk).getAsJsonArray("tracks")) {
            if (catalog.getAsJsonObject("tracks").getAsJsonObject(id.getAsString()).get("title").getAsString().toLowerCase().contains(keywords)) {
                return true;
            }
        }
        return false;
    }

    /** A page of the node at path; listedOn is the path of the page the request asked for. */
    private JsonObject node(String path, String title, JsonArray items, int page, String listedOn) {
        int pageSize = catalog.get("pageSize").getAsInt();
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * pageSize; i < items.size() && list.size() < pageSize; i++) {
            list.add(item(items.get(i).getAsJsonObject(), listedOn));
        }
        JsonObject description = new JsonObject();
        JsonObject catalogNode = catalog.getAsJsonObject("nodes").getAsJsonObject(path);
        if (catalogNode != null && catalogNode.has("displayTag")) {
            // an INLINE node shows each of its nodes as a header over that node's first page
            JsonArray tags = new JsonArray();
            tags.add(catalogNode.get("displayTag").getAsString());
            description.add("displayTagArray", tags);
        }
        JsonObject itemsObject = new JsonObject();
        itemsObject.add("itemsList", list);
        description.add("items", itemsObject);
        if (page * pageSize < items.size()) {
            description.addProperty("nextPage", path + (path.contains("?") ? "&" : "?") + "page=" + (page + 1));
        }
        JsonObject self = new JsonObject();
        self.addProperty("title", title);
        self.addProperty("browsePath", path);
        description.add("selfSummary", self);
        JsonObject set = new JsonObject();
        set.add("nodeDescription", description);
        return set;
    }

    private JsonObject item(JsonObject entry, String listedOn) {
        JsonObject item = new JsonObject();
        item.addProperty("itemLabel", entry.get("itemLabel").getAsString());
        if (entry.has("subTitle")) {
            item.addProperty("subTitle", entry.get("subTitle").getAsString());
        }
        if (entry.has("node")) {
            JsonObject summary = new JsonObject();
            summary.addProperty("title", entry.get("itemLabel").getAsString());
            summary.addProperty("browsePath", entry.get("node").getAsString());
            // the node's path relative to the page listing it, and after # the list's name
            summary.addProperty("description", relative(listedOn, entry.get("node").getAsString()) + "#" + entry.get("itemLabel").getAsString());
            JsonObject child = catalog.getAsJsonObject("nodes").getAsJsonObject(entry.get("node").getAsString());
            summary.add("navigationNodeDescription", node(entry.get("node").getAsString(), child.get("title").getAsString(),
                    child.getAsJsonArray("items"), 1, listedOn).getAsJsonObject("nodeDescription"));
            item.add("navigationNodeSummary", summary);
        } else {
            String chunkPath = entry.get("chunk").getAsString();
            JsonObject playable = new JsonObject();
            playable.addProperty("browsePath", chunkPath);
            playable.addProperty("self", relative(listedOn, chunkPath));
            JsonObject pointer = new JsonObject();
            pointer.addProperty("chunk", relative(listedOn, chunkPath));
            pointer.addProperty("indexWithinChunk", 0);
            playable.add("naturalTrackPointer", pointer);
            if (!entry.has("radio")) {
                String firstTrack = catalog.getAsJsonObject("chunks").getAsJsonObject(chunkPath).getAsJsonArray("tracks").get(0).getAsString();
                playable.add("trackDefinition", track(firstTrack));
            }
            item.add("playable", playable);
        }
        item.addProperty("imageUrl", getBaseUrl() + "art/" + entry.get("itemLabel").getAsString().hashCode() + ".jpg");
        JsonObject image = new JsonObject();
        image.addProperty("uri", item.get("imageUrl").getAsString());
        item.add("imageInfo", image);
        return item;
    }

    /** The path from the root as relative to the page listedOn: up one for each of its parts, query aside. */
    private static String relative(String listedOn, String path) {
        for (String part : listedOn.split("\\?")[0].split("/")) {
            if (!part.isEmpty()) {
                path = "../" + path;
            }
        }
        return path;
    }

    private JsonObject chunk(String path, JsonObject chunk) {
        JsonArray instances = new JsonArray();
        for (JsonElement id : chunk.getAsJsonArray("tracks")) {
            JsonObject instance = new JsonObject();
            instance.add("trackDefinition", track(id.getAsString()));
            instance.addProperty("playbackEventCollector", "/events/" + id.getAsString());
            instances.add(instance);
        }
        JsonObject list = new JsonObject();
        list.add("instanceList", instances);
        JsonObject description = new JsonObject();
        description.addProperty("title", chunk.get("title").getAsString());
        description.add("trackInstances", list);
        JsonObject set = new JsonObject();
        set.add("trackChunkDesc", description);
        JsonObject node = new JsonObject();
        JsonObject self = new JsonObject();
        self.addProperty("title", chunk.get("title").getAsString());
        self.addProperty("browsePath", path);
        node.add("selfSummary", self);
        set.add("nodeDescription", node);
        return set;
    }

    private JsonObject track(String id) {
        JsonObject source = catalog.getAsJsonObject("tracks").getAsJsonObject(id);
        JsonObject track = new JsonObject();
        track.addProperty("title", source.get("title").getAsString());
        track.addProperty("label", source.get("title").getAsString());
        track.addProperty("path", "tracks/" + id);
        track.addProperty("trackTag", id);
        // the app joins the rating link to the path of the list the track was browsed in
        track.addProperty("ratingUri", "/" + id + "/rating");
        track.addProperty("thumbRating", ratings.containsKey(id) ? ratings.get(id) : "neutral");
        track.addProperty("audioUri", getBaseUrl() + "stream/" + id + ".flac");
        track.addProperty("audioContentType", "audio/flac");
        track.addProperty("duration", source.get("duration").getAsLong());
        track.addProperty("bitDepth", source.get("bitDepth").getAsInt());
        track.addProperty("sampleRate", source.get("sampleRate").getAsInt());
        track.addProperty("imageUrl", getBaseUrl() + "art/" + id + ".jpg");
        JsonObject album = new JsonObject();
        album.addProperty("albumName", source.get("album").getAsString());
        track.add("album", album);
        JsonObject artist = new JsonObject();
        artist.addProperty("artistName", source.get("artist").getAsString());
        track.add("artist", artist);
        return track;
    }
}
