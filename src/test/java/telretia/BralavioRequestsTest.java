package telretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class BralavioRequestsTest {
    private HttpServer server;
    private String lastQuery;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/setupapp/station/info", exchange -> {
            lastQuery = exchange.getRequestURI().getQuery();
            byte[] body = ("<ListOfItems><Item><ItemType>Info</ItemType><MediaId>m-42</MediaId>"
                    + "<Details>Jazz all night</Details></Item></ListOfItems>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("bralavio.host", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("bralavio.host");
    }

    @Test
    public void fetchStationInfoReadsInfoItemFromServer() throws Exception {
        BralavioSession session = new BralavioSession();
        session.setTimeZone("5.5");
        TrackItem station = new TrackItem();
        station.setStationId("123");

        BralavioPlaybackInfo info = BralavioRequests.fetchStationInfo(session, station);

        assertNotNull(info);
        assertEquals("m-42", info.getMediaId());
        assertEquals("Jazz all night", info.getDetails());
        assertTrue(lastQuery, lastQuery.startsWith("id=123X&devicegmtoff=5.5"));
    }

    @Test
    public void itemsOfUnknownTypeStayNullAndMissingServerFails() throws Exception {
        BralavioHttpClient client = new BralavioHttpClient();
        List<Object> items = new Vector<Object>();
        client.parseItems("<ListOfItems><Item><ItemType>Dir</ItemType><PrimaryUrl>a</PrimaryUrl></Item>"
                + "<Item><ItemType>Other</ItemType></Item></ListOfItems>", items);
        assertEquals(2, items.size());
        assertEquals("a", ((BralavioCategory) items.get(0)).getPrimaryUrl());
        assertEquals(null, items.get(1));

        server.stop(0);
        try {
            client.downloadString(new java.net.URL(System.getProperty("bralavio.host") + "/setupapp/index"));
            throw new AssertionError("expected a BralavioException");
        } catch (BralavioException expected) {
            assertNotNull(expected.getErrorCode());
        }
    }
}
