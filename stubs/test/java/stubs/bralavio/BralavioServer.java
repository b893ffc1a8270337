package stubs.bralavio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the bralaVio directory server (telretia.BralavioHttpClient / BralavioRequests):
 * an HTTP server on 127.0.0.1 answering the directory XML (<ListOfItems><Item><ItemType>...)
 * from stubs/bralavio/catalog.xml. Browse by genre, podcasts and their episodes, search (name
 * contains the term, stations for sSearchtype=2 and podcasts for 1, honouring startitems/enditems), station info, and favourites that change
 * for the run (a station's BookmarkUrl adds it, the favourites list gives the URL that removes it),
 * and the stations' and episodes' streams (/stream/..., audio/mpeg).
 * start() sets the "bralavio.host" setting BralavioSession reads.
 */
public class BralavioServer {

    private static final class Entry {
        String type, id, name, frequency, genre, podcastId;
    }

    private static int port;
    private final HttpServer server;
    private final Map<String, Entry> stations = new LinkedHashMap<>();
    private final Map<String, Entry> podcasts = new LinkedHashMap<>();
    private final Map<String, List<Entry>> episodes = new LinkedHashMap<>();
    private final List<String> genres = new ArrayList<>();
    private final Set<String> favorites = new LinkedHashSet<>();
    /** Every request path and query, in order. */
    public final List<String> requests = new ArrayList<>();

    private BralavioServer() throws Exception {
        try (InputStream in = BralavioServer.class.getClassLoader().getResourceAsStream("stubs/bralavio/catalog.xml")) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList genreNodes = doc.getElementsByTagName("Genre");
            for (int g = 0; g < genreNodes.getLength(); g++) {
                Element genre = (Element) genreNodes.item(g);
                genres.add(genre.getAttribute("name"));
                NodeList list = genre.getElementsByTagName("Station");
                for (int i = 0; i < list.getLength(); i++) {
                    Entry e = entry((Element) list.item(i), "Station");
                    e.genre = genre.getAttribute("name");
                    stations.put(e.id, e);
                }
            }
            NodeList podcastNodes = doc.getElementsByTagName("Podcast");
            for (int p = 0; p < podcastNodes.getLength(); p++) {
                Element podcast = (Element) podcastNodes.item(p);
                Entry e = entry(podcast, "Podcast");
                podcasts.put(e.id, e);
                List<Entry> list = new ArrayList<>();
                NodeList episodeNodes = podcast.getElementsByTagName("Episode");
                for (int i = 0; i < episodeNodes.getLength(); i++) {
                    Element ep = (Element) episodeNodes.item(i);
                    Entry x = new Entry();
                    x.type = "Episode";
                    x.id = ep.getAttribute("id");
                    x.name = ep.getAttribute("title");
                    x.podcastId = e.id;
                    list.add(x);
                }
                episodes.put(e.id, list);
            }
        }
        // the app reads the "bralavio.host" setting once a run, so every start serves on the first one's port
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    private static Entry entry(Element element, String type) {
        Entry e = new Entry();
        e.type = type;
        e.id = element.getAttribute("id");
        e.name = element.getAttribute("name");
        e.frequency = element.getAttribute("frequency");
        return e;
    }

    /** Starts a server and points the app's "bralavio.host" setting at it. */
    public static BralavioServer start() throws Exception {
        BralavioServer s = new BralavioServer();
        System.setProperty("bralavio.host", s.base());
        return s;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("bralavio.host");
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized boolean isFavorite(String id) {
        return favorites.contains(id);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requests.add(path + (rawQuery != null ? "?" + rawQuery : ""));
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String body = route(path, q);
        if (path.startsWith("/stream/")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        }
        byte[] bytes = (body != null ? body : "").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String path, Map<String, String> q) {
        String b = base() + "/setupapp/";
        StringBuilder x = new StringBuilder("<ListOfItems>");
        switch (path) {
            case "/setupapp/session":
                return "<Session><SessionId>session-" + requests.size() + "</SessionId></Session>";
            case "/setupapp/index":
                dir(x, "bralaVio");
                x.append("<Item><ItemType>SearchUrls</ItemType><PrimaryUrl>").append(esc(b + "search?sSearchtype=2"))
                        .append("</PrimaryUrl><SecondaryUrl>").append(esc(b + "search?sSearchtype=2")).append("</SecondaryUrl></Item>");
                list(x, "Favorites", b + "favorites?l=1");
                list(x, "Genres", b + "genres?l=1");
                list(x, "Podcasts", b + "podcasts?l=1");
                break;
            case "/setupapp/genres":
                dir(x, "Genres");
                for (String genre : genres) {
                    list(x, genre, b + "genre?g=" + genre);
                }
                break;
            case "/setupapp/genre":
                dir(x, q.get("g"));
                for (Entry e : stations.values()) {
                    if (e.genre.equals(q.get("g"))) {
                        item(x, e, false);
                    }
                }
                break;
            case "/setupapp/podcasts":
                dir(x, "Podcasts");
                for (Entry e : podcasts.values()) {
                    item(x, e, false);
                }
                break;
            case "/setupapp/episodes":
                dir(x, podcasts.containsKey(q.get("id")) ? podcasts.get(q.get("id")).name : "");
                for (Entry e : episodes.getOrDefault(q.get("id"), new ArrayList<>())) {
                    item(x, e, false);
                }
                break;
            case "/setupapp/station":
            case "/setupapp/podcast": {
                Entry e = (path.endsWith("station") ? stations : podcasts).get(q.get("id"));
                if (e == null) {
                    return null;
                }
                item(x, e, favorites.contains(e.id));
                break;
            }
            case "/setupapp/station/info": {
                Entry e = stations.get(q.getOrDefault("id", "").replaceAll("X$", ""));
                if (e == null) {
                    return null;
                }
                x.append("<Item><ItemType>Info</ItemType><MediaId>media-").append(e.id).append("</MediaId><Title>")
                        .append(esc(e.name)).append("</Title><Details>")
                        .append(esc(e.name + " live")).append("</Details></Item>");
                break;
            }
            case "/setupapp/search": {
                dir(x, "Search");
                String term = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
                int start = Integer.parseInt(q.getOrDefault("startitems", "1"));
                int end = Integer.parseInt(q.getOrDefault("enditems", "100"));
                // search type 1 finds podcasts, any other (2) stations
                List<Entry> all = new ArrayList<>("1".equals(q.get("sSearchtype")) ? podcasts.values() : stations.values());
                int n = 0;
                for (Entry e : all) {
                    if (!term.isEmpty() && e.name.toLowerCase(Locale.ROOT).contains(term)) {
                        n++;
                        if (n >= start && n <= end) {
                            item(x, e, false);
                        }
                    }
                }
                break;
            }
            case "/setupapp/favorites":
                dir(x, "Favorites");
                for (String id : favorites) {
                    item(x, stations.containsKey(id) ? stations.get(id) : podcasts.get(id), true);
                }
                break;
            case "/setupapp/favorites/add":
                favorites.add(q.get("id"));
                return "<Result>OK</Result>";
            case "/setupapp/favorites/remove":
                favorites.remove(q.get("id"));
                return "<Result>OK</Result>";
            default:
                return stream(path.replaceAll("^/stream/(.*)\\.mp3$", "$1"));
        }
        return x.append("</ListOfItems>").toString();
    }

    /** A station's (its id) or an episode's (podcast id/episode id) stream: an empty MP3 stream, or null when the catalog has none. */
    private String stream(String id) {
        if (stations.containsKey(id)) {
            return "";
        }
        for (List<Entry> list : episodes.values()) {
            for (Entry e : list) {
                if ((e.podcastId + "/" + e.id).equals(id)) {
                    return "";
                }
            }
        }
        return null;
    }

    private static void dir(StringBuilder x, String title) {
        x.append("<Item><ItemType>Dir</ItemType><Title>").append(esc(title)).append("</Title></Item>");
    }

    private static void list(StringBuilder x, String name, String url) {
        x.append("<Item><ItemType>Search</ItemType><Name>").append(esc(name)).append("</Name><Title>").append(esc(name))
                .append("</Title><PrimaryUrl>").append(esc(url)).append("</PrimaryUrl><SecondaryUrl>").append(esc(url))
                .append("</SecondaryUrl></Item>");
    }

    /** A station, podcast or episode; inFavorites gives the favourite's removal URL as its BookmarkUrl. */
    private void item(StringBuilder x, Entry e, boolean inFavorites) {
        String b = base() + "/setupapp/";
        String bookmark = b + (inFavorites ? "favorites/remove?id=" : "favorites/add?id=") + e.id;
        x.append("<Item><ItemType>").append(e.type).append("</ItemType><Id>").append(e.id).append("</Id><Name>")
                .append(esc(e.name)).append("</Name><Title>").append(esc(e.name)).append("</Title>");
        if ("Station".equals(e.type)) {
            x.append("<StationId>").append(e.id).append("</StationId><Frequency>").append(e.frequency)
                    .append("</Frequency><Category>").append(esc(e.genre)).append("</Category><StreamUrl>")
                    .append(esc(base() + "/stream/" + e.id + ".mp3")).append("</StreamUrl>")
                    .append("<Format>MP3</Format><MimeType>audio/mpeg</MimeType>");
        } else if ("Podcast".equals(e.type)) {
            x.append("<PodcastId>").append(e.id).append("</PodcastId><ShowId>").append(e.id)
                    .append("</ShowId><PrimaryEpisodesUrl>").append(esc(b + "episodes?id=" + e.id))
                    .append("</PrimaryEpisodesUrl><SecondaryEpisodesUrl>").append(esc(b + "episodes?id=" + e.id))
                    .append("</SecondaryEpisodesUrl>");
        } else {
            x.append("<PodcastId>").append(e.podcastId).append("</PodcastId><StreamUrl>")
                    .append(esc(base() + "/stream/" + e.podcastId + "/" + e.id + ".mp3")).append("</StreamUrl>");
        }
        if (!"Episode".equals(e.type)) {
            x.append("<BookmarkUrl>").append(esc(bookmark)).append("</BookmarkUrl>");
        }
        x.append("</Item>");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
