package stubs.dlna;

import com.solrovia.garrabex.sdk.dlna.BrowseContentId;
import com.solrovia.garrabex.sdk.dlna.BrowseContentSuperSet;
import com.solrovia.garrabex.sdk.dlna.BrowseResponse;
import com.solrovia.garrabex.sdk.dlna.BrowseResultCode;
import com.solrovia.garrabex.sdk.dlna.ClassType;
import com.solrovia.garrabex.sdk.dlna.DlnaErrorType;
import com.solrovia.garrabex.sdk.dlna.DlnaException;
import com.solrovia.garrabex.sdk.dlna.GarraBexDlnaSDKJNI;
import com.solrovia.garrabex.sdk.dlna.ItemId;
import com.solrovia.garrabex.sdk.dlna.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native DLNA library (playfidlna) behind GarraBexDlnaSDKJNI: a Robolectric
 * shadow implementing its native methods in Java. The media servers on the network are the ones
 * written in stubs/test/resources/stubs/dlna/catalog.json (each a folder tree with tracks). Discovery
 * finds them once searchServer has run; browse pages through the selected server's containers and
 * items, honouring start index and count; stream URLs name the chosen item.
 */
@Implements(GarraBexDlnaSDKJNI.class)
public class ShadowGarraBexDlnaSDKJNI {

    private static JSONObject catalog;
    private static boolean initialized;
    private static boolean discovered;
    private static JSONObject selectedServer;
    private static boolean contentModified;

    /** Forgets all state, so each test starts with an undiscovered network. */
    public static synchronized void reset() {
        initialized = false;
        discovered = false;
        selectedServer = null;
        contentModified = false;
    }

    private static synchronized JSONObject catalog() {
        if (catalog == null) {
            try (InputStream in = ShadowGarraBexDlnaSDKJNI.class.getResourceAsStream("/stubs/dlna/catalog.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                catalog = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("DLNA catalog unreadable", e);
            }
        }
        return catalog;
    }

    @Implementation
    protected static void cleanupNative() {
        synchronized (ShadowGarraBexDlnaSDKJNI.class) {
            discovered = false;
            selectedServer = null;
        }
    }

    @Implementation
    protected static void initNative(ClassLoader loader, String dir, DlnaException e) {
        synchronized (ShadowGarraBexDlnaSDKJNI.class) {
            if (dir == null) {
                e.setErrorEnum(DlnaErrorType.GARRABEX_SERVER_CONNECTING_FAILED);
                return;
            }
            initialized = true;
        }
    }

    @Implementation
    protected static void searchServer(DlnaException e) {
        synchronized (ShadowGarraBexDlnaSDKJNI.class) {
            if (!initialized) {
                e.setErrorEnum(DlnaErrorType.GARRABEX_SERVER_CONNECTING_FAILED);
                return;
            }
            discovered = true;
        }
    }

    @Implementation
    protected static MediaServer[] getMediaServerList(DlnaException e) {
        synchronized (ShadowGarraBexDlnaSDKJNI.class) {
            if (!initialized) {
                e.setErrorEnum(DlnaErrorType.GARRABEX_SERVER_CONNECTING_FAILED);
                return null;
            }
            if (!discovered) {
                return new MediaServer[0];
            }
            JSONArray servers = catalog().optJSONArray("servers");
            MediaServer[] result = new MediaServer[servers.length()];
            for (int i = 0; i < servers.length(); i++) {
                JSONObject s = servers.optJSONObject(i);
                MediaServer server = new MediaServer();
                server.setDeviceName(s.optString("name"));
                server.setDeviceUdn(s.optString("udn"));
                server.setDeviceSid("");
                server.setDeviceType(s.optString("type"));
                JSONArray urls = s.optJSONArray("urls");
                String[] deviceUrl = new String[urls == null ? 0 : urls.length()];
                for (int u = 0; u < deviceUrl.length; u++) {
                    deviceUrl[u] = urls.optString(u);
                }
                server.setDeviceUrl(deviceUrl);
                server.setContentServiceType("urn:schemas-upnp-org:service:ContentDirectory:1");
                server.setSinFamily((short) 2);
                server.setSinPort((short) 8200);
                server.setSAddress(0x0100007FL);
                result[i] = server;
            }
            return result;
        }
    }

    @Implementation
    protected static void setSelectedMediaServer(String deviceName, String deviceUdn, String deviceSid, String deviceType, String contentServiceType, String serviceType, String connectionServiceType, String renderingServiceType, short setSinPort, short setSinFamily, long setSAddress, DlnaException e) {
        synchronized (ShadowGarraBexDlnaSDKJNI.class) {
            JSONObject found = discovered ? findServer(deviceUdn) : null;
            if (found == null) {
                e.setErrorEnum(DlnaErrorType.GARRABEX_SERVER_SELECTION_FAILED);
                return;
            }
            if (selectedServer != found) {
                contentModified = true;
            }
            selectedServer = found;
        }
    }

    @Implementation
    protected static boolean isContentModified() {
        synchronized (ShadowGarraBexDlnaSDKJNI.class) {
            boolean modified = contentModified;
            contentModified = false;
            return modified;
        }
    }

    @Implementation
    protected static BrowseContentSuperSet getMediaContent(String token, int startIndex, int totalItemsCount, DlnaException e) {
        synchronized (ShadowGarraBexDlnaSDKJNI.class) {
            if (selectedServer == null) {
                e.setErrorEnum(DlnaErrorType.GARRABEX_SERVER_SELECTION_FAILED);
                return null;
            }
            JSONObject container = findContainer(selectedServer.optJSONObject("root"), token);
            if (container == null) {
                e.setErrorEnum(DlnaErrorType.GARRABEX_BROWSER_ERROR);
                return null;
            }
            List<Object> children = new ArrayList<>();
            JSONArray containers = container.optJSONArray("containers");
            JSONArray items = container.optJSONArray("items");
            for (int i = 0; containers != null && i < containers.length(); i++) {
                children.add(toContentId(containers.optJSONObject(i)));
            }
            for (int i = 0; items != null && i < items.length(); i++) {
                children.add(toItemId(items.optJSONObject(i)));
            }
            BrowseContentSuperSet set = new BrowseContentSuperSet();
            if (children.isEmpty()) {
                set.setResponseError(BrowseResultCode.NO_AUDIO_FOUND);
                return set;
            }
            int from = Math.max(0, startIndex);
            int to = totalItemsCount <= 0 ? children.size() : Math.min(children.size(), from + totalItemsCount);
            List<BrowseContentId> pageContainers = new ArrayList<>();
            List<ItemId> pageItems = new ArrayList<>();
            for (int i = from; i < to; i++) {
                Object child = children.get(i);
                if (child instanceof BrowseContentId) {
                    pageContainers.add((BrowseContentId) child);
                } else {
                    pageItems.add((ItemId) child);
                }
            }
            if (from >= children.size()) {
                set.setResponseError(BrowseResultCode.NO_AUDIO_FOUND_FOR_THIS_CALL);
            }
            BrowseResponse response = new BrowseResponse();
            response.setContentIds(pageContainers.toArray(new BrowseContentId[0]));
            response.setItemIds(pageItems.toArray(new ItemId[0]));
            response.setMaxContentIds(pageContainers.size());
            response.setMaxItemIds(pageItems.size());
            response.setMaxNumberIds(children.size());
            response.setNumberReturn(pageContainers.size() + pageItems.size());
            response.setTotalMatch(children.size());
            response.setWhichContentId(token);
            set.setBrowseResponse(response);
            return set;
        }
    }

    private static JSONObject findServer(String udn) {
        JSONArray servers = catalog().optJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            if (servers.optJSONObject(i).optString("udn").equals(udn)) {
                return servers.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject findContainer(JSONObject node, String id) {
        if (node == null) {
            return null;
        }
        if (node.optString("id").equals(id)) {
            return node;
        }
        JSONArray containers = node.optJSONArray("containers");
        for (int i = 0; containers != null && i < containers.length(); i++) {
            JSONObject found = findContainer(containers.optJSONObject(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static BrowseContentId toContentId(JSONObject node) {
        BrowseContentId id = new BrowseContentId();
        id.setContentId(node.optString("id"));
        id.setTitleName(node.optString("title"));
        id.setThumbnailUrl(node.optString("thumbnail", null));
        id.setClassType(ClassType.valueOf(node.optString("class", "CONTAINER")));
        return id;
    }

    private static ItemId toItemId(JSONObject node) {
        ItemId item = new ItemId();
        item.setItemId(node.optString("id"));
        item.setTitleName(node.optString("title"));
        item.setArtist(node.optString("artist"));
        item.setAlbum(node.optString("album"));
        item.setProtocolInfo("http-get:*:audio/mpeg:*");
        item.setStreamUrl(catalog().optString("streamBase") + "/" + selectedServer.optString("udn") + "/" + node.optString("id"));
        item.setAlbumArtUri(node.optString("art", null));
        return item;
    }
}
