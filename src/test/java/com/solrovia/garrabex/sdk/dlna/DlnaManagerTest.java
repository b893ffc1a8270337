package com.solrovia.garrabex.sdk.dlna;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrovia.garrabex.sdk.controller.ZoneId;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.After;
import org.robolectric.annotation.Config;


import stubs.speakers.SimulatedSpeakers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DLNA through the app's manager and JNI wrapper against the stand-in media servers of
 * stubs/test/resources/stubs/dlna/catalog.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlnaManagerTest {

    private DlnaManager dlna;

    private GarraBexController controller;

    /** The simulated "Living Room" speaker paired into zone 0, as the speaker link does it. */
    private void pairLivingRoom() throws Exception {
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), PlayerFacade.getInstance().getZoneBridge(), false, -1, -1, -1);
        PlayerFacade.getInstance().initialize(RuntimeEnvironment.getApplication(), new java.util.ArrayList());
        assertTrue(waitFor(() -> livingRoom() != null));
        controller.pairWithGarraBex(livingRoom(), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));
    }

    @After
    public void tearDown() {
        PlayerFacade.getInstance().releaseZone(ZoneId.ZONE_0);
        if (controller != null) {
            controller.shutdown();
        }
        SimulatedSpeakers.stopDiscoveryService();
    }


    private DeviceGroup livingRoom() {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if ("Living Room".equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        dlna = DlnaManager.getInstance();
        dlna.initialize(RuntimeEnvironment.getApplication());
        assertTrue(dlna.initializeSdk());
    }

    private MediaServer server(String name) {
        for (Object server : dlna.getMediaServerList(true)) {
            if (name.equals(((MediaServer) server).getDeviceName())) {
                return (MediaServer) server;
            }
        }
        throw new AssertionError("no server " + name);
    }

    @Test
    public void findServerBrowseAlbumPageByPageAndPlayIt() throws Exception {
        pairLivingRoom();
        assertEquals(2, dlna.getMediaServerList(true).size());
        dlna.connectServer(server("Study NAS"));

        BrowseResponse root = dlna.browse("0", 0, 10).getBrowseResponse();
        assertEquals("Music", root.getContentIds()[0].getTitleName());

        BrowseResponse first = dlna.browse("1$1", 0, 2).getBrowseResponse();
        assertEquals(3, first.getTotalMatch());
        assertEquals(2, first.getItemIds().length);
        BrowseResponse rest = dlna.browse("1$1", 2, 2).getBrowseResponse();
        assertEquals(1, rest.getItemIds().length);
        assertEquals("Locomotion", rest.getItemIds()[0].getTitleName());

        List<ItemId> album = new ArrayList<>(Arrays.asList(first.getItemIds()));
        album.add(rest.getItemIds()[0]);
        assertEquals(PlaybackError.NO_ERROR, dlna.startPlayback(album, 1, ZoneId.ZONE_0));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Moment's Notice".equals(speaker.nowPlayingTitle)));
        List queue = dlna.getPlayQueueItems();
        assertEquals(3, queue.size());
        assertTrue(((ItemId) queue.get(1)).getStreamUrl().contains("1$1$2"));
    }

    @Test
    public void browsingAnUnknownFolderIsAnError() {
        dlna.connectServer(server("Kitchen Media Server"));
        try {
            dlna.browse("no-such-folder", 0, 10);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof DlnaException);
            assertEquals(DlnaErrorType.GARRABEX_BROWSER_ERROR, ((DlnaException) e).getErrorEnum());
        }
    }
}
