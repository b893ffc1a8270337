package stubs.evbedex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexSession;
import com.solrovia.garrabex.sdk.evbedex.GarraBexEvbeDexSDKJNI;
import com.solrovia.garrabex.sdk.evbedex.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.Episode;
import com.solrovia.garrabex.sdk.evbedex.models.EpisodeDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.Error;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.Event;
import com.solrovia.garrabex.sdk.evbedex.models.GenreDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.MarketDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.PodcastDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.Station;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the natives of GarraBexEvbeDexSDKJNI (the maker's playfiradiodotcom library and the
 * radio directory behind it). Answers from stubs/evbedex/catalog.json: markets, genres, stations,
 * podcast categories, podcasts and episodes, filtered by the ids the caller gives and paged by
 * page (counted from 1) and size. The listener's location is the catalog's "location".
 */
@Implements(GarraBexEvbeDexSDKJNI.class)
public class ShadowGarraBexEvbeDexSDKJNI {

    private static final Gson GSON = new Gson();
    private static JsonObject catalog;

    private static synchronized JsonObject catalog() {
        if (catalog == null) {
            try (Reader reader = new InputStreamReader(
                    ShadowGarraBexEvbeDexSDKJNI.class.getResourceAsStream("/stubs/evbedex/catalog.json"), StandardCharsets.UTF_8)) {
                catalog = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("stubs/evbedex/catalog.json", e);
            }
        }
        return catalog;
    }

    private static boolean in(int[] ids, int id) {
        if (ids == null || ids.length == 0) return true;
        for (int i : ids) if (i == id) return true;
        return false;
    }

    /** offset is the page number the app asks for, counted from 1 (0 also means the first page). */
    private static JsonArray page(List<JsonObject> all, int offset, int size) {
        JsonArray items = new JsonArray();
        int from = offset > 1 && size > 0 ? (offset - 1) * size : 0;
        int to = size <= 0 ? all.size() : Math.min(all.size(), from + size);
        for (int i = from; i < to; i++) items.add(all.get(i));
        return items;
    }

    private static JsonObject set(String field, List<JsonObject> all, int offset, int size) {
        JsonObject o = new JsonObject();
        o.add(field, page(all, offset, size));
        return o;
    }

    private static List<JsonObject> list(String name) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : catalog().getAsJsonArray(name)) all.add(e.getAsJsonObject());
        return all;
    }

    private static JsonObject station(JsonObject s) {
        JsonObject o = new JsonObject();
        int id = s.get("id").getAsInt();
        o.addProperty("id", id);
        o.addProperty("name", s.get("name").getAsString());
        o.addProperty("squareLogoSmall", "http://127.0.0.1/evbedex/logo/" + id + "-small.png");
        o.addProperty("squareLogoLarge", "http://127.0.0.1/evbedex/logo/" + id + "-large.png");
        JsonArray streams = new JsonArray();
        JsonObject stream = new JsonObject();
        stream.addProperty("url", "http://127.0.0.1/evbedex/stream/station/" + id);
        stream.addProperty("type", "mp3");
        streams.add(stream);
        o.add("stationStreams", streams);
        return o;
    }

    private static JsonObject episode(JsonObject e) {
        JsonObject o = e.deepCopy();
        int podcast = e.get("podcast").getAsInt();
        for (JsonObject p : list("podcasts")) {
            if (p.get("id").getAsInt() == podcast) o.addProperty("podcastTitle", p.get("title").getAsString());
        }
        o.addProperty("audioURL", "http://127.0.0.1/evbedex/stream/episode/" + e.get("id").getAsInt());
        o.addProperty("imageURL", "http://127.0.0.1/evbedex/art/podcast-" + podcast + ".png");
        return o;
    }

    private static void notFound(EvbeDexException error, String what) {
        error.setErrorEnum(EvbeDexSession.GARRABEX_RADIO_DOT_COM_NOT_FOUND);
        error.addError(new Error(404, what + " not found", what + " is not in the directory"));
    }

    @Implementation
    protected static Station getStationByIDNative(int stationID, String stringFilter, EvbeDexException error) {
        for (JsonObject s : list("stations")) {
            if (s.get("id").getAsInt() == stationID) return GSON.fromJson(station(s), Station.class);
        }
        notFound(error, "Station " + stationID);
        return null;
    }

    @Implementation
    protected static StationDataSet getStationsNative(String[] sortFields, int offset, int size, int[] excluded, String[] countryCodes,
                                                      int maxBitRate, int[] marketIDs, int[] marketGroupIDs, String[] stationFormat,
                                                      int[] stationIDs, int[] genreIds, int[] subGenreIds, String[] callSign,
                                                      String[] outletIDs, String stringFilter, String filter, EvbeDexException error) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : list("stations")) {
            int id = s.get("id").getAsInt();
            if (in(marketIDs, s.get("market").getAsInt()) && in(stationIDs, id) && in(genreIds, s.get("genre").getAsInt())
                    && !(excluded != null && excluded.length > 0 && in(excluded, id))) {
                found.add(station(s));
            }
        }
        return GSON.fromJson(set("stations", found, offset, size), StationDataSet.class);
    }

    @Implementation
    protected static MarketDataSet getMarketsNative(String[] countryCodes, String stringFilter, int offset, int size, int[] excluded,
                                                    String[] excludedGroupKeys, String[] groupKeys, String[] marketKeys,
                                                    String[] modifiedDate, EvbeDexException error) {
        return GSON.fromJson(set("markets", list("markets"), offset, size), MarketDataSet.class);
    }

    @Implementation
    protected static MarketDataSet getMarketsByGeoLocationNative(EvbeDexException error) {
        JsonArray here = catalog().getAsJsonObject("location").getAsJsonArray("markets");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : list("markets")) {
            for (JsonElement id : here) if (id.getAsInt() == m.get("id").getAsInt()) found.add(m);
        }
        return GSON.fromJson(set("markets", found, 0, 0), MarketDataSet.class);
    }

    @Implementation
    protected static GenreDataSet getGenresNative(String[] countryCodes, String stringFilter, String[] atcPrimaryTaxCode,
                                                  int[] primaryTaxID, int offset, int size, EvbeDexException error) {
        List<JsonObject> genres = list("genres");
        genres.sort(Comparator.comparing(g -> g.get("name").getAsString()));
        return GSON.fromJson(set("genres", genres, offset, size), GenreDataSet.class);
    }

    @Implementation
    protected static PodcastDataSet getPodcastsNative(String[] countryCode, String stringFilter, int[] category, int[] excluded,
                                                      int[] categoryIDs, int[] stationIDs, int[] itunesID, int offset, int size,
                                                      String sortField, EvbeDexException error) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : list("podcasts")) {
            if (in(categoryIDs, p.get("category").getAsInt()) && in(category, p.get("category").getAsInt())
                    && in(stationIDs, p.get("station").getAsInt())) {
                JsonObject o = p.deepCopy();
                o.addProperty("image", "http://127.0.0.1/evbedex/art/podcast-" + p.get("id").getAsInt() + ".png");
                found.add(o);
            }
        }
        return GSON.fromJson(set("podcasts", found, offset, size), PodcastDataSet.class);
    }

    @Implementation
    protected static CategoryDataSet getPodcastCategoriesNative(String[] sortField, String stringFilter, int[] categoryIDs,
                                                                String[] atcPrimaryTaxCode, int offset, int size, EvbeDexException error) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : list("categories")) if (in(categoryIDs, c.get("id").getAsInt())) found.add(c);
        found.sort(Comparator.comparing(c -> c.get("name").getAsString()));
        return GSON.fromJson(set("category", found, offset, size), CategoryDataSet.class);
    }

    @Implementation
    protected static EpisodeDataSet getEpisodesNative(String[] sortFields, String stringFilter, String[] excluded, int[] podcastIDs,
                                                      String[] countryCodes, String[] categoryKeys, int[] episodeIDs, int offset, int size,
                                                      String filter, EvbeDexException error) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject e : list("episodes")) {
            if (in(podcastIDs, e.get("podcast").getAsInt()) && in(episodeIDs, e.get("id").getAsInt())) found.add(episode(e));
        }
        // "-published_date": newest first
        found.sort(Comparator.comparing((JsonObject e) -> e.get("publishedDate").getAsString()).reversed());
        return GSON.fromJson(set("episodes", found, offset, size), EpisodeDataSet.class);
    }

    @Implementation
    protected static Episode getEpisodeByIDNative(int episodeID, String stringFilter, EvbeDexException error) {
        for (JsonObject e : list("episodes")) {
            if (e.get("id").getAsInt() == episodeID) return GSON.fromJson(episode(e), Episode.class);
        }
        notFound(error, "Episode " + episodeID);
        return null;
    }

    @Implementation
    protected static Event getNowPlayingStationMetaDataNative(int stationID, String stringFilter, EvbeDexException error) {
        JsonObject now = catalog().getAsJsonObject("nowPlaying").getAsJsonObject(String.valueOf(stationID));
        JsonObject event = new JsonObject();
        if (now != null) {
            JsonObject data = now.deepCopy();
            data.addProperty("imageURL", "http://127.0.0.1/evbedex/logo/" + stationID + "-large.png");
            event.add("currentEventData", data);
        }
        return GSON.fromJson(event, Event.class);
    }
}
