package stubs.rhapsody;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrovia.garrabex.sdk.rhapsody.models.AccountDetailsData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistData;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.ContentData;
import com.solrovia.garrabex.sdk.rhapsody.models.EntitlementsData;
import com.solrovia.garrabex.sdk.rhapsody.models.ErrorData;
import com.solrovia.garrabex.sdk.rhapsody.models.FavoriteData;
import com.solrovia.garrabex.sdk.rhapsody.models.FavoriteDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreData;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.IdsData;
import com.solrovia.garrabex.sdk.rhapsody.models.LinkData;
import com.solrovia.garrabex.sdk.rhapsody.models.LoginData;
import com.solrovia.garrabex.sdk.rhapsody.models.MetaDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistData;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.PostData;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchData;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.SessionData;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.StationDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StationInfo;
import com.solrovia.garrabex.sdk.rhapsody.models.StationSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StatusData;
import com.solrovia.garrabex.sdk.rhapsody.models.StatusDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StreamData;
import com.solrovia.garrabex.sdk.rhapsody.models.StreamDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native Rhapsody library (playfirhapsody) and the service behind it: a
 * Robolectric shadow of com.solrovia.garrabex.sdk.rhapsody.GarraBexRhapsodySDKJNI answering from
 * stubs/rhapsody/catalog.json. Sign-in accepts only the catalog's account; the library,
 * favourites and the user's playlists change and stay changed for the run; paged calls honour
 * offset and count; search matches the query; streams name the chosen track. The account is
 * unpaid (no streaming rights) unless a test calls {@link #setPaid(boolean)}.
 */
@Implements(className = "com.solrovia.garrabex.sdk.rhapsody.GarraBexRhapsodySDKJNI", isInAndroidSdk = false)
public class ShadowGarraBexRhapsodySDKJNI {

    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(java.lang.reflect.Field f) {
            String n = f.getName();
            if (n.startsWith("mb") && n.length() > 2 && Character.isUpperCase(n.charAt(2))) n = n.substring(2);
            else if (n.startsWith("m") && n.length() > 1 && Character.isUpperCase(n.charAt(1))) n = n.substring(1);
            return Character.toLowerCase(n.charAt(0)) + n.substring(1);
        }
    }).create();

    private static State state;

    /** The catalog and the account's state for the run. */
    static final class State {
        final JsonObject account;
        final Map<String, JsonObject> genres = new LinkedHashMap<>();
        final Map<String, JsonObject> artists = new LinkedHashMap<>();
        final Map<String, JsonObject> albums = new LinkedHashMap<>();
        final Map<String, JsonObject> tracks = new LinkedHashMap<>();
        final Map<String, JsonObject> stations = new LinkedHashMap<>();
        final Map<String, JsonObject> posts = new LinkedHashMap<>();
        final Map<String, JsonObject> playlists = new LinkedHashMap<>();
        final Map<String, JsonObject> userPlaylists = new LinkedHashMap<>();
        final Set<String> libTracks = new LinkedHashSet<>();
        final Set<String> libAlbums = new LinkedHashSet<>();
        final Set<String> libArtists = new LinkedHashSet<>();
        final Set<String> libStations = new LinkedHashSet<>();
        final Set<String> favorites = new LinkedHashSet<>();
        String accessToken;
        boolean paid;
        int nextPlaylist = 100;
        int failNext;

        State() {
            JsonObject root;
            try (Reader r = new InputStreamReader(ShadowGarraBexRhapsodySDKJNI.class.getClassLoader()
                    .getResourceAsStream("stubs/rhapsody/catalog.json"), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("stubs/rhapsody/catalog.json", e);
            }
            account = root.getAsJsonObject("account");
            index(root, "genres", genres);
            index(root, "artists", artists);
            index(root, "albums", albums);
            index(root, "tracks", tracks);
            index(root, "stations", stations);
            index(root, "posts", posts);
            index(root, "playlists", playlists);
            index(root, "userPlaylists", userPlaylists);
            JsonObject lib = root.getAsJsonObject("library");
            libTracks.addAll(strings(lib.get("tracks")));
            libAlbums.addAll(strings(lib.get("albums")));
            libArtists.addAll(strings(lib.get("artists")));
            libStations.addAll(strings(lib.get("stations")));
            favorites.addAll(strings(root.get("favorites")));
        }

        private static void index(JsonObject root, String key, Map<String, JsonObject> into) {
            for (JsonElement e : root.getAsJsonArray(key)) {
                into.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
            }
        }
    }

    static State state() {
        if (state == null) {
            state = new State();
        }
        return state;
    }

    /** Forgets sign-in and every change; the next call reads the catalog again. */
    public static void reset() {
        state = null;
    }

    /** Only a test may give the account streaming rights. */
    public static void setPaid(boolean paid) {
        state().paid = paid;
    }

    /** The next call fails with the generic error, as a failed server call does. */
    public static void failNextCall() {
        state().failNext++;
    }

    public static boolean isSignedIn() {
        return state().accessToken != null;
    }

    public static Set<String> libraryTracks() {
        return state().libTracks;
    }

    public static List<String> userPlaylistTracks(String playlistId) {
        JsonObject p = state().userPlaylists.get(playlistId);
        return p == null ? null : strings(p.get("tracks"));
    }

    public static Set<String> favorites() {
        return state().favorites;
    }

    // ------------------------------------------------------------------ checks

    private static boolean failed(RhapsodyException e) {
        State s = state();
        if (s.failNext > 0) {
            s.failNext--;
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR, "Service unavailable");
            return true;
        }
        return false;
    }

    /** Calls on the user's own data need a signed-in account. */
    private static boolean unauthorized(RhapsodyException e) {
        if (failed(e)) return true;
        if (state().accessToken == null) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_UNAUTH, "Not signed in");
            return true;
        }
        return false;
    }

    private static void fail(RhapsodyException e, RhapsodyErrorEnum error, String message) {
        e.setErrorEnum(error);
        ErrorData data = new ErrorData();
        data.setCode(error.getValue());
        data.setMessage(message);
        e.setErrorData(data);
    }

    // ------------------------------------------------------------------ model building

    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        }
        return out;
    }

    private static IdsData ids(List<String> ids) {
        IdsData d = new IdsData();
        d.setIds(ids.isEmpty() ? null : ids.toArray(new String[0]));
        return d;
    }

    private static TrackData track(String id) {
        JsonObject t = state().tracks.get(id);
        if (t == null) return null;
        JsonObject album = state().albums.get(t.get("albumId").getAsString());
        JsonObject artist = state().artists.get(album.get("artistId").getAsString());
        JsonObject j = new JsonObject();
        j.addProperty("id", id);
        j.addProperty("name", t.get("name").getAsString());
        j.addProperty("duration", t.get("duration").getAsLong());
        JsonObject al = new JsonObject();
        al.addProperty("id", album.get("id").getAsString());
        al.addProperty("name", album.get("name").getAsString());
        j.add("album", al);
        JsonObject ar = new JsonObject();
        ar.addProperty("id", artist.get("id").getAsString());
        ar.addProperty("name", artist.get("name").getAsString());
        j.add("artist", ar);
        TrackData data = GSON.fromJson(j, TrackData.class);
        data.setIsStreamable(true);
        return data;
    }

    private static AlbumData album(String id) {
        JsonObject a = state().albums.get(id);
        if (a == null) return null;
        AlbumData d = new AlbumData();
        d.setId(id);
        d.setName(a.get("name").getAsString());
        d.setArtistName(a.get("artistName").getAsString());
        d.setReleased(a.get("released").getAsString());
        d.setTrackCount(albumTracks(id).size());
        LinkData link = new LinkData();
        link.setArtists(ids(Arrays.asList(a.get("artistId").getAsString())));
        link.setGenres(ids(strings(a.get("genres"))));
        link.setTracks(ids(albumTracks(id)));
        d.setLinkData(link);
        return d;
    }

    private static List<String> albumTracks(String albumId) {
        List<String> out = new ArrayList<>();
        for (JsonObject t : state().tracks.values()) {
            if (t.get("albumId").getAsString().equals(albumId)) out.add(t.get("id").getAsString());
        }
        return out;
    }

    private static ArtistData artist(String id) {
        JsonObject a = state().artists.get(id);
        if (a == null) return null;
        ArtistData d = new ArtistData();
        d.setId(id);
        d.setName(a.get("name").getAsString());
        LinkData link = new LinkData();
        link.setGenres(ids(strings(a.get("genres"))));
        d.setLinkData(link);
        return d;
    }

    private static GenreData genre(String id) {
        JsonObject g = state().genres.get(id);
        if (g == null) return null;
        GenreData d = new GenreData();
        d.setId(id);
        d.setName(g.get("name").getAsString());
        d.setDescription(g.get("description").getAsString());
        LinkData link = new LinkData();
        link.setChildGenres(ids(strings(g.get("childGenres"))));
        d.setLinkData(link);
        return d;
    }

    private static PlaylistData playlist(JsonObject p) {
        PlaylistData d = new PlaylistData();
        d.setId(p.get("id").getAsString());
        d.setName(p.get("name").getAsString());
        d.setDescription(p.get("description").getAsString());
        d.setModified(p.get("modified").getAsString());
        d.setTrackCount(p.getAsJsonArray("tracks").size());
        LinkData link = new LinkData();
        link.setGenres(ids(strings(p.get("genres"))));
        link.setTracks(ids(strings(p.get("tracks"))));
        d.setLinkData(link);
        return d;
    }

    private static PostData post(JsonObject p) {
        PostData d = new PostData();
        d.setId(p.get("id").getAsString());
        d.setName(p.get("name").getAsString());
        d.setType(p.get("type").getAsString());
        d.setSubType(p.get("subType").getAsString());
        d.setAuthor(p.get("author").getAsString());
        d.setDate(p.get("date").getAsString());
        d.setImage(p.get("image").getAsString());
        d.setHref("posts/" + d.getId());
        ContentData c = new ContentData();
        c.setType("markdown");
        c.setContent(p.get("content").getAsString());
        d.setContentData(new ContentData[]{c});
        LinkData link = new LinkData();
        link.setTracks(ids(strings(p.get("tracks"))));
        link.setPlaylists(ids(strings(p.get("playlists"))));
        link.setAlbums(ids(strings(p.get("albums"))));
        link.setGenres(ids(strings(p.get("genres"))));
        d.setLinkData(link);
        return d;
    }

    private static StationData station(JsonObject s) {
        StationData d = new StationData();
        d.setId(s.get("id").getAsString());
        d.setName(s.get("name").getAsString());
        d.setType(s.get("type").getAsString());
        d.setArtist(s.get("artists").getAsString());
        d.setSummary(s.get("summary").getAsString());
        d.setDescription(s.get("description").getAsString());
        return d;
    }

    /** The page [offset, offset + limit) of a list, with its counts. */
    @SuppressWarnings("unchecked")
    private static <T> T[] page(List<T> all, int offset, int limit, Class<T> type, MetaDataSet meta) {
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = limit < 0 ? all.size() : Math.min(all.size(), from + limit);
        List<T> part = all.subList(from, to);
        meta.setTotalCount(all.size());
        meta.setReturnedCount(part.size());
        meta.setOffset(offset);
        meta.getQueryData().setLimit(limit);
        return part.toArray((T[]) Array.newInstance(type, 0));
    }

    private static TrackDataSet trackSet(List<String> ids, int offset, int limit) {
        List<TrackData> all = new ArrayList<>();
        for (String id : ids) {
            TrackData t = track(id);
            if (t != null) all.add(t);
        }
        TrackDataSet set = new TrackDataSet();
        MetaDataSet meta = new MetaDataSet();
        set.setTrackData(page(all, offset, limit, TrackData.class, meta));
        set.setMetaDataSet(meta);
        return set;
    }

    private static AlbumDataSet albumSet(List<String> ids, int offset, int limit) {
        List<AlbumData> all = new ArrayList<>();
        for (String id : ids) {
            AlbumData a = album(id);
            if (a != null) all.add(a);
        }
        AlbumDataSet set = new AlbumDataSet();
        MetaDataSet meta = new MetaDataSet();
        set.setAlbumData(page(all, offset, limit, AlbumData.class, meta));
        set.setMetaDataSet(meta);
        return set;
    }

    private static ArtistDataSet artistSet(List<String> ids, int offset, int limit) {
        List<ArtistData> all = new ArrayList<>();
        for (String id : ids) {
            ArtistData a = artist(id);
            if (a != null) all.add(a);
        }
        ArtistDataSet set = new ArtistDataSet();
        MetaDataSet meta = new MetaDataSet();
        set.setArtistData(page(all, offset, limit, ArtistData.class, meta));
        set.setMetaDataSet(meta);
        return set;
    }

    private static PostDataSet postSet(List<JsonObject> posts, int offset, int limit) {
        List<PostData> all = new ArrayList<>();
        for (JsonObject p : posts) all.add(post(p));
        PostDataSet set = new PostDataSet();
        MetaDataSet meta = new MetaDataSet();
        set.setPostData(page(all, offset, limit, PostData.class, meta));
        set.setMetaDataSet(meta);
        return set;
    }

    private static PlaylistDataSet playlistSet(List<JsonObject> playlists, int offset, int limit) {
        List<PlaylistData> all = new ArrayList<>();
        for (JsonObject p : playlists) all.add(playlist(p));
        PlaylistDataSet set = new PlaylistDataSet();
        MetaDataSet meta = new MetaDataSet();
        set.setPlaylistData(page(all, offset, limit, PlaylistData.class, meta));
        set.setMetaDataSet(meta);
        return set;
    }

    private static List<String> byGenre(Map<String, JsonObject> items, String genreId) {
        List<String> out = new ArrayList<>();
        for (JsonObject o : items.values()) {
            if (genreId == null || strings(o.get("genres")).contains(genreId)) out.add(o.get("id").getAsString());
        }
        return out;
    }

    private static List<String> tracksOfArtistOrGenre(String key) {
        List<String> out = new ArrayList<>();
        for (JsonObject t : state().tracks.values()) {
            JsonObject album = state().albums.get(t.get("albumId").getAsString());
            if (album.get("artistId").getAsString().equals(key) || strings(album.get("genres")).contains(key)) {
                out.add(t.get("id").getAsString());
            }
        }
        return out;
    }

    private static JsonObject anyPlaylist(String id) {
        JsonObject p = state().userPlaylists.get(id);
        return p != null ? p : state().playlists.get(id);
    }

    private static boolean matches(String name, String query) {
        return name != null && query != null && name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    // ------------------------------------------------------------------ account

    @Implementation
    protected static int configure(String first, String second, String third, String fourth) {
        state();
        return 0;
    }

    @Implementation
    protected static LoginData login(String username, String password, RhapsodyException e) {
        if (failed(e)) return null;
        State s = state();
        if (!s.account.get("username").getAsString().equalsIgnoreCase(String.valueOf(username))
                || !s.account.get("password").getAsString().equals(password)) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_UNAUTH, "Invalid username or password");
            return null;
        }
        LoginData data = GSON.fromJson(s.account.get("login"), LoginData.class);
        s.accessToken = data.getAccessToken();
        return data;
    }

    @Implementation
    protected static LoginData loginByToken(String token, RhapsodyException e) {
        if (failed(e)) return null;
        State s = state();
        LoginData data = GSON.fromJson(s.account.get("login"), LoginData.class);
        if (token == null || !(token.equals(data.getAccessToken()) || token.equals(data.getRefreshToken()))) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_UNAUTH, "Invalid token");
            return null;
        }
        s.accessToken = data.getAccessToken();
        return data;
    }

    @Implementation
    protected static int logout(String token, RhapsodyException e) {
        state().accessToken = null;
        return 0;
    }

    @Implementation
    protected static AccountDetailsData getAccountDetails(RhapsodyException e) {
        if (unauthorized(e)) return null;
        State s = state();
        AccountDetailsData details = GSON.fromJson(s.account.get("details"), AccountDetailsData.class);
        if (s.paid) {
            details.setEntitlementsData(GSON.fromJson(s.account.get("paidEntitlements"), EntitlementsData.class));
            details.getSubscriptionData().setType("PREMIUM");
        }
        return details;
    }

    @Implementation
    protected static SessionData getSession(String sessionToken, RhapsodyException e) {
        if (unauthorized(e)) return null;
        SessionData d = new SessionData();
        d.setId(sessionToken);
        d.setActive(true);
        return d;
    }

    @Implementation
    protected static SessionData createSession(String masterDeviceId, String userId, String musicToken, RhapsodyException e) {
        if (unauthorized(e)) return null;
        if (!musicToken.equals(state().accessToken)) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_UNAUTH, "Invalid token");
            return null;
        }
        SessionData d = new SessionData();
        d.setId("session-" + userId + "-" + masterDeviceId);
        d.setDeviceId(masterDeviceId);
        d.setActive(true);
        return d;
    }

    @Implementation
    protected static int updateSettings(String userId, String accessToken, String deviceId, String deviceType, String appVersion, String osVersion, String locale, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        return accessToken != null && accessToken.equals(state().accessToken) ? 0 : 1;
    }

    @Implementation
    protected static int updateSettingsWithDevice(String userId, String accessToken, String friendlyName, String deviceId, String deviceType, String appVersion, String osVersion, String locale, RhapsodyException e) {
        return updateSettings(userId, accessToken, deviceId, deviceType, appVersion, osVersion, locale, e);
    }

    // ------------------------------------------------------------------ tracks

    @Implementation
    protected static TrackDataSet getTracks(int offset, int limit, RhapsodyException e) {
        if (unauthorized(e)) return null;
        return trackSet(new ArrayList<>(state().libTracks), offset, limit);
    }

    @Implementation
    protected static TrackDataSet getTrack(String key, RhapsodyException e) {
        if (failed(e)) return null;
        return trackSet(Arrays.asList(key), 0, 1);
    }

    @Implementation
    protected static TrackDataSet getTracksByKey(String playlistId, int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        JsonObject p = anyPlaylist(playlistId);
        if (p == null) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_NOT_FOUND, "No such playlist");
            return null;
        }
        return trackSet(strings(p.get("tracks")), offset, limit);
    }

    @Implementation
    protected static TrackDataSet getTracksInRange(int offset, int limit, RangeEnum range, RhapsodyException e) {
        if (failed(e)) return null;
        return trackSet(new ArrayList<>(state().tracks.keySet()), offset, limit);
    }

    @Implementation
    protected static TrackDataSet getTracksByIds(String[] trackIds, RhapsodyException e) {
        if (failed(e)) return null;
        return trackSet(Arrays.asList(trackIds), 0, trackIds.length);
    }

    @Implementation
    protected static TrackDataSet getTracksOfAlbum(String key, int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        return trackSet(albumTracks(key), offset, limit);
    }

    @Implementation
    protected static TrackDataSet getTracksByIdPage(String[] keys, int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        return trackSet(tracksOfArtistOrGenre(keys[0]), offset, limit);
    }

    /** Streams need a signed-in account with streaming rights; the address names the track. */
    @Implementation
    protected static StreamDataSet getStream(String id, String codec, String qualityType, RhapsodyException e) {
        if (unauthorized(e)) return null;
        State s = state();
        if (!s.paid) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_UNAUTH, "Account may not stream");
            return null;
        }
        if (!s.tracks.containsKey(id)) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_NOT_FOUND, "No such track");
            return null;
        }
        StreamData d = new StreamData();
        d.setId(id);
        d.setUrl("http://127.0.0.1/rhapsody/stream/" + id + "." + codec.toLowerCase(Locale.ROOT));
        d.setFormat(codec);
        d.setBitrate(320);
        StreamDataSet set = new StreamDataSet();
        set.setStreamData(new StreamData[]{d});
        return set;
    }

    // ------------------------------------------------------------------ albums, artists, genres, posts, stations

    /** The catalog's albums, newest release first. */
    @Implementation
    protected static AlbumDataSet getAlbums(int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        List<String> ids = new ArrayList<>(state().albums.keySet());
        ids.sort((a, b) -> state().albums.get(b).get("released").getAsString().compareTo(state().albums.get(a).get("released").getAsString()));
        return albumSet(ids, offset, limit);
    }

    @Implementation
    protected static AlbumDataSet getAlbum(String[] keys, RhapsodyException e) {
        if (failed(e)) return null;
        return albumSet(Arrays.asList(keys), 0, keys.length);
    }

    /** The albums in the user's library. */
    @Implementation
    protected static AlbumDataSet getAlbumsPage(int offset, int limit, RhapsodyException e) {
        if (unauthorized(e)) return null;
        return albumSet(new ArrayList<>(state().libAlbums), offset, limit);
    }

    @Implementation
    protected static AlbumDataSet getAlbumsInRange(int offset, int limit, RangeEnum range, RhapsodyException e) {
        if (failed(e)) return null;
        return albumSet(new ArrayList<>(state().albums.keySet()), offset, limit);
    }

    @Implementation
    protected static AlbumDataSet getAlbumsByArtist(String key, int offset, int limit, RangeEnum range, RhapsodyException e) {
        if (failed(e)) return null;
        List<String> ids = new ArrayList<>();
        for (JsonObject a : state().albums.values()) {
            if (a.get("artistId").getAsString().equals(key)) ids.add(a.get("id").getAsString());
        }
        return albumSet(ids, offset, limit);
    }

    @Implementation
    protected static AlbumDataSet getAlbumsByGenre(String[] ids, int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        return albumSet(byGenre(state().albums, ids[0]), offset, limit);
    }

    @Implementation
    protected static AlbumDataSet getAlbumsByRange(String[] keys, int offset, int limit, RangeEnum range, RhapsodyException e) {
        return getAlbumsByGenre(keys, offset, limit, e);
    }

    @Implementation
    protected static ArtistDataSet getArtist(String key, RhapsodyException e) {
        if (failed(e)) return null;
        return artistSet(Arrays.asList(key), 0, 1);
    }

    @Implementation
    protected static ArtistDataSet getArtists(int offset, int limit, RangeEnum range, RhapsodyException e) {
        if (failed(e)) return null;
        return artistSet(new ArrayList<>(state().artists.keySet()), offset, limit);
    }

    @Implementation
    protected static ArtistDataSet getArtistsPage(int offset, int limit, RhapsodyException e) {
        if (unauthorized(e)) return null;
        return artistSet(new ArrayList<>(state().libArtists), offset, limit);
    }

    @Implementation
    protected static ArtistDataSet getArtistsByRange(String[] ids, int offset, int limit, RangeEnum range, RhapsodyException e) {
        if (failed(e)) return null;
        return artistSet(byGenre(state().artists, ids[0]), offset, limit);
    }

    @Implementation
    protected static GenreDataSet getGenre(String nextPage, RhapsodyException e) {
        if (failed(e)) return null;
        List<GenreData> all = new ArrayList<>();
        for (String id : state().genres.keySet()) all.add(genre(id));
        GenreDataSet set = new GenreDataSet();
        MetaDataSet meta = new MetaDataSet();
        set.setGenreData(page(all, nextPage == null ? 0 : Integer.parseInt(nextPage), -1, GenreData.class, meta));
        set.setMetaDataSet(meta);
        return set;
    }

    @Implementation
    protected static GenreDataSet getGenres(String[] ids, String nextPage, RhapsodyException e) {
        if (failed(e)) return null;
        List<GenreData> all = new ArrayList<>();
        for (String id : ids) {
            GenreData g = genre(id);
            if (g != null) all.add(g);
        }
        GenreDataSet set = new GenreDataSet();
        MetaDataSet meta = new MetaDataSet();
        set.setGenreData(page(all, 0, -1, GenreData.class, meta));
        set.setMetaDataSet(meta);
        return set;
    }

    @Implementation
    protected static PostDataSet getPosts(String[] ids, RhapsodyException e) {
        if (failed(e)) return null;
        List<JsonObject> posts = new ArrayList<>();
        for (String id : ids) {
            if (state().posts.containsKey(id)) posts.add(state().posts.get(id));
        }
        return postSet(posts, 0, -1);
    }

    @Implementation
    protected static PostDataSet getPostsPage(int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        return postSet(new ArrayList<>(state().posts.values()), offset, limit);
    }

    @Implementation
    protected static PostDataSet getPostsByIds(String[] ids, int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject p : state().posts.values()) {
            if (strings(p.get("genres")).contains(ids[0]) || p.get("id").getAsString().equals(ids[0])) posts.add(p);
        }
        return postSet(posts, offset, limit);
    }

    @Implementation
    protected static PostDataSet getPostsByAlias(String[] aliases, int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject p : state().posts.values()) {
            if (p.get("alias").getAsString().equals(aliases[0]) || p.get("subType").getAsString().equals(aliases[0])) posts.add(p);
        }
        return postSet(posts, offset, limit);
    }

    @Implementation
    protected static StationDataSet getStations(int offset, int limit, RhapsodyException e) {
        if (unauthorized(e)) return null;
        List<StationData> all = new ArrayList<>();
        for (String id : state().libStations) all.add(station(state().stations.get(id)));
        StationDataSet set = new StationDataSet();
        MetaDataSet meta = new MetaDataSet();
        set.setStationData(page(all, offset, limit, StationData.class, meta));
        set.setMetaDataSet(meta);
        return set;
    }

    /** A station's set: by station id, its tracks; by genre id, the genre's stations. */
    @Implementation
    protected static StationSet getStationSet(String id, int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        StationSet set = new StationSet();
        set.setId(id);
        List<StationInfo> infos = new ArrayList<>();
        List<String> trackIds = new ArrayList<>();
        for (JsonObject s : state().stations.values()) {
            if (s.get("id").getAsString().equals(id) || s.get("genre").getAsString().equals(id)) {
                StationInfo info = new StationInfo();
                info.setStationId(s.get("id").getAsString());
                info.setName(s.get("name").getAsString());
                info.setType(s.get("type").getAsString());
                info.setArtists(s.get("artists").getAsString());
                info.setDescription(s.get("description").getAsString());
                info.setSummary(s.get("summary").getAsString());
                infos.add(info);
                if (s.get("id").getAsString().equals(id)) trackIds.addAll(strings(s.get("tracks")));
            }
        }
        MetaDataSet meta = new MetaDataSet();
        set.setStationInfo(page(infos, offset, limit, StationInfo.class, meta));
        set.setMetaDataSet(meta);
        set.setTrackData(trackSet(trackIds, 0, -1).getTrackData());
        return set;
    }

    // ------------------------------------------------------------------ playlists

    @Implementation
    protected static PlaylistDataSet getSortedPlaylists(int[] sort, int offset, int limit, RhapsodyException e) {
        if (unauthorized(e)) return null;
        List<JsonObject> lists = new ArrayList<>(state().userPlaylists.values());
        if (sort != null && sort.length > 0 && sort[0] < 2) {
            lists.sort((a, b) -> a.get("name").getAsString().compareToIgnoreCase(b.get("name").getAsString()) * (sort[0] == 1 ? -1 : 1));
        } else {
            lists.sort((a, b) -> b.get("modified").getAsString().compareTo(a.get("modified").getAsString()));
        }
        return playlistSet(lists, offset, limit);
    }

    @Implementation
    protected static PlaylistDataSet getPlaylist(String playlistId, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        JsonObject p = anyPlaylist(playlistId);
        return p == null ? playlistSet(new ArrayList<>(), 0, limit) : playlistSet(Arrays.asList(p), 0, limit);
    }

    @Implementation
    protected static PlaylistDataSet getPlaylistItems(String playlistId, String[] itemIds, int limit, RhapsodyException e) {
        return getPlaylist(playlistId, limit, e);
    }

    @Implementation
    protected static PlaylistDataSet checkPlaylistName(String id, String name, RhapsodyException e) {
        if (unauthorized(e)) return null;
        JsonObject p = state().userPlaylists.get(id);
        return p == null ? null : playlistSet(Arrays.asList(p), 0, 1);
    }

    @Implementation
    protected static PlaylistDataSet createPlaylist(String name, RhapsodyException e) {
        if (unauthorized(e)) return null;
        State s = state();
        if (name == null || name.trim().isEmpty()) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_BAD_REQUEST, "A playlist needs a name");
            return null;
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", "mp." + (s.nextPlaylist++));
        p.addProperty("name", name);
        p.addProperty("description", "");
        p.addProperty("modified", "9999-" + s.nextPlaylist);
        p.add("genres", new JsonArray());
        p.add("tracks", new JsonArray());
        s.userPlaylists.put(p.get("id").getAsString(), p);
        return playlistSet(Arrays.asList(p), 0, 1);
    }

    @Implementation
    protected static int renamePlaylist(String id, String name, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        JsonObject p = state().userPlaylists.get(id);
        if (p == null) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_NOT_FOUND, "No such playlist");
            return -1;
        }
        p.addProperty("name", name);
        return 0;
    }

    @Implementation
    protected static int deletePlaylist(String id, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        return state().userPlaylists.remove(id) != null ? 0 : 1;
    }

    @Implementation
    protected static int addTracks(String id, String[] trackIds, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        JsonObject p = state().userPlaylists.get(id);
        if (p == null) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_NOT_FOUND, "No such playlist");
            return -1;
        }
        for (String t : trackIds) {
            if (!state().tracks.containsKey(t)) return 1;
            p.getAsJsonArray("tracks").add(t);
        }
        return 0;
    }

    @Implementation
    protected static int addTrackToPlaylist(String playlistId, String[] trackIds, RhapsodyException e) {
        return addTracks(playlistId, trackIds, e);
    }

    @Implementation
    protected static boolean checkTracks(String id, String[] trackIds, RhapsodyException e) {
        if (unauthorized(e)) return false;
        State s = state();
        for (String t : trackIds) {
            if (!s.libTracks.contains(t) && !s.libAlbums.contains(t) && !s.libArtists.contains(t) && !s.libStations.contains(t)) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ library and favourites

    @Implementation
    protected static int addItem(String id, String type, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        State s = state();
        Set<String> into;
        Map<String, JsonObject> catalog;
        switch (type) {
            case "album": into = s.libAlbums; catalog = s.albums; break;
            case "artist": into = s.libArtists; catalog = s.artists; break;
            case "station": into = s.libStations; catalog = s.stations; break;
            case "track": into = s.libTracks; catalog = s.tracks; break;
            default: return 1;
        }
        if (!catalog.containsKey(id)) {
            fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_NOT_FOUND, "No such " + type);
            return -1;
        }
        into.add(id);
        return 0;
    }

    @Implementation
    protected static int removeItem(String id, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        State s = state();
        boolean removed = s.libTracks.remove(id) | s.libAlbums.remove(id) | s.libArtists.remove(id) | s.libStations.remove(id);
        return removed ? 0 : 1;
    }

    @Implementation
    protected static int deleteItem(String id, RhapsodyException e) {
        return removeItem(id, e);
    }

    /** Empties a playlist of the user's. */
    @Implementation
    protected static int clearItem(String id, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        JsonObject p = state().userPlaylists.get(id);
        if (p == null) return 1;
        p.add("tracks", new JsonArray());
        return 0;
    }

    @Implementation
    protected static FavoriteDataSet getFavorites(TypeEnum type, int offset, int limit, boolean descending, RhapsodyException e) {
        if (unauthorized(e)) return null;
        List<String> ids = new ArrayList<>();
        for (String id : state().favorites) {
            if (type == TypeEnum.TRACK ? state().tracks.containsKey(id)
                    : type == TypeEnum.ALBUM ? state().albums.containsKey(id)
                    : type == TypeEnum.STATION ? state().stations.containsKey(id) : state().userPlaylists.containsKey(id)) ids.add(id);
        }
        if (descending) java.util.Collections.reverse(ids);
        FavoriteDataSet set = new FavoriteDataSet();
        MetaDataSet meta = new MetaDataSet();
        String[] pageIds = page(ids, offset, limit, String.class, meta);
        List<FavoriteData> favs = new ArrayList<>();
        for (String id : pageIds) {
            FavoriteData f = new FavoriteData();
            f.mId = id;
            f.mType = type.getValue();
            f.mbAcknowledged = true;
            favs.add(f);
        }
        set.setFavoriteData(favs.toArray(new FavoriteData[0]));
        if (type == TypeEnum.TRACK) set.setTrackData(trackSet(Arrays.asList(pageIds), 0, -1).getTrackData());
        if (type == TypeEnum.ALBUM) set.setAlbumData(albumSet(Arrays.asList(pageIds), 0, -1).getAlbumData());
        set.setMetaDataSet(meta);
        return set;
    }

    @Implementation
    protected static StatusDataSet isFavorite(String[] ids, RhapsodyException e) {
        if (unauthorized(e)) return null;
        StatusData[] out = new StatusData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = new StatusData();
            out[i].mId = ids[i];
            out[i].mbFavorite = state().favorites.contains(ids[i]);
        }
        StatusDataSet set = new StatusDataSet();
        set.setStatusData(out);
        return set;
    }

    @Implementation
    protected static FavoriteDataSet isAcknowledgedFavorite(String[] ids, RhapsodyException e) {
        if (unauthorized(e)) return null;
        FavoriteData[] out = new FavoriteData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (state().favorites.contains(ids[i])) {
                out[i] = new FavoriteData();
                out[i].mId = ids[i];
                out[i].mbAcknowledged = true;
            }
        }
        FavoriteDataSet set = new FavoriteDataSet();
        set.setFavoriteData(out);
        return set;
    }

    @Implementation
    protected static FavoriteDataSet isFavoriteAcknowledged(String[] ids, RhapsodyException e) {
        return isAcknowledgedFavorite(ids, e);
    }

    @Implementation
    protected static int addFavorite(String[] ids, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        State s = state();
        for (String id : ids) {
            if (!s.tracks.containsKey(id) && !s.albums.containsKey(id) && !s.stations.containsKey(id) && !s.userPlaylists.containsKey(id)) {
                fail(e, RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_NOT_FOUND, "No such item");
                return -1;
            }
            s.favorites.add(id);
        }
        return 0;
    }

    @Implementation
    protected static int removeFromFavorites(String[] ids, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        boolean removed = false;
        for (String id : ids) removed |= state().favorites.remove(id);
        return removed ? 0 : 1;
    }

    @Implementation
    protected static int sendFeedback(String[] ids, String context, int feedback, RhapsodyException e) {
        if (unauthorized(e)) return -1;
        return state().tracks.containsKey(ids[0]) ? 0 : 1;
    }

    // ------------------------------------------------------------------ search

    @Implementation
    protected static SearchDataSet search(String query, TypeEnum type, int offset, int limit, RhapsodyException e) {
        if (failed(e)) return null;
        State s = state();
        SearchData data = new SearchData();
        MetaDataSet meta = new MetaDataSet();
        List<String> ids = new ArrayList<>();
        Map<String, JsonObject> source = type == TypeEnum.ARTIST ? s.artists : type == TypeEnum.ALBUM ? s.albums
                : type == TypeEnum.PLAYLIST ? s.playlists : s.tracks;
        for (JsonObject o : source.values()) {
            if (matches(o.get("name").getAsString(), query)) ids.add(o.get("id").getAsString());
        }
        if (type == TypeEnum.ARTIST) {
            ArtistDataSet a = artistSet(ids, offset, limit);
            data.setArtistData(a.getArtistData());
            meta = a.getMetaDataSet();
        } else if (type == TypeEnum.ALBUM) {
            AlbumDataSet a = albumSet(ids, offset, limit);
            data.setAlbumData(a.getAlbumData());
            meta = a.getMetaDataSet();
        } else if (type == TypeEnum.PLAYLIST) {
            List<JsonObject> lists = new ArrayList<>();
            for (String id : ids) lists.add(s.playlists.get(id));
            PlaylistDataSet p = playlistSet(lists, offset, limit);
            data.setPlaylistData(p.getPlaylistData());
            meta = p.getMetaDataSet();
        } else {
            TrackDataSet t = trackSet(ids, offset, limit);
            data.setTrackData(t.getTrackData());
            meta = t.getMetaDataSet();
        }
        SearchDataSet set = new SearchDataSet();
        set.setSearchData(data);
        set.setMetaDataSet(meta);
        return set;
    }
}
