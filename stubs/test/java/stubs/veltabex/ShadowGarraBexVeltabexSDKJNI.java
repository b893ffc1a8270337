package stubs.veltabex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrovia.garrabex.sdk.veltabex.GarraBexVeltabexSDKJNI;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDetails;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDetails;
import com.solrovia.garrabex.sdk.veltabex.models.Error;
import com.solrovia.garrabex.sdk.veltabex.models.FileUrl;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.SearchDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.UserFavorites;
import com.solrovia.garrabex.sdk.veltabex.models.UserLogin;
import com.solrovia.garrabex.sdk.veltabex.models.UserPlaylists;
import com.solrovia.garrabex.sdk.veltabex.models.UserPurchases;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the natives of GarraBexVeltabexSDKJNI (the maker's playfiqobuz library and the
 * Veltabex service behind it). Answers from {@link VeltabexCatalog}: sign-in accepts only the
 * catalog's account, search matches the query, pages honour offset and limit, favourites,
 * playlists and subscriptions change for the run. The account is free with no purchases, so a
 * stream is only a restricted sample, unless a test grants otherwise.
 */
@Implements(GarraBexVeltabexSDKJNI.class)
public class ShadowGarraBexVeltabexSDKJNI {

    private static VeltabexCatalog c() {
        return VeltabexCatalog.get();
    }

    private static void fail(VeltabexException e, int code, String message) {
        e.setErrorEnum(VeltabexErrorCode.fromCode(code));
        e.setError(new Error(code, message));
    }

    /** Calls on the user's own data need a signed-in session. */
    private static boolean unauthorized(VeltabexException e) {
        if (!c().signedIn) {
            fail(e, 401, "User authentication is required.");
            return true;
        }
        return false;
    }

    @Implementation
    protected static UserLogin loginNative(String username, String password, String appId, VeltabexException e) {
        JsonObject account = c().account;
        if (username == null || password == null || !username.equals(account.get("username").getAsString())
                || !password.equals(account.get("password").getAsString())) {
            fail(e, 401, "Invalid username or password.");
            return null;
        }
        c().signedIn = true;
        JsonObject login = account.getAsJsonObject("login").deepCopy();
        if (c().subscribed) {
            login.getAsJsonObject("user").add("credential", account.getAsJsonObject("subscription").deepCopy());
        }
        return c().as(login, UserLogin.class);
    }

    @Implementation
    protected static void logoutNative() {
        c().signedIn = false;
    }

    @Implementation
    protected static SearchDataSet searchNative(String query, int type, int limit, int offset, VeltabexException e) {
        VeltabexCatalog c = c();
        JsonObject result = new JsonObject();
        if (type == 0 || type == 4) {
            List<JsonObject> found = new ArrayList<>();
            for (String id : c.tracks.keySet()) {
                JsonObject t = c.trackJson(id);
                if (VeltabexCatalog.matches(query, t.get("title").getAsString(),
                        t.getAsJsonObject("performer").get("name").getAsString())) found.add(t);
            }
            result.add("tracks", VeltabexCatalog.page(found, offset, limit));
        }
        if (type == 1 || type == 4) {
            List<JsonObject> found = new ArrayList<>();
            for (String id : c.albums.keySet()) {
                JsonObject a = c.albumJson(id);
                if (VeltabexCatalog.matches(query, a.get("title").getAsString(),
                        a.getAsJsonObject("artist").get("name").getAsString())) found.add(a);
            }
            result.add("albums", VeltabexCatalog.page(found, offset, limit));
        }
        if (type == 2 || type == 4) {
            List<JsonObject> found = new ArrayList<>();
            for (String id : c.artists.keySet()) {
                JsonObject a = c.artistJson(id);
                if (VeltabexCatalog.matches(query, a.get("name").getAsString())) found.add(a);
            }
            result.add("artists", VeltabexCatalog.page(found, offset, limit));
        }
        if (type == 3 || type == 4) {
            List<JsonObject> found = new ArrayList<>();
            for (String id : c.playlists.keySet()) {
                JsonObject p = c.playlistJson(id, false, 0, 0);
                if (p.get("isPublic") != null && p.get("isPublic").getAsBoolean()
                        && VeltabexCatalog.matches(query, p.get("name").getAsString())) found.add(p);
            }
            result.add("playlists", VeltabexCatalog.page(found, offset, limit));
        }
        return c.as(result, SearchDataSet.class);
    }

    @Implementation
    protected static AlbumDataSet getFeaturedAlbumCollectionDataSetNative(int type, int offset, int limit, String genre, VeltabexException e) {
        VeltabexCatalog c = c();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : c.albums.values()) {
            for (JsonElement f : a.getAsJsonArray("featured")) {
                if (f.getAsInt() == type) {
                    found.add(c.albumJson(a.get("id").getAsString()));
                    break;
                }
            }
        }
        return c.as(VeltabexCatalog.page(found, offset, limit), AlbumDataSet.class);
    }

    @Implementation
    protected static PlaylistDataSet getFeaturedPlaylistDataSetNative(int type, int offset, int limit, String tags, VeltabexException e) {
        VeltabexCatalog c = c();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : c.playlists.values()) {
            if (p.has("featured")) {
                for (JsonElement f : p.getAsJsonArray("featured")) {
                    if (f.getAsInt() == type) {
                        found.add(c.playlistJson(p.get("id").getAsString(), false, 0, 0));
                        break;
                    }
                }
            }
        }
        return c.as(VeltabexCatalog.page(found, offset, limit), PlaylistDataSet.class);
    }

    @Implementation
    protected static AlbumDetails getAlbumDetailsNative(String albumKey, int tracksOffset, int tracksLimit, VeltabexException e) {
        VeltabexCatalog c = c();
        JsonObject album = c.albumJson(albumKey);
        if (album == null) {
            fail(e, 404, "Album not found.");
            return null;
        }
        List<JsonObject> items = new ArrayList<>();
        for (String id : c.tracksOfAlbum(albumKey)) items.add(c.trackJson(id));
        album.add("tracks", VeltabexCatalog.page(items, tracksOffset, tracksLimit));
        return c.as(album, AlbumDetails.class);
    }

    @Implementation
    protected static ArtistDetails getArtistDetailsNative(String artistId, int offset, int limit, VeltabexException e) {
        VeltabexCatalog c = c();
        JsonObject artist = c.artistJson(artistId);
        if (artist == null) {
            fail(e, 404, "Artist not found.");
            return null;
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject a : c.albums.values()) {
            if (a.get("artist").getAsString().equals(artistId)) items.add(c.albumJson(a.get("id").getAsString()));
        }
        artist.add("albums", VeltabexCatalog.page(items, offset, limit));
        return c.as(artist, ArtistDetails.class);
    }

    @Implementation
    protected static FileUrl getFileUrlNative(String trackId, int formatId, int intent, VeltabexException e) {
        VeltabexCatalog c = c();
        if (unauthorized(e)) return null;
        JsonObject track = c.tracks.get(trackId);
        if (track == null) {
            fail(e, 404, "Track not found.");
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("trackId", trackId);
        boolean purchased = c.purchasedAlbums.contains(track.get("album").getAsString());
        if (c.subscribed || purchased) {
            o.addProperty("url", "http://127.0.0.1/veltabex/stream/" + trackId + "?format_id=" + formatId);
            o.addProperty("formatId", formatId);
            o.addProperty("bitDepth", formatId <= 5 ? 16 : 24);
            o.addProperty("samplingRate", formatId <= 6 ? 44 : 96);
        } else {
            // A free account gets a 30 second sample in the lowest format, and says why.
            o.addProperty("url", "http://127.0.0.1/veltabex/sample/" + trackId + "?format_id=5");
            o.addProperty("formatId", 5);
            o.addProperty("bitDepth", 16);
            o.addProperty("samplingRate", 44);
            JsonArray codes = new JsonArray();
            JsonObject code = new JsonObject();
            code.addProperty("code", "UserUncredentialed");
            codes.add(code);
            o.add("restrictionsCode", codes);
        }
        return c.as(o, FileUrl.class);
    }

    @Implementation
    protected static UserFavorites getUserFavoritesNative(int type, int limit, int offset, VeltabexException e) {
        VeltabexCatalog c = c();
        if (unauthorized(e)) return null;
        JsonObject o = new JsonObject();
        if (type == 0 || type == 4) {
            List<JsonObject> items = new ArrayList<>();
            for (String id : c.favoriteTracks) items.add(c.trackJson(id));
            o.add("tracks", VeltabexCatalog.page(items, offset, limit));
        }
        if (type == 1 || type == 4) {
            List<JsonObject> items = new ArrayList<>();
            for (String id : c.favoriteAlbums) items.add(c.albumJson(id));
            o.add("albums", VeltabexCatalog.page(items, offset, limit));
        }
        if (type == 2 || type == 4) {
            List<JsonObject> items = new ArrayList<>();
            for (String id : c.favoriteArtists) items.add(c.artistJson(id));
            o.add("artists", VeltabexCatalog.page(items, offset, limit));
        }
        return c.as(o, UserFavorites.class);
    }

    private static Set<String> favorites(int type) {
        switch (type) {
            case 0: return c().favoriteTracks;
            case 1: return c().favoriteAlbums;
            case 2: return c().favoriteArtists;
            default: return null;
        }
    }

    private static boolean known(int type, String id) {
        switch (type) {
            case 0: return c().tracks.containsKey(id);
            case 1: return c().albums.containsKey(id);
            case 2: return c().artists.containsKey(id);
            default: return false;
        }
    }

    @Implementation
    protected static boolean createFavoritesNative(String ids, int type, VeltabexException e) {
        if (unauthorized(e)) return false;
        Set<String> set = favorites(type);
        for (String id : ids.split(",")) {
            if (set == null || !known(type, id.trim())) {
                fail(e, 400, "Invalid favorite.");
                return false;
            }
        }
        for (String id : ids.split(",")) set.add(id.trim());
        return true;
    }

    @Implementation
    protected static boolean deleteFavoritesNative(String ids, int type, VeltabexException e) {
        if (unauthorized(e)) return false;
        Set<String> set = favorites(type);
        if (set == null) {
            fail(e, 400, "Invalid favorite.");
            return false;
        }
        for (String id : ids.split(",")) set.remove(id.trim());
        return true;
    }

    @Implementation
    protected static boolean isFavoriteNative(String id, int type, VeltabexException e) {
        if (unauthorized(e)) return false;
        Set<String> set = favorites(type);
        return set != null && set.contains(id);
    }

    @Implementation
    protected static UserPlaylists getUserPlaylistsNative(int limit, int offset, int sort, String userId, String authToken, VeltabexException e) {
        VeltabexCatalog c = c();
        if (unauthorized(e)) return null;
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject p : c.playlists.values()) {
            String id = p.get("id").getAsString();
            if (p.getAsJsonObject("owner").get("id").getAsString().equals(c.userId()) || c.subscribedPlaylists.contains(id)) {
                items.add(c.playlistJson(id, false, 0, 0));
            }
        }
        if (sort == 1) java.util.Collections.reverse(items);
        JsonObject o = new JsonObject();
        o.add("playlists", VeltabexCatalog.page(items, offset, limit));
        return c.as(o, UserPlaylists.class);
    }

    @Implementation
    protected static UserPurchases getUserPurchasesNative(int limit, int offset, int type, String userId, String authToken, boolean extra, VeltabexException e) {
        VeltabexCatalog c = c();
        if (unauthorized(e)) return null;
        List<JsonObject> albums = new ArrayList<>();
        List<JsonObject> tracks = new ArrayList<>();
        for (String id : c.purchasedAlbums) {
            albums.add(c.albumJson(id));
            for (String t : c.tracksOfAlbum(id)) tracks.add(c.trackJson(t));
        }
        JsonObject o = new JsonObject();
        if (type == 0 || type == 2) o.add("albums", VeltabexCatalog.page(albums, offset, limit));
        if (type == 1 || type == 2) o.add("tracks", VeltabexCatalog.page(tracks, offset, limit));
        return c.as(o, UserPurchases.class);
    }

    @Implementation
    protected static Playlist getPlaylistDetailsNative(String playlistId, int limit, int offset, int extra, VeltabexException e) {
        VeltabexCatalog c = c();
        JsonObject p = c.playlistJson(playlistId, true, offset, limit);
        if (p == null) {
            fail(e, 404, "Playlist not found.");
            return null;
        }
        return c.as(p, Playlist.class);
    }

    /** The user's own playlist, or null with the error set. */
    private static JsonObject ownPlaylist(String playlistId, VeltabexException e) {
        if (unauthorized(e)) return null;
        JsonObject p = c().playlists.get(playlistId);
        if (p == null) {
            fail(e, 404, "Playlist not found.");
            return null;
        }
        if (!p.getAsJsonObject("owner").get("id").getAsString().equals(c().userId())) {
            fail(e, 400, "Playlist is not yours.");
            return null;
        }
        return p;
    }

    private static Playlist details(String playlistId) {
        return c().as(c().playlistJson(playlistId, true, 0, 0), Playlist.class);
    }

    private static boolean addTracks(JsonObject p, List<String> trackIds, VeltabexException e) {
        for (String id : trackIds) {
            if (!c().tracks.containsKey(id)) {
                fail(e, 400, "Unknown track " + id + ".");
                return false;
            }
        }
        for (String id : trackIds) p.getAsJsonArray("tracks").add(c().playlistEntry(id));
        return true;
    }

    private static String decode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static List<String> split(String ids) {
        List<String> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) list.add(id.trim());
            }
        }
        return list;
    }

    @Implementation
    protected static Playlist createPlaylistNative(String playlistName, String trackIds, String albumIds, String description,
                                                   boolean isPublic, boolean isCollaborative, VeltabexException e) {
        VeltabexCatalog c = c();
        if (unauthorized(e)) return null;
        if (playlistName == null || playlistName.trim().isEmpty()) {
            fail(e, 400, "A playlist needs a name.");
            return null;
        }
        JsonObject p = new JsonObject();
        String id = c.newPlaylistId();
        p.addProperty("id", id);
        // the app sends the name URL-encoded, as the service takes it in a query
        p.addProperty("name", decode(playlistName));
        p.addProperty("description", description == null ? "" : description);
        p.addProperty("isPublic", isPublic);
        p.addProperty("isCollaborative", isCollaborative);
        JsonObject owner = new JsonObject();
        owner.addProperty("id", c.userId());
        owner.addProperty("name", c.account.getAsJsonObject("login").getAsJsonObject("user").get("displayName").getAsString());
        p.add("owner", owner);
        p.add("tracks", new JsonArray());
        if (!addTracks(p, split(trackIds), e)) return null;
        // an album the playlist is made from brings its tracks
        for (String albumId : split(albumIds)) {
            if (!c.albums.containsKey(albumId)) {
                fail(e, 400, "Unknown album " + albumId + ".");
                return null;
            }
            addTracks(p, c.tracksOfAlbum(albumId), e);
        }
        c.playlists.put(id, p);
        return details(id);
    }

    @Implementation
    protected static Playlist updatePlaylistNative(String playlistId, String playlistName, String trackIds, String description,
                                                   boolean isPublic, boolean isCollaborative, VeltabexException e) {
        JsonObject p = ownPlaylist(playlistId, e);
        if (p == null) return null;
        if (playlistName != null) p.addProperty("name", decode(playlistName));
        if (description != null) p.addProperty("description", description);
        p.addProperty("isPublic", isPublic);
        p.addProperty("isCollaborative", isCollaborative);
        if (trackIds != null) {
            p.add("tracks", new JsonArray());
            if (!addTracks(p, split(trackIds), e)) return null;
        }
        return details(playlistId);
    }

    @Implementation
    protected static boolean deletePlaylistNative(String playlistId, VeltabexException e) {
        if (ownPlaylist(playlistId, e) == null) return false;
        c().playlists.remove(playlistId);
        return true;
    }

    @Implementation
    protected static Playlist addTracksToPlaylistNative(String playlistId, String trackIds, VeltabexException e) {
        JsonObject p = ownPlaylist(playlistId, e);
        if (p == null || !addTracks(p, split(trackIds), e)) return null;
        return details(playlistId);
    }

    @Implementation
    protected static Playlist addAlbumToPlaylistNative(String playlistId, String albumId, VeltabexException e) {
        JsonObject p = ownPlaylist(playlistId, e);
        if (p == null) return null;
        if (!c().albums.containsKey(albumId)) {
            fail(e, 400, "Unknown album " + albumId + ".");
            return null;
        }
        addTracks(p, c().tracksOfAlbum(albumId), e);
        return details(playlistId);
    }

    @Implementation
    protected static Playlist deleteTracksFromPlaylistNative(String playlistId, String playlistTrackIds, VeltabexException e) {
        JsonObject p = ownPlaylist(playlistId, e);
        if (p == null) return null;
        List<String> remove = split(playlistTrackIds);
        JsonArray kept = new JsonArray();
        for (JsonElement entry : p.getAsJsonArray("tracks")) {
            if (!remove.contains(entry.getAsJsonObject().get("playlistTrackId").getAsString())) kept.add(entry);
        }
        p.add("tracks", kept);
        return details(playlistId);
    }

    @Implementation
    protected static Playlist updateTracksPositionInPlaylistNative(String playlistId, String playlistTrackIds, String positionTo,
                                                                   VeltabexException e) {
        JsonObject p = ownPlaylist(playlistId, e);
        if (p == null) return null;
        List<String> moving = split(playlistTrackIds);
        int to;
        try {
            to = Integer.parseInt(positionTo.trim());
        } catch (RuntimeException ex) {
            fail(e, 400, "Invalid position.");
            return null;
        }
        List<JsonElement> stay = new ArrayList<>();
        List<JsonElement> moved = new ArrayList<>();
        for (JsonElement entry : p.getAsJsonArray("tracks")) {
            (moving.contains(entry.getAsJsonObject().get("playlistTrackId").getAsString()) ? moved : stay).add(entry);
        }
        stay.addAll(Math.max(0, Math.min(to, stay.size())), moved);
        JsonArray order = new JsonArray();
        for (JsonElement entry : stay) order.add(entry);
        p.add("tracks", order);
        return details(playlistId);
    }

    @Implementation
    protected static boolean subscribePlaylistNative(String playlistId, VeltabexException e) {
        if (unauthorized(e)) return false;
        if (!c().playlists.containsKey(playlistId)) {
            fail(e, 404, "Playlist not found.");
            return false;
        }
        c().subscribedPlaylists.add(playlistId);
        return true;
    }

    @Implementation
    protected static boolean unsubscribePlaylistNative(String playlistId, VeltabexException e) {
        if (unauthorized(e)) return false;
        c().subscribedPlaylists.remove(playlistId);
        return true;
    }

    @Implementation
    protected static boolean isSubscribedToPlaylistNative(String playlistId, VeltabexException e) {
        if (unauthorized(e)) return false;
        return c().subscribedPlaylists.contains(playlistId);
    }

    @Implementation
    protected static boolean reportStreamingStartNative(String trackId, String userId, boolean intent, boolean localAccess,
                                                        int formatId, int duration, boolean localLibrary, boolean localPlayer,
                                                        VeltabexException e) {
        if (unauthorized(e)) return false;
        c().reports.add("start:" + Arrays.asList(trackId, userId, formatId));
        return true;
    }

    @Implementation
    protected static boolean reportStreamingEndNative(String trackId, int formatId, String userId, boolean intent, boolean localAccess,
                                                      int duration, int localLibrary, boolean localPlayer, boolean volumePercent,
                                                      VeltabexException e) {
        if (unauthorized(e)) return false;
        c().reports.add("end:" + Arrays.asList(trackId, userId, formatId, duration));
        return true;
    }
}
