package stubs.catalog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the music-service stand-ins (BrivaLor, IxsaVex, Amazon Music): a small HTTP server on
 * 127.0.0.1 that answers JSON from a catalog file on the test class path. Subclasses route each
 * request under their base path.
 */
public abstract class JsonHttpServer {

    protected final Gson gson = new Gson();
    protected final JsonObject catalog;
    private final HttpServer server;
    private final String basePath;

    protected JsonHttpServer(String basePath, String catalogResource) throws IOException {
        this.basePath = basePath;
        try (InputStream in = JsonHttpServer.class.getClassLoader().getResourceAsStream(catalogResource)) {
            if (in == null) {
                throw new IOException("No catalog " + catalogResource);
            }
            catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(basePath, this::dispatch);
        server.start();
    }

    /** The base URL clients are pointed at, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + basePath;
    }

    public void stop() {
        server.stop(0);
    }

    /** One request: path below the base path, query and form parameters, bearer token. */
    protected static final class Request {
        public String method;
        public String path;
        public Map<String, String> params = new LinkedHashMap<>();
        public String token;
        public String rawQuery;
    }

    /** One answer; a null body sends no content. */
    protected static final class Response {
        public final int status;
        public final JsonElement body;
        public final String location;

        public Response(int status, JsonElement body) {
            this(status, body, null);
        }

        public Response(int status, JsonElement body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }

    protected abstract Response handle(Request request);

    protected static Response ok(JsonElement body) {
        return new Response(200, body);
    }

    protected static Response error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        error.addProperty("errorMessage", message);
        return new Response(status, error);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String full = exchange.getRequestURI().getRawPath();
        request.path = decode(full.length() > basePath.length() ? full.substring(basePath.length()) : "");
        request.rawQuery = exchange.getRequestURI().getRawQuery();
        parse(request.rawQuery, request.params);
        parse(read(exchange.getRequestBody()), request.params);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            request.token = authorization.substring(7);
        }
        Response response;
        try {
            response = handle(request);
        } catch (RuntimeException e) {
            response = error(500, String.valueOf(e.getMessage()));
        }
        byte[] body = response.body != null ? gson.toJson(response.body).getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (response.location != null) {
            exchange.getResponseHeaders().set("Location", response.location);
        }
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The whole stream as UTF-8 text. */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            } else if (!pair.isEmpty()) {
                into.put(decode(pair), "");
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    protected static int intParam(Request request, String name, int fallback) {
        try {
            return Integer.parseInt(request.params.get(name));
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }
}
