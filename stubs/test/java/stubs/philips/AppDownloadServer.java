package stubs.philips;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app download server (downloads.example) that PhilipsSdk.startDownloadService
 * fetches the app package from, on 127.0.0.1: it serves the latest app version of
 * stubs/philips/catalog.json as a small placeholder package, named in Content-Disposition, and
 * answers 404 for any other path.
 */
public class AppDownloadServer {
    private final String fileName;
    private final byte[] body;
    private final HttpServer server;

    public AppDownloadServer() throws IOException {
        try (InputStream in = AppDownloadServer.class.getClassLoader().getResourceAsStream("stubs/philips/catalog.json")) {
            JsonObject catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String version = catalog.get("latestappversion").getAsString();
            fileName = catalog.get("appname").getAsString() + "-" + version + ".apk";
            body = ("placeholder package of app version " + version).getBytes(StandardCharsets.UTF_8);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The URL the app's "garrabex.philips.download_url" setting is pointed at. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app-release.apk";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/app-release.apk")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
