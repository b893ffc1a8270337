package stubs.push;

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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the two AWS services behind the app's push registration (SnsEndpointManager): Amazon Cognito Identity
 * (GetId, GetCredentialsForIdentity; JSON protocol, X-Amz-Target header) and Amazon SNS mobile push (CreatePlatformEndpoint,
 * GetEndpointAttributes, SetEndpointAttributes, DeleteEndpoint, Subscribe, Unsubscribe; query protocol, XML answers),
 * on one small HTTP server on 127.0.0.1. It keeps the endpoints (token, attributes) and subscriptions it was asked to
 * make, for the run. Signatures are not checked. Point the app at it with the AWS SDK setting
 * System.setProperty("aws.endpointUrl", getBaseUrl()).
 */
public class AwsPushServer {

    private final HttpServer server;
    /** endpoint ARN -> attributes (Token, Enabled, ...) */
    private final Map<String, Map<String, String>> endpoints = new LinkedHashMap<>();
    /** subscription ARN -> {topic ARN, endpoint ARN} */
    private final Map<String, String[]> subscriptions = new LinkedHashMap<>();
    private final List<String> actions = new ArrayList<>();

    public AwsPushServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, Map<String, String>> getEndpoints() {
        return new LinkedHashMap<>(endpoints);
    }

    /** Topic ARNs the given endpoint is subscribed to. */
    public synchronized List<String> getTopicsOf(String endpointArn) {
        List<String> topics = new ArrayList<>();
        for (String[] s : subscriptions.values()) {
            if (s[1].equals(endpointArn)) {
                topics.add(s[0]);
            }
        }
        return topics;
    }

    /** The actions and operations received, in order. */
    public synchronized List<String> getActions() {
        return new ArrayList<>(actions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if (target != null && target.startsWith("AWSCognitoIdentityService.")) {
            cognito(exchange, target.substring(target.indexOf('.') + 1), body);
        } else {
            sns(exchange, parseForm(body));
        }
    }

    private synchronized void cognito(HttpExchange exchange, String operation, String body) throws IOException {
        actions.add(operation);
        switch (operation) {
            case "GetId": {
                String pool = jsonString(body, "IdentityPoolId");
                if (pool == null || !pool.contains(":")) {
                    send(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"InvalidParameterException\",\"message\":\"IdentityPoolId\"}");
                    return;
                }
                send(exchange, 200, "application/x-amz-json-1.1", "{\"IdentityId\":\"" + pool.substring(0, pool.indexOf(':')) + ":" + UUID.randomUUID() + "\"}");
                return;
            }
            case "GetCredentialsForIdentity": {
                String identity = jsonString(body, "IdentityId");
                if (identity == null) {
                    send(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"InvalidParameterException\",\"message\":\"IdentityId\"}");
                    return;
                }
                send(exchange, 200, "application/x-amz-json-1.1", "{\"IdentityId\":\"" + identity + "\",\"Credentials\":{\"AccessKeyId\":\"ASIA"
                        + Long.toHexString(identity.hashCode() & 0xffffffffL).toUpperCase() + "\",\"SecretKey\":\"" + UUID.randomUUID()
                        + "\",\"SessionToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":" + (System.currentTimeMillis() / 1000 + 3600) + "}}");
                return;
            }
            default:
                send(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnknownOperationException\"}");
        }
    }

    private synchronized void sns(HttpExchange exchange, Map<String, String> form) throws IOException {
        String action = form.get("Action");
        actions.add(action);
        if (action == null) {
            error(exchange, 400, "InvalidAction", "Action is missing");
            return;
        }
        switch (action) {
            case "CreatePlatformEndpoint": {
                String app = form.get("PlatformApplicationArn");
                String token = form.get("Token");
                if (app == null || token == null) {
                    error(exchange, 400, "InvalidParameter", "Invalid parameter: Token");
                    return;
                }
                String arn = null;
                for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet()) {
                    if (token.equals(e.getValue().get("Token")) && e.getKey().startsWith(app.replace(":app/", ":endpoint/"))) {
                        arn = e.getKey();
                    }
                }
                if (arn == null) {
                    arn = app.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
                    Map<String, String> attributes = new LinkedHashMap<>();
                    attributes.put("Token", token);
                    attributes.put("Enabled", "true");
                    endpoints.put(arn, attributes);
                }
                result(exchange, action, "<EndpointArn>" + arn + "</EndpointArn>");
                return;
            }
            case "GetEndpointAttributes": {
                Map<String, String> attributes = endpoints.get(form.get("EndpointArn"));
                if (attributes == null) {
                    error(exchange, 404, "NotFound", "Endpoint does not exist");
                    return;
                }
                StringBuilder xml = new StringBuilder("<Attributes>");
                for (Map.Entry<String, String> a : attributes.entrySet()) {
                    xml.append("<entry><key>").append(a.getKey()).append("</key><value>").append(escape(a.getValue())).append("</value></entry>");
                }
                result(exchange, action, xml.append("</Attributes>").toString());
                return;
            }
            case "SetEndpointAttributes": {
                Map<String, String> attributes = endpoints.get(form.get("EndpointArn"));
                if (attributes == null) {
                    error(exchange, 404, "NotFound", "Endpoint does not exist");
                    return;
                }
                for (int i = 1; form.containsKey("Attributes.entry." + i + ".key"); i++) {
                    attributes.put(form.get("Attributes.entry." + i + ".key"), form.get("Attributes.entry." + i + ".value"));
                }
                result(exchange, action, null);
                return;
            }
            case "DeleteEndpoint": {
                String arn = form.get("EndpointArn");
                endpoints.remove(arn);
                subscriptions.values().removeIf(s -> s[1].equals(arn));
                result(exchange, action, null);
                return;
            }
            case "Subscribe": {
                String topic = form.get("TopicArn");
                String endpoint = form.get("Endpoint");
                if (topic == null || !"application".equals(form.get("Protocol")) || !endpoints.containsKey(endpoint)) {
                    error(exchange, 400, "InvalidParameter", "Invalid parameter: Endpoint");
                    return;
                }
                String arn = topic + ":" + UUID.randomUUID();
                subscriptions.put(arn, new String[]{topic, endpoint});
                result(exchange, action, "<SubscriptionArn>" + arn + "</SubscriptionArn>");
                return;
            }
            case "Unsubscribe": {
                if (subscriptions.remove(form.get("SubscriptionArn")) == null) {
                    error(exchange, 404, "NotFound", "Subscription does not exist");
                    return;
                }
                result(exchange, action, null);
                return;
            }
            default:
                error(exchange, 400, "InvalidAction", "Unknown action " + action);
        }
    }

    private static void result(HttpExchange exchange, String action, String inner) throws IOException {
        String ns = "http://sns.amazonaws.com/doc/2010-03-31/";
        String xml = "<" + action + "Response xmlns=\"" + ns + "\">"
                + (inner != null ? "<" + action + "Result>" + inner + "</" + action + "Result>" : "")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>";
        send(exchange, 200, "text/xml", xml);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + escape(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
        send(exchange, status, "text/xml", xml);
    }

    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
