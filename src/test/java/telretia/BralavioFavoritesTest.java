package telretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.bralavio.BralavioServer;

/**
 * Bralavio station favourites: adding a station through the facade marks it on the
 * server and in the app's cache; adding it twice and removing one that is not a favourite fail.
 */
@RunWith(RobolectricTestRunner.class)
public class BralavioFavoritesTest {
    private BralavioServer server;
    private GarraBexController controller;
    private final BralavioFacade bralavio = BralavioFacade.getInstance();

    @Before
    public void setUp() throws Exception {
        server = BralavioServer.start();
        // the device id sent with each request is made from the zone's speaker
        controller = SpeakerTestSetup.startZone();
        bralavio.checkConnection(RuntimeEnvironment.getApplication(), StringResourceIds.supported_languages);
        bralavio.reset();
        bralavio.getCategories();
    }

    @After
    public void tearDown() {
        SpeakerTestSetup.stopZone(controller);
        server.stop();
    }

    @Test
    public void aStationBecomesAFavoriteOnceAndCanBeRemoved() throws Exception {
        BralavioListRequest jazz = new BralavioListRequest();
        jazz.setPrimaryUrl(server.base() + "/setupapp/genre?g=Jazz");
        jazz.setSecondaryUrl(server.base() + "/setupapp/genre?g=Jazz");
        List items = bralavio.listSearchResults(jazz);
        TrackItem station = (TrackItem) items.get(1);
        assertEquals("Jazz Radio Uno", station.getName());

        bralavio.getStationUrl(station);
        assertTrue(server.isFavorite("1001"));
        assertTrue(bralavio.hasChecked(station));
        try {
            bralavio.getStationUrl(station);
            fail("added twice");
        } catch (BralavioException e) {
            assertEquals(ErrorCode.STATION_ALREADY_FAVORITE, e.getErrorCode());
        }

        bralavio.getStationArtUrl(station);
        assertFalse(server.isFavorite("1001"));
        assertFalse(bralavio.hasChecked(station));
        try {
            bralavio.getStationArtUrl(station);
            fail("removed a station that is no favourite");
        } catch (BralavioException e) {
            assertEquals(ErrorCode.STATION_NOT_FAVORITE, e.getErrorCode());
        }
    }
}
