/*
 * Talks to a device's setup web page over HTTP. fetchNetworks downloads the page, reads an SSID
 * and a security value from the input fields of each ssid_button_container block, and keeps the
 * networks that pass a filter as WifiConfig entries. sendCredentials posts the chosen network as a
 * form body. fetchNetworks and sendCredentials catch exceptions and print them instead of
 * throwing. urlEncode stands alone.
 */
package garrabex.setup;

import com.solrovia.garrabex.sdk.controller.WifiConfig;
import com.solrovia.garrabex.sdk.controller.WifiSecurity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class JsoupUtility {

    /**
     * Maps one-character strings to their form-encoded text. A space becomes + rather than %20,
     * and characters without an entry pass through unchanged, including letters, digits and
     * non-ASCII.
     */
    private static final Map encodingMap;

    static {
        encodingMap = new HashMap<String, String>();
        encodingMap.put("%", "%25");
        encodingMap.put("&", "%26");
        encodingMap.put("+", "%2B");
        encodingMap.put(",", "%2C");
        encodingMap.put(" ", "+");
        encodingMap.put("$", "%24");
        encodingMap.put("'", "%27");
        encodingMap.put("/", "%2F");
        encodingMap.put(":", "%3A");
        encodingMap.put(";", "%3B");
        encodingMap.put("=", "%3D");
        encodingMap.put("?", "%3F");
        encodingMap.put("@", "%40");
        encodingMap.put("\"", "%22");
        encodingMap.put("<", "%3C");
        encodingMap.put(">", "%3E");
        encodingMap.put("#", "%23");
        encodingMap.put("{", "%7B");
        encodingMap.put("}", "%7D");
        encodingMap.put("|", "%7C");
        encodingMap.put("\\", "%5C");
        encodingMap.put("^", "%5E");
        encodingMap.put("~", "%7E");
        encodingMap.put("]", "%5D");
        encodingMap.put("[", "%5B");
        encodingMap.put("`", "%60");
        encodingMap.put("!", "%21");
    }


    /**
     * Works in one pass, one char at a time, so each char is replaced at most once and an existing
     * % becomes %25. For example, a b&c becomes a+b%26c. A null argument throws
     * NullPointerException.
     */
    public static String urlEncode(String url) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            String temp = "" + url.charAt(i);
            if (encodingMap.containsKey(temp)) {
                sb.append(encodingMap.get(temp));
            } else {
                sb.append(temp);
            }
        }

        return sb.toString();
    }

    /**
     * Returns null when the page loads with code 200 but no block passes the filter, and the list
     * when some do. If the code is not 200 or a step throws, control falls through and the entries
     * added before that point are returned, often none.
     */
    public static List fetchNetworks(String url) {
        String page = "";
        String security;
        String ssid;

        List<WifiConfig> wifiConfigs = new ArrayList<WifiConfig>();

        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("GET");

            con.setConnectTimeout(30000);

            page = readStream(con.getInputStream());

            // The body is read before the status is checked, and a null page from readStream skips
            // parsing.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK && page != null) {
                for (Iterator wifiIterator = org.jsoup.Jsoup.parse(page).body().getElementsByClass("ssid_button_container").iterator(); wifiIterator.hasNext();) {
                    org.jsoup.nodes.Element wifi = (org.jsoup.nodes.Element) wifiIterator.next();

                    WifiConfig config;

                    // Both values are reset for each block. A block without a matching input then
                    // keeps an empty value and is dropped, rather than inheriting the previous
                    // block's values.
                    security = "";
                    ssid = "";
                    for (Iterator inputIterator = wifi.getElementsByTag("input").iterator(); inputIterator.hasNext();) {
                        org.jsoup.nodes.Element input = (org.jsoup.nodes.Element) inputIterator.next();

                        String name = input.attr("name");
                        String value = input.attr("value");

                        // Matching is case-sensitive and security is tested first, so a name
                        // containing both words counts as security. When several inputs match, the
                        // last one wins.
                        if (name.contains("security")) {
                            security = value;
                            continue;
                        } else if (name.contains("SSID")) {
                            ssid = value;
                        }
                    }

                    SetupLog.logInfo(SetupLog.JsoupUtility_Log_TAG,"Security : " + security);
                    SetupLog.logInfo(SetupLog.JsoupUtility_Log_TAG,"SSID : " + ssid);
                    // Keeps a block only when both values are non-empty, the SSID contains none of
                    // the three marker strings, and it does not equal CONNECTED_SSID ignoring
                    // case.
                    if (ssid.length() > 0 && security.length() > 0 && !ssid.contains(SetupLog.GARRABEX2_DEVICE_LOG_STRING)
                            && !ssid.contains(SetupLog.GARRABEX_DEVICE_LOG_STRING) && !ssid.equalsIgnoreCase(SetupLog.CONNECTED_SSID)
                            && !ssid.contains(SetupLog.PLAY_FI_DEVICE_SETUP_MODE)) {
                        // If valueOf throws on the security text, the catch ends the whole loop
                        // and the entries added so far are returned.
                        config = new WifiConfig(ssid, WifiSecurity.valueOf(security));
                        wifiConfigs.add(config);
                    }
                }

                if (wifiConfigs.size() <= 0) {
                    return null;
                }
                return wifiConfigs;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return wifiConfigs;
    }

    /**
     * Joins lines with no separator, so a page with lines a and b comes back as ab. Reads with the
     * platform default charset and returns null on any read error.
     */
    private static String readStream(InputStream serverResponseStream) {
        try (BufferedReader in = new BufferedReader(new
                    InputStreamReader(serverResponseStream))) {
            String line = "";
            StringBuilder builder = new StringBuilder();
            while ((line = in.readLine()) != null)
                builder.append(line);
            in.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Values are appended as given. With isHidden 1, security WPA2, ssid Home and key pw, the body
     * is hidden=1&security=WPA2&ssid=Home&passkey=pw. With a blank isHidden it starts at
     * security=.
     */
    public static void sendCredentials(String url, String ssid, String securedKey, String setSecurity, String isHidden) {
        String content = "";

        try {
            org.jsoup.Connection speaker = org.jsoup.Jsoup.connect(url).timeout(30000);

            speaker.method(org.jsoup.Connection.Method.POST);

            // hidden is written only when the StringUtil.isBlank check is false, and the separator before
            // security depends on whether it was written.
            if (!org.jsoup.internal.StringUtil.isBlank(isHidden)) {
                content += "hidden=" + isHidden;
            }

            if (content.length() != 0) {
                content += "&security=" + setSecurity;
            } else {
                content += "security=" + setSecurity;
            }

            content += "&ssid=" + ssid;

            content += "&passkey=" + securedKey;

            speaker.requestBody(content);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length counts UTF-8 bytes, not chars, so each é in the key adds two.
            requestHeaders.put("Content-Length", String.valueOf(content.getBytes(StandardCharsets.UTF_8).length));
            speaker.headers(requestHeaders);

            // Success is only logged. Any exception lands in the catch and is logged, and the
            // caller is not told either way.
            if (speaker.execute() != null) {
                SetupLog.logInfo(SetupLog.JsoupUtility_Log_TAG,"Send Credentials Success");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            SetupLog.logInfo(SetupLog.JsoupUtility_Log_TAG,"Send Credentials Failure : " + ex.getLocalizedMessage());
        }

    }
}
