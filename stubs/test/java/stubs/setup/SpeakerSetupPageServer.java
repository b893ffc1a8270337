package stubs.setup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the setup web server of a speaker in setup mode (http://192.168.0.1 on the speaker's own
 * access point): a small HTTP server on 127.0.0.1. It serves what garrabex.setup.WifiSetupManager reads and posts:
 * GET /cgi-bin/ssidSelect.cgi lists the Wi-Fi networks the speaker sees (one "ssid_button_container" per network,
 * with SSID and security inputs); POST /cgi-bin/upload.cgi takes the chosen network's credentials; GET
 * /connection_text.txt holds the setup-mode marker line while the speaker is in setup mode, that is until it has
 * joined a network. The speaker joins only a network it sees, with that network's password (none for an open one).
 * Point the app at it with the system property "garrabex.setup.base_url" = {@link #getBaseUrl()}.
 */
public class SpeakerSetupPageServer {

    /** The line the speaker's connection page holds while the speaker is in setup mode. */
    static final String SETUP_MODE_MARKER = "Ae86RX79";

    private final HttpServer server;
    private final Map<String, String[]> routers = new LinkedHashMap<>();
    private final List<Map<String, String>> uploads = new ArrayList<>();
    private volatile String joinedSsid;

    public SpeakerSetupPageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cgi-bin/ssidSelect.cgi", this::ssidSelect);
        server.createContext("/cgi-bin/upload.cgi", this::upload);
        server.createContext("/connection_text.txt", this::connectionText);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A network the speaker sees; security is a WifiSecurity constant name ("WPA2", "NONE", ...). */
    public synchronized SpeakerSetupPageServer addRouter(String ssid, String security, String password) {
        routers.put(ssid, new String[]{security, password});
        return this;
    }

    /** The forms posted to upload.cgi, in order. */
    public synchronized List<Map<String, String>> getUploads() {
        return new ArrayList<>(uploads);
    }

    /** The network the speaker joined, or null. */
    public String getJoinedSsid() {
        return joinedSsid;
    }

    private synchronized void ssidSelect(HttpExchange exchange) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><form action=\"/cgi-bin/upload.cgi\" method=\"post\">");
        int index = 0;
        for (Map.Entry<String, String[]> router : routers.entrySet()) {
            page.append("<div class=\"ssid_button_container\">")
                    .append("<input type=\"radio\" name=\"SSID").append(index).append("\" value=\"").append(router.getKey()).append("\"/>")
                    .append("<input type=\"hidden\" name=\"security").append(index).append("\" value=\"").append(router.getValue()[0]).append("\"/>")
                    .append("</div>");
            index++;
        }
        page.append("</form></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", page.toString());
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "");
            return;
        }
        Map<String, String> form = parseForm(read(exchange.getRequestBody()));
        synchronized (this) {
            uploads.add(form);
            String[] router = routers.get(form.get("ssid"));
            boolean open = router != null && "NONE".equals(router[0]);
            String security = form.get("security") == null ? "" : form.get("security").replace('-', '_');
            if (router != null && (router[0].equals(security) || ("WEP".equals(router[0]) && "WEP_SHARED".equals(security)))
                    && (open || router[1].equals(form.get("passkey")))) {
                joinedSsid = form.get("ssid");
            } else {
                joinedSsid = null;
            }
        }
        send(exchange, 200, "text/html; charset=utf-8", "<html><body>Settings saved</body></html>");
    }

    private void connectionText(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/plain", joinedSsid == null ? SETUP_MODE_MARKER + "\n" : "joined\n");
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
