package stubs.tidal;

import com.solrovia.garrabex.sdk.tidal.Album;
import com.solrovia.garrabex.sdk.tidal.AlbumFilter;
import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.Artist;
import com.solrovia.garrabex.sdk.tidal.ArtistResultSet;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Contributor;
import com.solrovia.garrabex.sdk.tidal.ContributorResultSet;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.LoginData;
import com.solrovia.garrabex.sdk.tidal.MixData;
import com.solrovia.garrabex.sdk.tidal.MixResultSet;
import com.solrovia.garrabex.sdk.tidal.MixTrackData;
import com.solrovia.garrabex.sdk.tidal.MixTrackResultSet;
import com.solrovia.garrabex.sdk.tidal.Playback;
import com.solrovia.garrabex.sdk.tidal.Playlist;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.SearchAutoCompleteResultSet;
import com.solrovia.garrabex.sdk.tidal.Session;
import com.solrovia.garrabex.sdk.tidal.Subscriptions;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.sdk.tidal.TidalSoundQuality;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the native Tidal library (playfitidal) and the Tidal cloud behind
 * GarraBexTidalSDKJNI: a Robolectric shadow implementing its native methods in Java, answering
 * from stubs/test/resources/stubs/tidal/catalog.json. Sign-in takes a code that
 * {@link TidalSignInServer} issued for the catalog's account, with the PKCE verifier of that
 * sign-in page; anything else is refused. Refresh tokens it issued sign in again. The
 * subscription is the catalog's (FREE) unless a test calls {@link #setSubscription}. Browse,
 * search and favourites answer from the catalog, honour offset and limit, and favourites and
 * playlists change for the run; every playlist change gives the playlist a new eTag and refuses a
 * stale one. Stream URLs name the track and the quality.
 */
@Implements(className = "com.solrovia.garrabex.sdk.tidal.GarraBexTidalSDKJNI", isInAndroidSdk = false)
public class ShadowGarraBexTidalSDKJNI {

    private static JSONObject catalog;
    private static String accessToken;
    private static final Set<String> refreshTokens = new LinkedHashSet<>();
    private static String subscriptionType;
    private static String highestQuality;
    private static boolean initialized;
    private static Map<String, JSONObject> playlists;
    private static Set<String> userPlaylistIds;
    private static Set<Integer> favTracks;
    private static Set<Long> favAlbums;
    private static Set<Long> favArtists;
    private static Set<String> favPlaylists;
    private static final List<String> calls = new ArrayList<>();

    /** Signs out and restores the catalog's library, so each test starts afresh. */
    public static synchronized void reset() {
        accessToken = null;
        refreshTokens.clear();
        subscriptionType = null;
        highestQuality = null;
        initialized = false;
        playlists = null;
        userPlaylistIds = null;
        favTracks = null;
        favAlbums = null;
        favArtists = null;
        favPlaylists = null;
        calls.clear();
    }

    /** Only a test's own call gives the stand-in account another subscription. */
    public static synchronized void setSubscription(String type, String highestSoundQuality) {
        subscriptionType = type;
        highestQuality = highestSoundQuality;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized boolean isSignedIn() {
        return accessToken != null;
    }

    /** The requests made so far, e.g. "searchTracks:sinner:0:20". */
    public static synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    static synchronized JSONObject catalog() {
        if (catalog == null) {
            try (InputStream in = ShadowGarraBexTidalSDKJNI.class.getResourceAsStream("/stubs/tidal/catalog.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                catalog = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Tidal catalog unreadable", e);
            }
        }
        return catalog;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject account() {
        return catalog().optJSONObject("account");
    }

    //region library state

    private static Map<String, JSONObject> playlists() {
        if (playlists == null) {
            playlists = new LinkedHashMap<>();
            userPlaylistIds = new LinkedHashSet<>();
            JSONArray list = catalog().optJSONArray("playlists");
            for (int i = 0; i < list.length(); i++) {
                JSONObject copy = copy(list.optJSONObject(i));
                put(copy, "etag", "1");
                playlists.put(copy.optString("uuid"), copy);
            }
            JSONArray own = catalog().optJSONArray("userPlaylists");
            for (int i = 0; i < own.length(); i++) {
                JSONObject copy = copy(own.optJSONObject(i));
                put(copy, "etag", "1");
                playlists.put(copy.optString("uuid"), copy);
                userPlaylistIds.add(copy.optString("uuid"));
            }
        }
        return playlists;
    }

    private static void loadFavorites() {
        if (favTracks == null) {
            JSONObject fav = catalog().optJSONObject("favorites");
            favTracks = new LinkedHashSet<>();
            favAlbums = new LinkedHashSet<>();
            favArtists = new LinkedHashSet<>();
            favPlaylists = new LinkedHashSet<>();
            JSONArray a = fav.optJSONArray("tracks");
            for (int i = 0; i < a.length(); i++) favTracks.add(a.optInt(i));
            a = fav.optJSONArray("albums");
            for (int i = 0; i < a.length(); i++) favAlbums.add(a.optLong(i));
            a = fav.optJSONArray("artists");
            for (int i = 0; i < a.length(); i++) favArtists.add(a.optLong(i));
            a = fav.optJSONArray("playlists");
            for (int i = 0; i < a.length(); i++) favPlaylists.add(a.optString(i));
        }
    }

    private static JSONObject find(String list, String key, Object id) {
        JSONArray a = catalog().optJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(a.optJSONObject(i).opt(key)).equals(String.valueOf(id))) {
                return a.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean signedIn(TidalException data) {
        if (accessToken == null) {
            data.setErrorEnum(TidalResult.GARRABEX_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID);
            return false;
        }
        return true;
    }

    private static void fail(TidalException data, TidalResult result) {
        data.setErrorEnum(result);
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }
    //endregion

    //region model building

    private static Artist artist(long id) {
        JSONObject a = find("artists", "id", id);
        if (a == null) return null;
        Artist artist = new Artist();
        artist.setId(a.optLong("id"));
        artist.setName(a.optString("name"));
        artist.setPicture(a.optString("picture"));
        return artist;
    }

    private static Album album(long id) {
        JSONObject a = find("albums", "id", id);
        if (a == null) return null;
        Album album = new Album();
        album.setId(a.optLong("id"));
        album.setTitle(a.optString("title"));
        album.setCover(a.optString("cover"));
        album.setType(a.optString("type"));
        album.setArtist(artist(a.optLong("artist")));
        album.setArtists(new Artist[]{artist(a.optLong("artist"))});
        album.setNumberOfTracks(a.optJSONArray("tracks").length());
        album.setTrackSoundQuality(TidalSoundQuality.valueOf(a.optString("audioQuality")).ordinal());
        album.setAllowStreaming(true);
        album.setStreamReady(true);
        return album;
    }

    private static <T extends Track> T fill(T track, JSONObject t) {
        track.setId(t.optInt("id"));
        track.setTitle(t.optString("title"));
        track.setDuration(t.optLong("duration"));
        track.setAlbum(album(t.optLong("album")));
        track.setArtist(artist(t.optLong("artist")));
        track.setArtists(new Artist[]{artist(t.optLong("artist"))});
        track.setTrackSoundQuality(TidalSoundQuality.valueOf(t.optString("audioQuality")).ordinal());
        track.setAllowStreaming(true);
        track.setStreamReady(true);
        return track;
    }

    private static Track track(int id) {
        JSONObject t = find("tracks", "id", id);
        return t == null ? null : fill(new Track(), t);
    }

    private static Playlist playlist(JSONObject p) {
        Playlist playlist = new Playlist();
        playlist.setId(p.optInt("id"));
        playlist.setUuid(p.optString("uuid"));
        playlist.setTitle(p.optString("title"));
        playlist.setDescription(p.optString("description"));
        playlist.setImage(p.optString("image"));
        playlist.setCreator(p.optString("creator"));
        playlist.setETag(p.optString("etag"));
        JSONArray tracks = p.optJSONArray("tracks");
        playlist.setNumberOfTracks(tracks.length());
        long duration = 0;
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = find("tracks", "id", tracks.optInt(i));
            duration += t != null ? t.optLong("duration") : 0;
        }
        playlist.setDuration(duration);
        return playlist;
    }

    private static <T> List<T> page(List<T> all, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = limit < 0 ? all.size() : Math.min(all.size(), from + limit);
        return new ArrayList<>(all.subList(from, to));
    }

    private static TrackResultSet tracks(List<Integer> ids, String offset, String limit) {
        List<Track> all = new ArrayList<>();
        for (int id : ids) {
            Track t = track(id);
            if (t != null) all.add(t);
        }
        List<Track> page = page(all, num(offset), num(limit));
        TrackResultSet set = new TrackResultSet();
        set.setTracks(page.toArray(new Track[0]));
        set.setOffset(num(offset));
        set.setLimit(num(limit));
        set.setTotalNumberOfItems(all.size());
        return set;
    }

    private static AlbumResultSet albums(List<Long> ids, String offset, String limit) {
        List<Album> all = new ArrayList<>();
        for (long id : ids) {
            Album a = album(id);
            if (a != null) all.add(a);
        }
        AlbumResultSet set = new AlbumResultSet();
        set.setAlbums(page(all, num(offset), num(limit)).toArray(new Album[0]));
        set.setOffset(num(offset));
        set.setLimit(num(limit));
        set.setTotalNumberOfItems(all.size());
        return set;
    }

    private static ArtistResultSet artists(List<Long> ids, String offset, String limit) {
        List<Artist> all = new ArrayList<>();
        for (long id : ids) {
            Artist a = artist(id);
            if (a != null) all.add(a);
        }
        ArtistResultSet set = new ArtistResultSet();
        set.setArtists(page(all, num(offset), num(limit)).toArray(new Artist[0]));
        set.setOffset(num(offset));
        set.setLimit(num(limit));
        set.setTotalNumberOfItems(all.size());
        return set;
    }

    private static PlaylistResultSet playlistSet(List<String> uuids, String offset, String limit) {
        List<Playlist> all = new ArrayList<>();
        for (String uuid : uuids) {
            JSONObject p = playlists().get(uuid);
            if (p != null) all.add(playlist(p));
        }
        PlaylistResultSet set = new PlaylistResultSet();
        set.setPlaylists(page(all, num(offset), num(limit)).toArray(new Playlist[0]));
        set.setOffset(num(offset));
        set.setLimit(num(limit));
        set.setTotalNumberOfItems(all.size());
        return set;
    }

    private static List<Integer> intList(JSONArray a) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optInt(i));
        return list;
    }

    private static List<Long> longList(JSONArray a) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optLong(i));
        return list;
    }

    private static List<String> stringList(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optString(i));
        return list;
    }

    private static JSONObject browse(int categoryOrdinal, String id) {
        return catalog().optJSONObject("browse").optJSONObject(BrowseCategory.values()[categoryOrdinal].name() + "/" + id);
    }

    private static boolean matches(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
    //endregion

    //region session

    @Implementation
    protected static synchronized void initNative(String clientId, String clientSecret, int sessionTdType, String sessionStorageDir) {
        calls.add("init:" + clientId);
        initialized = true;
    }

    @Implementation
    protected static synchronized LoginData loginNative(String userName, String password, TidalException data) {
        String challenge = TidalSignInServer.challengeFor(userName);
        if (challenge == null || password == null || !challenge.equals(s256(password))) {
            fail(data, TidalResult.GARRABEX_TIDAL_INVALID_CREDENTIALS);
            return null;
        }
        TidalSignInServer.consume(userName);
        return issueTokens();
    }

    @Implementation
    protected static synchronized LoginData reAuthenticateNative(String refToken, TidalException data) {
        if (refToken == null || !refreshTokens.contains(refToken)) {
            fail(data, TidalResult.GARRABEX_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID);
            return null;
        }
        LoginData login = issueTokens();
        login.setRefreshToken(refToken);
        return login;
    }

    private static LoginData issueTokens() {
        accessToken = "tidal-access-" + UUID.randomUUID();
        String refresh = "tidal-refresh-" + UUID.randomUUID();
        refreshTokens.add(refresh);
        LoginData login = new LoginData();
        login.setAccessToken(accessToken);
        login.setRefreshToken(refresh);
        login.setUserId(account().optLong("userId"));
        login.setUserName(account().optString("username"));
        login.setCountryCode(account().optString("countryCode"));
        return login;
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static synchronized void logoutNative(TidalException data) {
        if (signedIn(data)) {
            accessToken = null;
            refreshTokens.clear();
        }
    }

    @Implementation
    protected static synchronized Session getCurrentSessionDetailsNative(TidalException data) {
        if (!signedIn(data)) return null;
        Session session = new Session();
        session.setSessionId(accessToken);
        session.setUserId(account().optLong("userId"));
        session.setCountryCode(account().optString("countryCode"));
        session.setLimited(false);
        return session;
    }

    @Implementation
    protected static synchronized Subscriptions getSubscriptionsNative(TidalException data) {
        if (!signedIn(data)) return null;
        Subscriptions subscriptions = new Subscriptions();
        JSONObject sub = catalog().optJSONObject("subscription");
        subscriptions.setType(subscriptionType != null ? subscriptionType : sub.optString("type"));
        subscriptions.setHighestSoundQuality(subscriptionType != null ? highestQuality
                : (sub.isNull("highestSoundQuality") ? null : sub.optString("highestSoundQuality")));
        subscriptions.setStatus("ACTIVE");
        return subscriptions;
    }
    //endregion

    //region browse

    @Implementation
    protected static synchronized GenreResultSet getTypeListNative(String offset, String limit, int categoryOrdinal, TidalException data) {
        if (!signedIn(data)) return null;
        calls.add("getTypeList:" + BrowseCategory.values()[categoryOrdinal] + ":" + offset + ":" + limit);
        JSONArray list = catalog().optJSONObject("genres").optJSONArray(BrowseCategory.values()[categoryOrdinal].name());
        List<Genre> all = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject g = list.optJSONObject(i);
            Genre genre = new Genre();
            genre.setName(g.optString("name"));
            genre.setPath(g.optString("path"));
            genre.setImage(g.optString("image"));
            genre.setHasTracks(g.optBoolean("hasTracks"));
            genre.setHasAlbums(g.optBoolean("hasAlbums"));
            genre.setHasPlaylists(g.optBoolean("hasPlaylists"));
            all.add(genre);
        }
        GenreResultSet set = new GenreResultSet();
        set.setGenres(page(all, num(offset), num(limit)).toArray(new Genre[0]));
        set.setOffset(num(offset));
        set.setLimit(num(limit));
        set.setTotalNumberOfItems(all.size());
        return set;
    }

    @Implementation
    protected static synchronized TrackResultSet getTrackByTypeNative(String offset, String limit, String id, int categoryOrdinal, TidalException data) {
        if (!signedIn(data)) return null;
        JSONObject b = browse(categoryOrdinal, id);
        if (b == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        return tracks(intList(b.optJSONArray("tracks")), offset, limit);
    }

    @Implementation
    protected static synchronized AlbumResultSet getAlbumForTypeNative(String offset, String limit, int type, String id, TidalException data) {
        if (!signedIn(data)) return null;
        JSONObject b = browse(type, id);
        if (b == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        return albums(longList(b.optJSONArray("albums")), offset, limit);
    }

    @Implementation
    protected static synchronized PlaylistResultSet getPlaylistForTypeNative(String offset, String limit, String id, int categoryOrdinal, TidalException data) {
        if (!signedIn(data)) return null;
        JSONObject b = browse(categoryOrdinal, id);
        if (b == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        return playlistSet(stringList(b.optJSONArray("playlists")), offset, limit);
    }

    @Implementation
    protected static synchronized TrackResultSet getAlbumTrackNative(String offset, String limit, String id, TidalException data) {
        if (!signedIn(data)) return null;
        JSONObject a = find("albums", "id", id);
        if (a == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        return tracks(intList(a.optJSONArray("tracks")), offset, limit);
    }

    @Implementation
    protected static synchronized AlbumResultSet getAlbumByArtistNative(int filterOrdinal, String artistId, String offset, String limit, TidalException data) {
        if (!signedIn(data)) return null;
        AlbumFilter filter = AlbumFilter.values()[filterOrdinal];
        List<Long> ids = new ArrayList<>();
        JSONArray a = catalog().optJSONArray("albums");
        for (int i = 0; i < a.length(); i++) {
            JSONObject album = a.optJSONObject(i);
            String type = album.optString("type");
            boolean wanted = filter == AlbumFilter.ALBUMS ? type.equals("ALBUM")
                    : filter == AlbumFilter.EPS_AND_SINGLES ? (type.equals("EP") || type.equals("SINGLE")) : type.equals("COMPILATION");
            if (album.optString("artist").equals(artistId) && wanted) ids.add(album.optLong("id"));
        }
        return albums(ids, offset, limit);
    }

    @Implementation
    protected static synchronized TrackResultSet getTopTracksForArtistNative(String offset, String limit, String artistId, TidalException data) {
        if (!signedIn(data)) return null;
        List<Integer> ids = new ArrayList<>();
        JSONArray a = catalog().optJSONArray("tracks");
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i).optString("artist").equals(artistId)) ids.add(a.optJSONObject(i).optInt("id"));
        }
        return tracks(ids, offset, limit);
    }

    @Implementation
    protected static synchronized TrackResultSet getTrackRadioNative(String offset, String limit, String id, TidalException data) {
        if (!signedIn(data)) return null;
        JSONObject t = find("tracks", "id", id);
        if (t == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        return getTopTracksForArtistNative(offset, limit, t.optString("artist"), data);
    }

    @Implementation
    protected static synchronized Track getTrackDetailsNative(String id, TidalException data) {
        if (!signedIn(data)) return null;
        Track t = track(num(id));
        if (t == null) fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
        return t;
    }

    @Implementation
    protected static synchronized ContributorResultSet getTrackContributorNative(String offset, String limit, String id, TidalException data) {
        if (!signedIn(data)) return null;
        JSONArray list = catalog().optJSONObject("contributors").optJSONArray(id);
        List<Contributor> all = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            Contributor c = new Contributor();
            c.setName(list.optJSONObject(i).optString("name"));
            c.setRole(list.optJSONObject(i).optString("role"));
            all.add(c);
        }
        ContributorResultSet set = new ContributorResultSet();
        set.setContributors(page(all, num(offset), num(limit)).toArray(new Contributor[0]));
        set.setOffset(num(offset));
        set.setLimit(num(limit));
        set.setTotalNumberOfItems(all.size());
        return set;
    }

    @Implementation
    protected static synchronized MixResultSet getMixesNative(String locale, TidalException data) {
        if (!signedIn(data)) return null;
        JSONArray list = catalog().optJSONArray("mixes");
        List<MixData> all = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            MixData mix = new MixData();
            mix.setId(m.optString("id"));
            mix.setTitle(m.optString("title"));
            mix.setSubTitle(m.optString("subTitle"));
            List<Artist> artists = new ArrayList<>();
            for (long a : longList(m.optJSONArray("artists"))) artists.add(artist(a));
            mix.setArtists(artists.toArray(new Artist[0]));
            MixData.MixImageInfo info = new MixData.MixImageInfo();
            info.setSmallImage(image(m.optString("id"), 320));
            info.setMediumImage(image(m.optString("id"), 640));
            info.setLargeImage(image(m.optString("id"), 1500));
            mix.setMixImageInfo(info);
            all.add(mix);
        }
        MixResultSet set = new MixResultSet();
        set.setMixData(all.toArray(new MixData[0]));
        set.setTotalNumberOfItems(all.size());
        set.setLimit(all.size());
        return set;
    }

    private static MixData.MixImage image(String mixId, int edge) {
        MixData.MixImage image = new MixData.MixImage();
        image.setUrl("http://127.0.0.1/tidal/mix/" + mixId + "/" + edge + ".jpg");
        image.setWidth(edge);
        image.setHeight(edge);
        return image;
    }

    @Implementation
    protected static synchronized MixTrackResultSet getMixTracksNative(String id, String etag, TidalException data) {
        if (!signedIn(data)) return null;
        JSONObject mix = find("mixes", "id", id);
        if (mix == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        List<MixTrackData> all = new ArrayList<>();
        for (int trackId : intList(mix.optJSONArray("tracks"))) {
            JSONObject t = find("tracks", "id", trackId);
            if (t != null) all.add(fill(new MixTrackData(), t));
        }
        MixTrackResultSet set = new MixTrackResultSet();
        set.setMixTrackData(all.toArray(new MixTrackData[0]));
        set.setTotalNumberOfItems(all.size());
        set.setLimit(all.size());
        set.setEtag("1");
        return set;
    }

    @Implementation
    protected static synchronized Playback getPlaybackTrackUrlNative(String id, int streamModeOrdinal, int assetPresentationOrdinal, int trackSoundQualityOrdinal, TidalException data) {
        if (!signedIn(data)) return null;
        if (find("tracks", "id", id) == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_TRACK_IS_NOT_VALID);
            return null;
        }
        TidalSoundQuality quality = TidalSoundQuality.values()[trackSoundQualityOrdinal];
        calls.add("getPlayback:" + id + ":" + quality);
        Playback playback = new Playback();
        playback.setTrackId(num(id));
        playback.setAssetPresentation(assetPresentationOrdinal);
        playback.setTrackSoundQuality(trackSoundQualityOrdinal);
        playback.setCodec(quality == TidalSoundQuality.LOW || quality == TidalSoundQuality.HIGH ? "AAC" : "FLAC");
        playback.setUrls(new String[]{catalog().optString("streamBase") + "/" + id + "?quality=" + quality.getValue()});
        return playback;
    }
    //endregion

    //region search

    private static List<Integer> searchTrackIds(String query) {
        List<Integer> ids = new ArrayList<>();
        JSONArray a = catalog().optJSONArray("tracks");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            JSONObject artist = find("artists", "id", t.optLong("artist"));
            if (matches(t.optString("title"), query) || (artist != null && matches(artist.optString("name"), query))) ids.add(t.optInt("id"));
        }
        return ids;
    }

    private static List<Long> searchAlbumIds(String query) {
        List<Long> ids = new ArrayList<>();
        JSONArray a = catalog().optJSONArray("albums");
        for (int i = 0; i < a.length(); i++) {
            if (matches(a.optJSONObject(i).optString("title"), query)) ids.add(a.optJSONObject(i).optLong("id"));
        }
        return ids;
    }

    private static List<Long> searchArtistIds(String query) {
        List<Long> ids = new ArrayList<>();
        JSONArray a = catalog().optJSONArray("artists");
        for (int i = 0; i < a.length(); i++) {
            if (matches(a.optJSONObject(i).optString("name"), query)) ids.add(a.optJSONObject(i).optLong("id"));
        }
        return ids;
    }

    private static List<String> searchPlaylistIds(String query) {
        List<String> ids = new ArrayList<>();
        for (JSONObject p : playlists().values()) {
            if (matches(p.optString("title"), query)) ids.add(p.optString("uuid"));
        }
        return ids;
    }

    @Implementation
    protected static synchronized TrackResultSet searchTracksNative(String offset, String limit, String query, TidalException data) {
        if (!signedIn(data)) return null;
        calls.add("searchTracks:" + query + ":" + offset + ":" + limit);
        return tracks(searchTrackIds(query), offset, limit);
    }

    @Implementation
    protected static synchronized AlbumResultSet searchAlbumsNative(String offset, String limit, String query, TidalException data) {
        if (!signedIn(data)) return null;
        return albums(searchAlbumIds(query), offset, limit);
    }

    @Implementation
    protected static synchronized ArtistResultSet searchArtistsNative(String offset, String limit, String query, TidalException data) {
        if (!signedIn(data)) return null;
        return artists(searchArtistIds(query), offset, limit);
    }

    @Implementation
    protected static synchronized PlaylistResultSet searchPlaylistsNative(String offset, String limit, String query, TidalException data) {
        if (!signedIn(data)) return null;
        return playlistSet(searchPlaylistIds(query), offset, limit);
    }

    @Implementation
    protected static synchronized SearchAutoCompleteResultSet searchAutoCompleteNative(String offset, String limit, String query, String types, String includePlaylists, TidalException data) {
        if (!signedIn(data)) return null;
        SearchAutoCompleteResultSet set = new SearchAutoCompleteResultSet();
        set.setTracks(tracks(searchTrackIds(query), offset, limit));
        set.setAlbums(albums(searchAlbumIds(query), offset, limit));
        set.setArtists(artists(searchArtistIds(query), offset, limit));
        if (Boolean.parseBoolean(includePlaylists)) set.setPlaylists(playlistSet(searchPlaylistIds(query), offset, limit));
        return set;
    }
    //endregion

    //region favourites

    @Implementation
    protected static synchronized TrackResultSet getFavoriteTrackssNative(int orderOrdinal, int tidalSortFieldOrdinal, int sortDirectionOrdinal, String offset, String limit, TidalException data) {
        if (!signedIn(data)) return null;
        loadFavorites();
        return tracks(new ArrayList<>(favTracks), offset, limit);
    }

    @Implementation
    protected static synchronized AlbumResultSet getFavoriteAlbumsNative(int orderOrdinal, int albumSortEnumOrdinal, int sortDirectionOrdinal, String offset, String limit, TidalException data) {
        if (!signedIn(data)) return null;
        loadFavorites();
        return albums(new ArrayList<>(favAlbums), offset, limit);
    }

    @Implementation
    protected static synchronized ArtistResultSet getFavoriteArtistsNative(int orderOrdinal, int artistSortEnumOrdinal, int sortDirectionOrdinal, String offset, String limit, TidalException data) {
        if (!signedIn(data)) return null;
        loadFavorites();
        return artists(new ArrayList<>(favArtists), offset, limit);
    }

    @Implementation
    protected static synchronized PlaylistResultSet getFavoritePlaylistNative(int orderOrdinal, int playlistSortEnumOrdinal, int sortDirectionOrdinal, String offset, String limit, TidalException data) {
        if (!signedIn(data)) return null;
        loadFavorites();
        return playlistSet(new ArrayList<>(favPlaylists), offset, limit);
    }

    @Implementation
    protected static synchronized boolean isFavoriteTrackNative(int id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        return favTracks.contains(id);
    }

    @Implementation
    protected static synchronized boolean isFavoriteAlbumNative(long id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        return favAlbums.contains(id);
    }

    @Implementation
    protected static synchronized boolean isFavoriteArtistNative(long id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        return favArtists.contains(id);
    }

    @Implementation
    protected static synchronized boolean isFavoritePlaylistNative(String id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        return favPlaylists.contains(id);
    }

    @Implementation
    protected static synchronized boolean addTrackToFavoriteNative(String id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        if (find("tracks", "id", id) == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return false;
        }
        return favTracks.add(num(id));
    }

    @Implementation
    protected static synchronized boolean removeTrackFromFavoritesNative(String id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        return favTracks.remove(num(id));
    }

    @Implementation
    protected static synchronized boolean addAlbumToFavoriteNative(String id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        if (find("albums", "id", id) == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return false;
        }
        return favAlbums.add(Long.parseLong(id));
    }

    @Implementation
    protected static synchronized boolean removeAlbumFromFavoritesNative(String id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        return favAlbums.remove(Long.parseLong(id));
    }

    @Implementation
    protected static synchronized boolean addArtistToFavoriteNative(String id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        if (find("artists", "id", id) == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return false;
        }
        return favArtists.add(Long.parseLong(id));
    }

    @Implementation
    protected static synchronized boolean removeArtistFromFavoritesNative(String id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        return favArtists.remove(Long.parseLong(id));
    }

    @Implementation
    protected static synchronized boolean addPlaylistToFavoriteNative(String id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        if (!playlists().containsKey(id)) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return false;
        }
        return favPlaylists.add(id);
    }

    @Implementation
    protected static synchronized boolean removePlaylistFromFavoritesNative(String id, TidalException data) {
        if (!signedIn(data)) return false;
        loadFavorites();
        return favPlaylists.remove(id);
    }
    //endregion

    //region playlists

    @Implementation
    protected static synchronized PlaylistResultSet getUserPlaylistsNative(String offset, String limit, int playlistSortFieldOrdinal, int sortOrderOrdinal, TidalException data) {
        if (!signedIn(data)) return null;
        playlists();
        return playlistSet(new ArrayList<>(userPlaylistIds), offset, limit);
    }

    @Implementation
    protected static synchronized Playlist getPlaylistDetailsNative(String id, TidalException data) {
        if (!signedIn(data)) return null;
        JSONObject p = playlists().get(id);
        if (p == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        return playlist(p);
    }

    @Implementation
    protected static synchronized TrackResultSet getPlaylistTrackNative(String id, String offset, String limit, int tidalSortFieldOrdinal, int sortOrder, TidalException data) {
        if (!signedIn(data)) return null;
        JSONObject p = playlists().get(id);
        if (p == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        TrackResultSet set = tracks(intList(p.optJSONArray("tracks")), offset, limit);
        set.setEtag(p.optString("etag"));
        return set;
    }

    @Implementation
    protected static synchronized Playlist createPlaylistNative(String title, String description, TidalException data) {
        if (!signedIn(data)) return null;
        if (title == null || title.trim().isEmpty()) {
            fail(data, TidalResult.GARRABEX_TIDAL_INVALID_PARAMS);
            return null;
        }
        JSONObject p = new JSONObject();
        put(p, "uuid", "my-pl-" + UUID.randomUUID());
        put(p, "id", 900 + playlists().size());
        put(p, "title", title);
        put(p, "description", description);
        put(p, "image", "");
        put(p, "creator", account().optString("username"));
        put(p, "tracks", new JSONArray());
        put(p, "etag", "1");
        playlists().put(p.optString("uuid"), p);
        userPlaylistIds.add(p.optString("uuid"));
        return playlist(p);
    }

    /** The user's own playlist, when the eTag is current; otherwise the error is set. */
    private static JSONObject editable(String id, String eTag, TidalException data) {
        if (!signedIn(data)) return null;
        JSONObject p = playlists().get(id);
        if (p == null || !userPlaylistIds.contains(id)) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        if (eTag != null && !eTag.isEmpty() && !eTag.equals(p.optString("etag"))) {
            fail(data, TidalResult.GARRABEX_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION);
            return null;
        }
        return p;
    }

    private static String bump(JSONObject p) {
        put(p, "etag", String.valueOf(Integer.parseInt(p.optString("etag")) + 1));
        return p.optString("etag");
    }

    private static String insert(JSONObject p, List<Integer> ids, int position) {
        JSONArray tracks = p.optJSONArray("tracks");
        List<Integer> list = intList(tracks);
        int at = Math.max(0, Math.min(position, list.size()));
        list.addAll(at, ids);
        put(p, "tracks", new JSONArray(list));
        return bump(p);
    }

    @Implementation
    protected static synchronized boolean updatePlaylistNative(String id, String newTitle, String newDesc, TidalException data) {
        JSONObject p = editable(id, null, data);
        if (p == null) return false;
        put(p, "title", newTitle);
        put(p, "description", newDesc);
        bump(p);
        return true;
    }

    @Implementation
    protected static synchronized boolean deletePlaylistNative(String id, String eTag, TidalException data) {
        JSONObject p = editable(id, eTag, data);
        if (p == null) return false;
        playlists().remove(id);
        userPlaylistIds.remove(id);
        return true;
    }

    @Implementation
    protected static synchronized String addTracksInPlaylistNative(String id, String tracks, String position, String eTag, TidalException data) {
        JSONObject p = editable(id, eTag, data);
        if (p == null) return null;
        List<Integer> ids = new ArrayList<>();
        for (String t : tracks.split(",")) {
            if (find("tracks", "id", t.trim()) == null) {
                fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
                return null;
            }
            ids.add(num(t.trim()));
        }
        return insert(p, ids, num(position));
    }

    @Implementation
    protected static synchronized String addAlbumTracksToPlaylistNative(String albumId, String intoPlaylistUuid, String etag, TidalException data) {
        JSONObject p = editable(intoPlaylistUuid, etag, data);
        if (p == null) return null;
        JSONObject album = find("albums", "id", albumId);
        if (album == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        return insert(p, intList(album.optJSONArray("tracks")), Integer.MAX_VALUE);
    }

    @Implementation
    protected static synchronized String addPlaylistTracksToPlaylistNative(String sourcePlaylistUuid, String intoPlaylistUuid, String etag, TidalException data) {
        JSONObject p = editable(sourcePlaylistUuid, etag, data);
        if (p == null) return null;
        JSONObject from = playlists().get(intoPlaylistUuid);
        if (from == null) {
            fail(data, TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND);
            return null;
        }
        return insert(p, intList(from.optJSONArray("tracks")), Integer.MAX_VALUE);
    }

    @Implementation
    protected static synchronized String deleteTracksFromPlaylistNative(String id, String position, String eTag, TidalException data) {
        JSONObject p = editable(id, eTag, data);
        if (p == null) return null;
        List<Integer> list = intList(p.optJSONArray("tracks"));
        int at = num(position);
        if (at < 0 || at >= list.size()) {
            fail(data, TidalResult.GARRABEX_TIDAL_INVALID_PARAMS);
            return null;
        }
        list.remove(at);
        put(p, "tracks", new JSONArray(list));
        return bump(p);
    }

    @Implementation
    protected static synchronized String moveTracksInPlaylistNative(String id, String trackIds, String newTrackPosition, String eTag, TidalException data) {
        JSONObject p = editable(id, eTag, data);
        if (p == null) return null;
        List<Integer> list = intList(p.optJSONArray("tracks"));
        int from = num(trackIds.split(",")[0].trim());
        int to = num(newTrackPosition);
        if (from < 0 || from >= list.size() || to < 0 || to > list.size()) {
            fail(data, TidalResult.GARRABEX_TIDAL_INVALID_PARAMS);
            return null;
        }
        Integer moved = list.remove(from);
        list.add(Math.min(to, list.size()), moved);
        put(p, "tracks", new JSONArray(list));
        return bump(p);
    }
    //endregion
}
