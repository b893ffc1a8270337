package stubs.pandora;

import com.solrovia.garrabex.sdk.pandora.GarraBexPandoraSDKJNI;
import com.solrovia.garrabex.sdk.pandora.models.AddStationSeedData;
import com.solrovia.garrabex.sdk.pandora.models.AllowedFeatures;
import com.solrovia.garrabex.sdk.pandora.models.Art;
import com.solrovia.garrabex.sdk.pandora.models.Artist;
import com.solrovia.garrabex.sdk.pandora.models.CategoriesDataSet;
import com.solrovia.garrabex.sdk.pandora.models.CategoryData;
import com.solrovia.garrabex.sdk.pandora.models.CategoryType;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.Curator;
import com.solrovia.garrabex.sdk.pandora.models.CurrentPlayback;
import com.solrovia.garrabex.sdk.pandora.models.DiscoveryData;
import com.solrovia.garrabex.sdk.pandora.models.FeedbackData;
import com.solrovia.garrabex.sdk.pandora.models.GenreStationsData;
import com.solrovia.garrabex.sdk.pandora.models.LoginData;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.pandora.models.PeekTrackData;
import com.solrovia.garrabex.sdk.pandora.models.PlaybackData;
import com.solrovia.garrabex.sdk.pandora.models.ProfileData;
import com.solrovia.garrabex.sdk.pandora.models.RemoveFromUserCollectionData;
import com.solrovia.garrabex.sdk.pandora.models.Search;
import com.solrovia.garrabex.sdk.pandora.models.SearchDataSet;
import com.solrovia.garrabex.sdk.pandora.models.SetStationDetailsData;
import com.solrovia.garrabex.sdk.pandora.models.SourceData;
import com.solrovia.garrabex.sdk.pandora.models.StationData;
import com.solrovia.garrabex.sdk.pandora.models.Track;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.pandora.PandoraStatus;

/**
 * Stand-in for the native Pandora library (playfipandora) and the Pandora cloud behind
 * GarraBexPandoraSDKJNI: a Robolectric shadow implementing its native methods in Java, answering
 * from stubs/test/resources/stubs/pandora/catalog.json. Sign-in takes a code that
 * {@link PandoraSignInServer} issued for the catalog's account, with the PKCE verifier of that
 * code's challenge; the account is not premium unless a test calls {@link #setPremium(boolean)}. The listener's
 * stations are a copy of the catalog's, changed for the run by creating (from a station factory),
 * renaming, removing and adding variety; playback walks a station's tracks, skips stop at the
 * catalog's skip limit, and audio URLs name the station and track.
 */
@Implements(GarraBexPandoraSDKJNI.class)
public class ShadowGarraBexPandoraSDKJNI {

    private static JSONObject catalog;
    private static String accessToken;
    private static String refreshToken;
    private static int tokenCounter;
    private static boolean premium;
    private static boolean reAuthCallbackSet;
    private static String apiEndpoint;
    private static Map<String, JSONObject> stations;
    private static JSONObject currentStation;
    private static int currentIndex;
    private static int skips;
    private static final Map<String, String> feedback = new LinkedHashMap<>();
    private static long feedbackCounter;

    /** Signs out and restores the catalog's collection, so each test starts afresh. */
    public static synchronized void reset() {
        accessToken = null;
        refreshToken = null;
        premium = false;
        reAuthCallbackSet = false;
        stations = null;
        currentStation = null;
        currentIndex = 0;
        skips = 0;
        feedback.clear();
    }

    /** Only a test's own call makes the stand-in account premium. */
    public static synchronized void setPremium(boolean isPremium) {
        premium = isPremium;
    }

    public static synchronized String getApiEndpoint() {
        return apiEndpoint;
    }

    private static JSONObject catalog() {
        if (catalog == null) {
            try (InputStream in = ShadowGarraBexPandoraSDKJNI.class.getResourceAsStream("/stubs/pandora/catalog.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                catalog = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Pandora catalog unreadable", e);
            }
        }
        return catalog;
    }

    static synchronized JSONObject account() {
        return catalog().optJSONObject("account");
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, JSONObject> stations() {
        if (stations == null) {
            stations = new LinkedHashMap<>();
            JSONArray list = catalog().optJSONArray("stations");
            for (int i = 0; i < list.length(); i++) {
                JSONObject copy = copy(list.optJSONObject(i));
                stations.put(copy.optString("id"), copy);
            }
        }
        return stations;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject o, String key, String value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject findFactory(String id) {
        JSONArray list = catalog().optJSONArray("stationFactories");
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optString("id").equals(id)) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean signedIn(PandoraException ex) {
        if (accessToken == null) {
            ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_REQ_ERROR_UNAUTH);
            return false;
        }
        return true;
    }

    private static Art art(String url) {
        Art art = new Art();
        art.setUrl(url);
        return art;
    }

    private static Artist[] artists(JSONObject source) {
        JSONArray names = source.optJSONArray("artists");
        Artist[] result = new Artist[names == null ? 0 : names.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Artist();
            result[i].setName(names.optString(i));
            result[i].setId("AR-" + names.optString(i).replace(' ', '-'));
        }
        return result;
    }

    private static PandoraCollection toCollection(JSONObject station) {
        PandoraCollection collection = new PandoraCollection();
        collection.setId(station.optString("id"));
        collection.setName(station.optString("name"));
        collection.setArt(art(station.optString("art")));
        collection.setExampleArtistData(artists(station));
        Curator curator = new Curator();
        curator.setName(station.optString("curator", "Pandora"));
        collection.setCuratorData(curator);
        collection.setEditable(!station.optString("id").startsWith("SF"));
        collection.setAllowAddSeed(!station.optString("id").startsWith("SF"));
        return collection;
    }

    private static <T extends CurrentPlayback> T playback(T target, JSONObject station, int index) {
        JSONArray tracks = station.optJSONArray("tracks");
        JSONObject t = tracks.optJSONObject(index % tracks.length());
        Track track = new Track();
        track.setId(t.optString("id"));
        track.setName(t.optString("name"));
        Artist artist = new Artist();
        artist.setName(t.optString("artist"));
        track.setArtist(artist);
        track.setArt(art(station.optString("art")));
        target.setTrack(track);
        target.setIndex(index);
        target.setArt(track.getArt());
        target.setTrackToken("TT-" + station.optString("id") + "-" + index);
        target.setAudioUrl(catalog().optString("audioBase") + "/" + station.optString("id") + "/" + t.optString("id") + ".mp3");
        target.setInteractions(new String[]{"THUMB", "SKIP"});
        target.setFeedbackValue(feedback.get(t.optString("id")));
        return target;
    }

    private static PlaybackData current() {
        PlaybackData data = new PlaybackData();
        if (currentStation != null) {
            data.setCurrentPlayback(playback(new CurrentPlayback(), currentStation, currentIndex));
        }
        return data;
    }

    @Implementation
    protected static void getInitializeNative(String api_endpoint, String cert_bundle_path, String hostname, int protocol_agnostic) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            apiEndpoint = api_endpoint;
        }
    }

    @Implementation
    protected static LoginData loginNative(String username, String password, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            // the app signs in with the page's code and its PKCE verifier
            String challenge = PandoraSignInServer.consume(username);
            if (challenge == null || password == null || !challenge.equals(s256(password))) {
                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_AUTHENTICATION_FAILED);
                return null;
            }
            tokenCounter++;
            accessToken = "access-" + tokenCounter;
            refreshToken = "refresh-" + tokenCounter;
            LoginData data = new LoginData();
            data.setAccessToken(accessToken);
            data.setRefreshToken(refreshToken);
            return data;
        }
    }

    @Implementation
    protected static LoginData reAuthenticateNative(String user_auth_token, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (refreshToken == null || !refreshToken.equals(user_auth_token)) {
                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_REQ_ERROR_UNAUTH);
                return null;
            }
            tokenCounter++;
            accessToken = "access-" + tokenCounter;
            LoginData data = new LoginData();
            data.setAccessToken(accessToken);
            data.setRefreshToken(refreshToken);
            return data;
        }
    }

    @Implementation
    protected static void setReAuthCbNative() {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            reAuthCallbackSet = true;
        }
    }

    @Implementation
    protected static ProfileData getUserProfileDataNative(PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            ProfileData profile = new ProfileData();
            profile.setDisplayName(catalog().optJSONObject("account").optString("displayName"));
            profile.setIsPremium(premium);
            return profile;
        }
    }

    @Implementation
    protected static CollectionDataSet getMyCollectionNative(int[] searchables, int offset, int limit, int type, int station_id, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            if (offset < 0 || limit < 0) {
                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_INVALID_PARAMS);
                return null;
            }
            List<PandoraCollection> page = new ArrayList<>();
            int i = 0;
            for (JSONObject station : stations().values()) {
                if (i >= offset && (limit == 0 || page.size() < limit)) {
                    page.add(toCollection(station));
                }
                i++;
            }
            CollectionDataSet set = new CollectionDataSet();
            set.setCollections(page.toArray(new PandoraCollection[0]));
            return set;
        }
    }

    @Implementation
    protected static SearchDataSet searchNative(String filter, int[] searchables, int limit, int offset, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            String query = filter == null ? "" : filter.trim().toLowerCase(Locale.US);
            List<Search> hits = new ArrayList<>();
            // Station factories answer a search for SF, the listener's stations one for ST.
            List<JSONObject> searched = new ArrayList<>();
            for (int type : searchables) {
                if (type == AllowedFeatures.SF.ordinal()) {
                    JSONArray factories = catalog().optJSONArray("stationFactories");
                    for (int i = 0; i < factories.length(); i++) {
                        searched.add(factories.optJSONObject(i));
                    }
                } else if (type == AllowedFeatures.ST.ordinal()) {
                    searched.addAll(stations().values());
                }
            }
            for (JSONObject f : searched) {
                boolean match = f.optString("name").toLowerCase(Locale.US).contains(query);
                JSONArray names = f.optJSONArray("artists");
                for (int a = 0; !match && names != null && a < names.length(); a++) {
                    match = names.optString(a).toLowerCase(Locale.US).contains(query);
                }
                if (!query.isEmpty() && match) {
                    Search hit = new Search();
                    hit.setId(f.optString("id"));
                    hit.setName(f.optString("name"));
                    hit.setArt(art(f.optString("art")));
                    hit.setExampleArtistData(artists(f));
                    hits.add(hit);
                }
            }
            int from = Math.min(Math.max(offset, 0), hits.size());
            int to = limit <= 0 ? hits.size() : Math.min(hits.size(), from + limit);
            SearchDataSet set = new SearchDataSet();
            set.setSearches(hits.subList(from, to).toArray(new Search[0]));
            return set;
        }
    }

    @Implementation
    protected static DiscoveryData getGenreStationsByCategoryNative(CategoryType category, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            Map<String, List<GenreStationsData>> genres = new LinkedHashMap<>();
            JSONArray factories = catalog().optJSONArray("stationFactories");
            for (int i = 0; i < factories.length(); i++) {
                JSONObject f = factories.optJSONObject(i);
                GenreStationsData data = new GenreStationsData();
                data.setStationFactoryData(toCollection(f));
                genres.computeIfAbsent(f.optString("genre"), k -> new ArrayList<>()).add(data);
            }
            List<CategoryData> categories = new ArrayList<>();
            for (Map.Entry<String, List<GenreStationsData>> entry : genres.entrySet()) {
                CategoryData c = new CategoryData();
                c.setName(entry.getKey());
                c.setGenreStationsData(entry.getValue().toArray(new GenreStationsData[0]));
                categories.add(c);
            }
            CategoriesDataSet set = new CategoriesDataSet();
            set.setCategoriesData(categories.toArray(new CategoryData[0]));
            DiscoveryData discovery = new DiscoveryData();
            discovery.setGenreStationsByCategoryDataSet(set);
            return discovery;
        }
    }

    @Implementation
    protected static StationData getQuickMixNative(PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            StationData data = new StationData();
            data.setStationId(catalog().optJSONObject("quickMix").optString("id"));
            data.setArt(art(catalog().optJSONObject("quickMix").optString("art")));
            return data;
        }
    }

    @Implementation
    protected static PlaybackData setSourceToStartPlaybackNative(String user_auth_token, String pandora_id, int media_type, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            JSONObject station = stations().get(pandora_id);
            if (station == null && pandora_id != null && pandora_id.equals(catalog().optJSONObject("quickMix").optString("id"))) {
                station = stations().values().iterator().next();
            }
            if (station == null) {
                JSONObject factory = findFactory(pandora_id);
                if (factory == null) {
                    ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_REQ_ERROR_NOT_FIND);
                    com.solrovia.garrabex.sdk.pandora.models.Error error = new com.solrovia.garrabex.sdk.pandora.models.Error();
                    error.setCode(404);
                    error.setMessage("Station not found");
                    ex.setErrors(new com.solrovia.garrabex.sdk.pandora.models.Error[]{error});
                    return null;
                }
                // playing a station factory creates the listener's own station from it
                station = copy(factory);
                put(station, "id", "ST-" + pandora_id.substring(3));
                put(station, "curator", catalog().optJSONObject("account").optString("displayName"));
                stations().put(station.optString("id"), station);
            }
            currentStation = station;
            currentIndex = 0;
            skips = 0;
            PlaybackData data = current();
            SourceData source = new SourceData();
            source.setId(station.optString("id"));
            source.setCurrentPlayback(data.getCurrentPlayback());
            data.setSetSourceData(source);
            return data;
        }
    }

    @Implementation
    protected static PlaybackData getCurrentSourceForDeviceNative(String device_id, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            return current();
        }
    }

    @Implementation
    protected static PlaybackData fetchNextTrackNative(String user_auth_token, String station_token, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            JSONObject station = stations().get(station_token);
            if (station == null) {
                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_REQ_ERROR_NOT_FIND);
                return null;
            }
            PlaybackData data = current();
            int next = station == currentStation ? currentIndex + 1 : 0;
            data.setPeekTrackData(playback(new PeekTrackData(), station, next));
            return data;
        }
    }

    @Implementation
    protected static PlaybackData endCurrentTrackNative(String user_auth_token, String track_token, int positive_feedback, long track_length_ms, int end_reason, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            if (currentStation == null) {
                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_INVALID_PARAMS);
                return null;
            }
            currentIndex++;
            return current();
        }
    }

    @Implementation
    protected static PlaybackData skipCurrentTrackNative(String user_auth_token, String track_token, int is_kill_ad, long track_length_ms, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            if (currentStation == null) {
                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_INVALID_PARAMS);
                return null;
            }
            if (skips >= catalog().optInt("skipLimit")) {
                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_SKIP_LIMIT_REACHED);
                return null;
            }
            skips++;
            currentIndex++;
            PlaybackData data = current();
            SourceData skip = new SourceData();
            skip.setId(currentStation.optString("id"));
            skip.setCurrentPlayback(data.getCurrentPlayback());
            data.setSkipData(skip);
            return data;
        }
    }

    @Implementation
    protected static PlaybackData notifyEventProgressNative(String user_auth_token, String track_token, int type, long progress_time, PandoraException ex) {
        return progress(ex);
    }

    @Implementation
    protected static PlaybackData notifyTrackStatusNative(String user_auth_token, String track_token, int status, long progress_time, PandoraException ex) {
        return progress(ex);
    }

    @Implementation
    protected static PlaybackData pauseTrackNative(String user_auth_token, String track_token, int type, long progress_time, PandoraException ex) {
        return progress(ex);
    }

    private static synchronized PlaybackData progress(PandoraException ex) {
        if (!signedIn(ex)) {
            return null;
        }
        if (currentStation == null) {
            ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_INVALID_PARAMS);
            return null;
        }
        return current();
    }

    @Implementation
    protected static FeedbackData setFeedbackOnSourceNative(String user_auth_token, String source_id, int positive, String music_token, String station_token, long feedback_id, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            // the app sends FeedbackValue ordinals: 0 is UP, 1 is DOWN
            feedback.put(user_auth_token, positive == 0 ? "UP" : "DOWN");
            FeedbackData data = new FeedbackData();
            data.setFeedbackId(++feedbackCounter);
            data.setIsPositive(positive == 0);
            return data;
        }
    }

    /** The names of the listener's stations, in the collection's order. */
    public static synchronized List<String> getStationNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject station : stations().values()) {
            names.add(station.optString("name"));
        }
        return names;
    }

    /** What the listener last rated a track: "UP", "DOWN" or null. */
    public static synchronized String getFeedback(String trackId) {
        return feedback.get(trackId);
    }

    @Implementation
    protected static AddStationSeedData addStationSeedNative(String user_auth_token, String station_token, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            JSONObject station = stations().get(user_auth_token);
            JSONObject seed = findFactory(station_token);
            if (station == null || seed == null) {
                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_REQ_ERROR_NOT_FIND);
                return null;
            }
            JSONArray tracks = station.optJSONArray("tracks");
            JSONArray seedTracks = seed.optJSONArray("tracks");
            for (int i = 0; i < seedTracks.length(); i++) {
                tracks.put(seedTracks.optJSONObject(i));
            }
            AddStationSeedData data = new AddStationSeedData();
            data.setStationId(station.optString("id"));
            data.setSeedId(seed.optString("id"));
            return data;
        }
    }

    @Implementation
    protected static RemoveFromUserCollectionData removeFromUserCollectionNative(String[] source_ids, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            List<String> removed = new ArrayList<>();
            for (String id : source_ids) {
                if (stations().remove(id) != null) {
                    removed.add(id);
                }
            }
            if (removed.isEmpty()) {
                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_REQ_ERROR_NOT_FIND);
                return null;
            }
            RemoveFromUserCollectionData data = new RemoveFromUserCollectionData();
            data.setRemovedIds(removed.toArray(new String[0]));
            return data;
        }
    }

    @Implementation
    protected static SetStationDetailsData setStationDetailsNative(String pandora_id, String name, String description, PandoraException ex) {
        synchronized (ShadowGarraBexPandoraSDKJNI.class) {
            if (!signedIn(ex)) {
                return null;
            }
            JSONObject station = stations().get(pandora_id);
            if (station == null || name == null || name.trim().isEmpty()) {
                ex.setErrorEnum(station == null ? PandoraStatus.GARRABEX_PANDORA_REQ_ERROR_NOT_FIND : PandoraStatus.GARRABEX_PANDORA_INVALID_PARAMS);
                return null;
            }
            put(station, "name", name);
            SetStationDetailsData data = new SetStationDetailsData();
            data.setId(pandora_id);
            data.setName(name);
            return data;
        }
    }
}
