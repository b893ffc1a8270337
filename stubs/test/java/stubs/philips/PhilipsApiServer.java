package stubs.philips;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app-version service that PhilipsSdk talks to (registerapp, signon,
 * checkappversion, checkstringcompliance), on 127.0.0.1, answering from
 * stubs/philips/catalog.json: a device must register before it gets a token, every check needs a
 * token this server issued, the latest version and the blocked words come from the catalog.
 */
public class PhilipsApiServer {
    private final Gson gson = new Gson();
    private final JsonObject catalog;
    private final HttpServer server;
    private final Set<String> registered = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();

    public PhilipsApiServer() throws IOException {
        try (InputStream in = PhilipsApiServer.class.getClassLoader().getResourceAsStream("stubs/philips/catalog.json")) {
            catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** The base URL the app's "garrabex.philips.api_url" setting is pointed at. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String bodyText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = bodyText.isEmpty() ? new JsonObject() : JsonParser.parseString(bodyText).getAsJsonObject();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authorized = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        int status = 200;
        JsonObject answer = new JsonObject();
        switch (path) {
            case "registerapp":
                registered.add(request.get("deviceid").getAsString());
                answer.addProperty("statusCode", 200);
                answer.addProperty("message", "registered");
                break;
            case "signon":
                if (!registered.contains(request.get("deviceid").getAsString())) {
                    status = 401;
                    answer.addProperty("statusCode", 401);
                    answer.addProperty("message", "device not registered");
                    break;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JsonObject tokenBody = new JsonObject();
                tokenBody.addProperty("token", token);
                tokenBody.addProperty("expiresIn", catalog.get("tokenLifetimeMs").getAsInt());
                tokenBody.addProperty("success", true);
                answer.addProperty("statusCode", 200);
                answer.addProperty("body", gson.toJson(tokenBody));
                break;
            case "checkappversion":
                if (!authorized) {
                    status = 401;
                    answer.addProperty("statusCode", 401);
                    answer.addProperty("message", "invalid token");
                    break;
                }
                JsonObject version = new JsonObject();
                version.addProperty("appname", request.get("appname").getAsString());
                version.addProperty("currentappversion", request.get("currentappversion").getAsString());
                version.addProperty("deviceid", request.get("deviceid").getAsString());
                version.addProperty("platform", request.get("platform").getAsString());
                version.addProperty("latestappversion", catalog.get("latestappversion").getAsString());
                version.addProperty("forcedappversion", catalog.get("forcedappversion").getAsInt());
                version.addProperty("forced_update", false);
                answer.addProperty("statusCode", 200);
                answer.add("body", version);
                break;
            case "checkstringcompliance":
                if (!authorized) {
                    status = 401;
                    answer.addProperty("statusCode", 401);
                    answer.addProperty("message", "invalid token");
                    break;
                }
                String query = exchange.getRequestURI().getRawQuery();
                String text = query == null ? "" : URLDecoder.decode(query.replaceFirst("^text=", ""), StandardCharsets.UTF_8);
                boolean compliant = true;
                for (com.google.gson.JsonElement word : catalog.getAsJsonArray("blockedWords")) {
                    compliant &= !text.toLowerCase(Locale.ROOT).contains(word.getAsString());
                }
                JsonObject compliance = new JsonObject();
                compliance.addProperty("isstringcompliance", compliant);
                answer.addProperty("statusCode", 200);
                answer.add("body", compliance);
                break;
            default:
                status = 404;
                answer.addProperty("statusCode", 404);
                answer.addProperty("message", "no such call");
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
