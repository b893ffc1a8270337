package stubs.tidal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Tidal sign-in page (login.tidal.com): a small HTTP server on 127.0.0.1.
 * GET /authorize answers a form carrying the request's query; POST /authorize with the catalog's
 * account redirects (302) to the request's redirect_uri with a fresh code and the request's
 * state, and remembers the code with its PKCE challenge so the library stand-in can check the
 * verifier. Any other account gets the form again with an error. Point the app at it with
 * TidalConstants.loginUrl (system property "garrabex.tidal.login_url").
 */
public class TidalSignInServer {

    private static final Map<String, String> challenges = new LinkedHashMap<>();

    private final HttpServer server;

    public TidalSignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/authorize", this::authorize);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The challenge the page saw for a code it issued, or null for a code it never issued. */
    static synchronized String challengeFor(String code) {
        return challenges.get(code);
    }

    /** A code is good for one sign-in. */
    static synchronized void consume(String code) {
        challenges.remove(code);
    }

    private static synchronized String issue(String challenge) {
        String code = UUID.randomUUID().toString().replace("-", "");
        challenges.put(code, challenge);
        return code;
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            query.putAll(parse(read(exchange.getRequestBody())));
            String user = query.get("username");
            String password = query.get("password");
            org.json.JSONObject account = ShadowGarraBexTidalSDKJNI.account();
            if (account.optString("username").equals(user) && account.optString("password").equals(password)) {
                String code = issue(query.get("code_challenge"));
                String location = query.get("redirect_uri") + "?code=" + code + "&state=" + query.get("state");
                exchange.getResponseHeaders().add("Location", location);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            send(exchange, 401, form(query, "Wrong e-mail or password"));
            return;
        }
        send(exchange, 200, form(query, ""));
    }

    private static String form(Map<String, String> query, String error) {
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!e.getKey().equals("username") && !e.getKey().equals("password")) {
                hidden.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                        .append(e.getValue()).append("\">");
            }
        }
        return "<html><body><p>" + error + "</p><form method=\"post\" action=\"/authorize\">" + hidden
                + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>";
    }

    static Map<String, String> parse(String raw) {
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

    /** Form body for a POST of the given fields (what the web view sends when the user logs in). */
    public static String formBody(Map<String, String> fields) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return body.toString();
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

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
