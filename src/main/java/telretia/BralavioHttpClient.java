package telretia;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Fetches directory documents and turns each <Item> element into a model object. The <ItemType>
 * child picks the class; every other child sets the property of the same name.
 */
public class BralavioHttpClient {
    private static final int TIMEOUT_MS = 10000;

    public BralavioHttpClient() {
    }

    public String downloadString(URL url) throws BralavioException {
        if (url == null) {
            throw new BralavioException(ErrorCode.UNKNOWN_ERROR);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new BralavioException(ErrorCode.BRALAVIO_SERVER_NOT_REACHABLE);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (BralavioException ex) {
            throw ex;
        } catch (SocketTimeoutException ex) {
            throw new BralavioException(ErrorCode.CONNECTION_TIMEOUT);
        } catch (UnknownHostException ex) {
            throw new BralavioException(ErrorCode.HOST_IS_UNIDENTIFIED);
        } catch (Exception ex) {
            throw new BralavioException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the items from the primary URL, or from the secondary one when the primary fails. */
    public void fetchItems(URL primaryUrl, URL secondaryUrl, List<Object> items) throws BralavioException {
        String xml;
        try {
            xml = downloadString(primaryUrl);
        } catch (BralavioException ex) {
            if (secondaryUrl == null) {
                throw ex;
            }
            xml = downloadString(secondaryUrl);
        }
        parseItems(xml, items);
    }

    public void fetchTopLevelItems(BralavioSession session, List<Object> items) throws BralavioException {
        parseItems(downloadString(BralavioRequests.convertToUrl(session.getTopLevelUrl() + session.getUrlParameters())), items);
    }

    /** Returns the text of the session document's <SessionId> element. */
    public String fetchSessionData(BralavioSession session) throws BralavioException {
        String xml = downloadString(BralavioRequests.convertToUrl(session.getSessionUrl() + session.getUrlSuffix()));
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "SessionId".equals(parser.getName())) {
                    return parser.nextText();
                }
            }
        } catch (Exception ex) {
            throw new BralavioException(ErrorCode.UNKNOWN_ERROR);
        }
        return "";
    }

    static Object newItem(String type) {
        if ("Station".equals(type)) {
            return new TrackItem();
        } else if ("Podcast".equals(type)) {
            return new StationItem();
        } else if ("Episode".equals(type)) {
            return new BralavioEpisode();
        } else if ("Dir".equals(type)) {
            return new BralavioCategory();
        } else if ("Info".equals(type)) {
            return new BralavioPlaybackInfo();
        } else if ("Search".equals(type)) {
            return new BralavioListRequest();
        } else if ("SearchUrls".equals(type)) {
            return new BralavioSearchUrls();
        }
        return null;
    }

    void parseItems(String xml, List<Object> items) throws BralavioException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            Object item = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("Item".equals(tag)) {
                        inItem = true;
                        item = null;
                    } else if (inItem && "ItemType".equals(tag)) {
                        item = newItem(parser.nextText());
                    } else if (inItem && item != null) {
                        setProperty(item, tag, parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && "Item".equals(parser.getName())) {
                    inItem = false;
                    items.add(item);
                }
            }
        } catch (Exception ex) {
            throw new BralavioException(ErrorCode.UNKNOWN_ERROR);
        }
    }

    private static void setProperty(Object item, String name, String value) {
        try {
            Method setter = item.getClass().getMethod("set" + name, String.class);
            setter.invoke(item, value);
        } catch (Exception ignored) {
            // elements without a matching property are skipped
        }
    }
}
