package stubs.alexa;


import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.catalog.JsonHttpServer;

/**
 * Stand-in for the voice service's connected-speaker configuration service, which the app POSTs a
 * speaker's signed certificate to over HTTPS. It runs on 127.0.0.1 with the certificate in
 * stubs/alexa/configuration-service.p12 (which a test names as the trust store while it runs) and
 * answers the path the app builds from the custom base URL setting and a stage. Each posted device
 * is recorded and gets a device certificate made from its request (a digest of its id and its
 * signing request), under the account the token was issued to; a request without a device id or
 * certificate is refused with 400.
 */
public class ConfigurationServer {

    public static final String KEY_STORE = "stubs/alexa/configuration-service.p12";
    public static final String KEY_STORE_PASSWORD = "standin";

    private final HttpsServer server;
    private final List<JsonObject> posted = new ArrayList<>();

    public ConfigurationServer(String email, String userId) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = ConfigurationServer.class.getClassLoader().getResourceAsStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, KEY_STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] answer;
            int status;
            try (InputStream body = exchange.getRequestBody()) {
                JsonObject request = JsonParser.parseString(JsonHttpServer.read(body)).getAsJsonObject();
                String path = exchange.getRequestURI().getPath();
                if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/alexa-voice-services/connected-devices/configuration/create")) {
                    status = 404;
                    answer = "{}".getBytes(StandardCharsets.UTF_8);
                } else if (!request.has("devices") || request.getAsJsonArray("devices").size() == 0) {
                    status = 400;
                    answer = "{\"message\":\"no device\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    synchronized (posted) {
                        posted.add(request);
                    }
                    status = 200;
                    answer = configuration(request, email, userId).toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (RuntimeException e) {
                status = 400;
                answer = "{\"message\":\"not JSON\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The base URL to put in the app's custom base URL setting. */
    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The configuration requests posted so far. */
    public List<JsonObject> getPosted() {
        synchronized (posted) {
            return new ArrayList<>(posted);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static JsonObject configuration(JsonObject request, String email, String userId) {
        JsonArray devices = new JsonArray();
        boolean first = true;
        for (com.google.gson.JsonElement element : request.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject();
            String id = device.has("mac") ? device.get("mac").getAsString() : "";
            String csr = device.has("csr") ? device.get("csr").getAsString() : "";
            JsonObject cert = new JsonObject();
            cert.addProperty("certificateId", digest(id + csr));
            cert.addProperty("certificatePem", "-----BEGIN CERTIFICATE-----\n" + digest(id + csr) + "\n-----END CERTIFICATE-----");
            JsonObject thing = new JsonObject();
            thing.addProperty("Master", first);
            thing.addProperty("thingName", id);
            JsonObject entry = new JsonObject();
            entry.add("cert", cert);
            entry.add("thing", thing);
            devices.add(entry);
            first = false;
        }
        JsonObject answer = new JsonObject();
        answer.add("devices", devices);
        answer.addProperty("email", email);
        answer.addProperty("user_id", userId);
        answer.addProperty("root", "-----BEGIN CERTIFICATE-----\n" + digest("root") + "\n-----END CERTIFICATE-----");
        return answer;
    }

    private static String digest(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
