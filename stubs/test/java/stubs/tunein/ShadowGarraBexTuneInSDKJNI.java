package stubs.tunein;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrovia.garrabex.sdk.tunein.GarraBexTuneInSDKJNI;
import com.solrovia.garrabex.sdk.tunein.models.Actions;
import com.solrovia.garrabex.sdk.tunein.models.Behaviors;
import com.solrovia.garrabex.sdk.tunein.models.Browse;
import com.solrovia.garrabex.sdk.tunein.models.Child;
import com.solrovia.garrabex.sdk.tunein.models.DefaultBehavior;
import com.solrovia.garrabex.sdk.tunein.models.BrowseDataSet;
import com.solrovia.garrabex.sdk.tunein.models.FavoritesDataSet;
import com.solrovia.garrabex.sdk.tunein.models.Follow;
import com.solrovia.garrabex.sdk.tunein.models.Header;
import com.solrovia.garrabex.sdk.tunein.models.Item;
import com.solrovia.garrabex.sdk.tunein.models.MediaEndPoint;
import com.solrovia.garrabex.sdk.tunein.models.MediaEndPointDataSet;
import com.solrovia.garrabex.sdk.tunein.models.NowPlayingDataSet;
import com.solrovia.garrabex.sdk.tunein.models.Play;
import com.solrovia.garrabex.sdk.tunein.models.Primary;
import com.solrovia.garrabex.sdk.tunein.models.ProfileDataSet;
import com.solrovia.garrabex.sdk.tunein.models.SearchDataSet;
import com.solrovia.garrabex.sdk.tunein.models.TuneInException;
import com.solrovia.garrabex.sdk.tunein.models.UserData;
import com.solrovia.garrabex.sdk.tunein.models.UserInfo;
import com.solrovia.garrabex.sdk.tunein.models.Properties;
import com.solrovia.garrabex.sdk.tunein.models.UserInfoDataSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the natives of GarraBexTuneInSDKJNI (the maker's playfitunein library and the
 * TuneIn directory behind it). Answers from stubs/tunein/catalog.json: browse lists the categories
 * (an entry with an "action" is a child with that default behaviour, a "Search" one searching for its
 * title) and a category's stations (url "category?offset=N&count=M" pages) as the children of one
 * container item, as the screens list them; search matches titles, favourites change for
 * the run (a station's profile tells whether it is followed), the media end point and the now-playing header name the chosen station, and tokens are issued only for the
 * catalog's authorisation code. Error codes are TuneInErrorCode's: 401 unauthorised, 404 unknown
 * id, -3 partner not supported.
 */
@Implements(GarraBexTuneInSDKJNI.class)
public class ShadowGarraBexTuneInSDKJNI {

    private static JsonObject catalog;
    private static final Set<String> favorites = new LinkedHashSet<>();
    private static String accessToken;
    private static String refreshToken;
    private static int tokenCount;

    /** Clears the run's state: favourites and the signed-in tokens. */
    public static void reset() {
        favorites.clear();
        accessToken = null;
        refreshToken = null;
    }

    private static JsonObject c() {
        if (catalog == null) {
            try (Reader r = new InputStreamReader(ShadowGarraBexTuneInSDKJNI.class
                    .getResourceAsStream("/stubs/tunein/catalog.json"), StandardCharsets.UTF_8)) {
                catalog = JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("stubs/tunein/catalog.json", e);
            }
        }
        return catalog;
    }

    private static JsonArray stations() {
        return c().getAsJsonArray("stations");
    }

    private static JsonObject station(String guideId) {
        for (JsonElement e : stations()) {
            if (e.getAsJsonObject().get("guideId").getAsString().equals(guideId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static Item toItem(JsonObject o, int index, boolean container) {
        Item item = new Item();
        item.setGuideId(o.get("guideId").getAsString());
        item.setTitle(o.get("title").getAsString());
        item.setIndex(index);
        Actions actions = new Actions();
        if (container) {
            item.setType("Container");
            // an entry with an action of its own (a search term) has nothing to browse
            if (o.has("url")) {
                Browse browse = new Browse();
                browse.setCanBrowse(true);
                browse.setGuideId(o.get("guideId").getAsString());
                browse.setUrl(o.get("url").getAsString());
                actions.setBrowse(browse);
            }
        } else {
            item.setType(o.get("type").getAsString());
            Play play = new Play();
            play.setCanPlay(true);
            play.setGuideId(o.get("guideId").getAsString());
            play.setPlayUrl(streamUrl(o.get("guideId").getAsString()));
            actions.setPlay(play);
        }
        item.setActions(actions);
        // the entry as the one child the TuneIn lists show (the item's own title stays unshown)
        Child child = new Child();
        child.setGuideId(item.getGuideId());
        child.setTitle(item.getTitle());
        child.setIsTitleVisible(true);
        child.setType(item.getType());
        child.setActions(actions);
        DefaultBehavior behavior = new DefaultBehavior();
        behavior.setActionName(o.has("action") ? o.get("action").getAsString() : container ? "Browse" : "Play");
        Behaviors behaviors = new Behaviors();
        behaviors.setDefaultBehavior(behavior);
        child.setBehaviors(behaviors);
        item.setChilds(new Child[]{child});
        item.setChildCount(1);
        return item;
    }

    private static String streamUrl(String guideId) {
        return "http://127.0.0.1/tunein/stream/" + guideId + ".m3u";
    }

    private static int param(String url, String name, int fallback) {
        int q = url.indexOf('?');
        if (q < 0) {
            return fallback;
        }
        for (String kv : url.substring(q + 1).split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2 && p[0].equals(name)) {
                return Integer.parseInt(p[1]);
            }
        }
        return fallback;
    }

    private static void fail(TuneInException exception, int code) {
        if (exception != null) {
            exception.setTuneInErrorEnum(code);
        }
    }

    @Implementation
    protected void initializeNative(String partnerId, String latlon, String version, String serial, TuneInException exception) {
        setPartnerIdNative(partnerId, exception);
    }

    @Implementation
    protected void setPartnerIdNative(String partnerId, TuneInException exception) {
        if (!c().get("partnerId").getAsString().equals(partnerId)) {
            fail(exception, -3);
        }
    }

    @Implementation
    protected BrowseDataSet browseNative(String url, TuneInException exception) {
        String category = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
        List<Child> items = new ArrayList<>();
        Header header = new Header();
        if (category.isEmpty()) {
            header.setTitle("Browse");
            int i = 0;
            for (JsonElement e : c().getAsJsonArray("categories")) {
                items.add(toItem(e.getAsJsonObject(), i++, true).getChilds()[0]);
            }
        } else {
            boolean known = false;
            for (JsonElement e : c().getAsJsonArray("categories")) {
                if (e.getAsJsonObject().has("url") && e.getAsJsonObject().get("url").getAsString().equals(category)) {
                    known = true;
                    header.setTitle(e.getAsJsonObject().get("title").getAsString());
                }
            }
            if (!known) {
                fail(exception, 404);
                return null;
            }
            int offset = param(url, "offset", 0);
            int count = param(url, "count", Integer.MAX_VALUE);
            int index = 0;
            for (JsonElement e : stations()) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("category").getAsString().equals(category)) {
                    if (index >= offset && items.size() < count) {
                        items.add(toItem(o, index, false).getChilds()[0]);
                    }
                    index++;
                }
            }
        }
        Item list = new Item();
        list.setType("Container");
        list.setChilds(items.toArray(new Child[0]));
        list.setChildCount(items.size());
        BrowseDataSet set = new BrowseDataSet();
        set.setHeader(header);
        set.setItems(new Item[] {list});
        set.setItemsCount(1);
        return set;
    }

    @Implementation
    protected SearchDataSet searchNative(String query, boolean removeThumbnails, TuneInException exception) {
        List<Item> items = new ArrayList<>();
        String q = query.toLowerCase();
        for (JsonElement e : stations()) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("title").getAsString().toLowerCase().contains(q)) {
                items.add(toItem(o, items.size(), false));
            }
        }
        SearchDataSet set = new SearchDataSet();
        set.setItems(items.toArray(new Item[0]));
        set.setItemsCount(items.size());
        return set;
    }

    @Implementation
    protected MediaEndPointDataSet getMediaEndPointNative(String guideId, TuneInException exception) {
        JsonObject o = station(guideId);
        if (o == null) {
            fail(exception, 404);
            return null;
        }
        MediaEndPoint endPoint = new MediaEndPoint();
        endPoint.setGuideId(guideId);
        endPoint.setTitle(o.get("title").getAsString());
        endPoint.setType(o.get("type").getAsString());
        Actions actions = new Actions();
        Play play = new Play();
        play.setCanPlay(true);
        play.setGuideId(guideId);
        play.setPlayUrl(streamUrl(guideId));
        actions.setPlay(play);
        endPoint.setActions(actions);
        MediaEndPointDataSet set = new MediaEndPointDataSet();
        set.setMediaEndPoints(new MediaEndPoint[] {endPoint});
        set.setMediaEndPointCount(1);
        return set;
    }

    @Implementation
    protected NowPlayingDataSet getNowPlayingNative(String guideId, TuneInException exception) {
        JsonObject o = station(guideId);
        if (o == null) {
            fail(exception, 404);
            return null;
        }
        Primary primary = new Primary();
        primary.setGuideId(guideId);
        primary.setTitle(o.get("title").getAsString());
        NowPlayingDataSet set = new NowPlayingDataSet();
        set.setPrimary(primary);
        Header header = new Header();
        header.setTitle(primary.getTitle());
        set.setHeader(header);
        return set;
    }

    @Implementation
    protected ProfileDataSet getProfileNative(String guideId, String itemToken, TuneInException exception) {
        JsonObject o = station(guideId);
        if (o == null) {
            fail(exception, 404);
            return null;
        }
        Follow follow = new Follow();
        follow.setGuideId(guideId);
        follow.setCanFollow(true);
        follow.setIsFollowing(favorites.contains(guideId));
        Actions actions = new Actions();
        actions.setFollow(follow);
        ProfileDataSet profile = new ProfileDataSet();
        profile.setGuideId(guideId);
        profile.setTitle(o.get("title").getAsString());
        profile.setActions(actions);
        return profile;
    }

    @Implementation
    protected void addFavoriteNative(String guideId, TuneInException exception) {
        if (accessToken == null) {
            fail(exception, 401);
        } else if (station(guideId) == null) {
            fail(exception, 404);
        } else {
            favorites.add(guideId);
        }
    }

    @Implementation
    protected void removeFavoriteNative(String guideId, TuneInException exception) {
        if (accessToken == null) {
            fail(exception, 401);
        } else {
            favorites.remove(guideId);
        }
    }

    @Implementation
    protected FavoritesDataSet getUserFavoritesNative(TuneInException exception) {
        if (accessToken == null) {
            fail(exception, 401);
            return null;
        }
        List<Item> items = new ArrayList<>();
        for (String id : favorites) {
            items.add(toItem(station(id), items.size(), false));
        }
        FavoritesDataSet set = new FavoritesDataSet();
        set.setItems(items.toArray(new Item[0]));
        set.setItemsCount(items.size());
        return set;
    }

    @Implementation
    protected UserData getTokensNative(String clientId, String clientSecret, String code, TuneInException exception) {
        if (!c().get("clientId").getAsString().equals(clientId) || !c().get("authCode").getAsString().equals(code)) {
            fail(exception, 401);
            return null;
        }
        return issueTokens();
    }

    @Implementation
    protected UserData refreshTokensNative(String refreshToken, String clientId, String clientSecret, TuneInException exception) {
        if (ShadowGarraBexTuneInSDKJNI.refreshToken == null || !ShadowGarraBexTuneInSDKJNI.refreshToken.equals(refreshToken)) {
            fail(exception, 401);
            return null;
        }
        return issueTokens();
    }

    private static UserData issueTokens() {
        tokenCount++;
        accessToken = "access-" + tokenCount;
        refreshToken = "refresh-" + tokenCount;
        UserData data = new UserData();
        data.setAccessToken(accessToken);
        data.setRefreshToken(refreshToken);
        data.setTokenType("Bearer");
        data.setExpiresIn(3600);
        return data;
    }

    @Implementation
    protected UserInfoDataSet getUserInfoNative() {
        UserInfo info = new UserInfo();
        info.setIsRegisteredUser(accessToken != null);
        if (accessToken != null) {
            info.setUsername(c().get("username").getAsString());
            info.setEmail(c().get("email").getAsString());
        }
        Properties properties = new Properties();
        properties.setUserInfo(info);
        Item item = new Item();
        item.setProperties(properties);
        UserInfoDataSet set = new UserInfoDataSet();
        set.setItems(item);
        return set;
    }

    @Implementation
    protected int listeningReportNative(String guideId, int trigger, int counterType, String itemToken, long totalTimePlayed, TuneInException exception) {
        if (station(guideId) == null) {
            fail(exception, 404);
            return 404;
        }
        return 0;
    }

    @Implementation
    protected int getStreamStatusReportNative(String guideId, String streamId, String itemToken, long totalTimePlayed, boolean prerollReceived, String message, TuneInException exception) {
        return listeningReportNative(guideId, 0, 0, itemToken, totalTimePlayed, exception);
    }
}
