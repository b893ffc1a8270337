package stubs.pandora;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Pandora sign-in page (the OAuth authorize page of www.pandora.com): a small
 * HTTP server on 127.0.0.1. GET /oauth/v1/authorize answers a form carrying the request's query;
 * POST with the account of stubs/pandora/catalog.json redirects (302) to the request's
 * redirect_uri with a fresh code and the request's state, and remembers the code with its PKCE
 * challenge, which the library stand-in checks the verifier against. Any other account gets the
 * form again with an error. The app is pointed at it by the system property
 * "garrabex.pandora.authorize_url".
 */
public class PandoraSignInServer {

    private static final Map<String, String> challenges = new LinkedHashMap<>();

    private final HttpServer server;

    public PandoraSignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/v1/authorize", this::authorize);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The challenge the page saw for a code it issued, or null; a code is good for one sign-in. */
    static synchronized String consume(String code) {
        return challenges.remove(code);
    }

    private static synchronized String issue(String challenge) {
        String code = UUID.randomUUID().toString().replace("-", "");
        challenges.put(code, challenge);
        return code;
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String error = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            query.putAll(parse(read(exchange.getRequestBody())));
            org.json.JSONObject account = ShadowGarraBexPandoraSDKJNI.account();
            if (account.optString("username").equalsIgnoreCase(query.get("username")) && account.optString("password").equals(query.get("password"))) {
                String location = query.get("redirect_uri") + "?code=" + issue(query.get("code_challenge")) + "&state=" + query.get("state");
                exchange.getResponseHeaders().add("Location", location);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            error = "Wrong email or password";
        }
        StringBuilder page = new StringBuilder("<html><body><p>" + error + "</p><form method=\"post\">");
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!e.getKey().equals("username") && !e.getKey().equals("password")) {
                page.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\">");
            }
        }
        page.append("<input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>");
        byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(error.isEmpty() ? 200 : 401, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
