package com.solrovia.garrabex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.speakers.SimulatedSpeakers;

/**
 * Rules of the speaker protocol layer: the announcement parser, the command numbers and the
 * source/zone check of pairing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ControllerRulesTest {

    @Before
    public void setUp() {
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
    }

    private static NetworkInformation parse(String line) {
        return new SSLSocketJNI().parseAnnouncement(line, new AtomicReference<List<String>>(), new AtomicReference<List<String>>(),
                new AtomicReference<List<String>>(), new AtomicReference<List<String>>(), new AtomicReference<List<String>>(),
                new AtomicReference<List<String>>(), new AtomicReference<List<String>>(), new AtomicReference<List<String>>(), new StringBuilder());
    }

    @Test
    public void anAnnouncementWithoutADeviceCountGivesNoNetwork() {
        assertNull(parse("ANNOUNCE-RESPONSE\thome\t\tmany\tEND"));
        NetworkInformation network = parse(SimulatedSpeakers.announcementLineForTests());
        assertNotNull(network);
        assertEquals(5, network.getDeviceCount());
    }

    @Test
    public void commandNumbersOutsideTheProtocolMeanNoCommand() {
        SSLSocketJNI socket = new SSLSocketJNI();
        assertEquals(ProtocolCommand.PAIRING_RESPONSE, socket.getCommand(4));
        assertEquals(ProtocolCommand.NO_COMMAND, socket.getCommand(-1));
        assertEquals(ProtocolCommand.NO_COMMAND, socket.getCommand(ProtocolCommand.values().length));
    }

    @Test
    public void lineInPairsOnlyInTheRedistributionZone() {
        NetworkInformation network = parse(SimulatedSpeakers.announcementLineForTests());
        DeviceGroup den = null;
        for (Object o : network.getDevices(null, 0, SortOrder.ALPHABETICAL, true)) {
            if ("Den".equals(((DeviceGroup) o).getName())) {
                den = (DeviceGroup) o;
            }
        }
        assertNotNull(den);
        try {
            GarraBexController.getInstance().pairWithSource(den, ZoneId.ZONE_0, InputSource.LINE_IN);
            fail("line-in outside the redistribution zone");
        } catch (IllegalStateException expected) {
            assertEquals("LINE_IN source can be used only in REDISTRIBUTION_ZONE", expected.getMessage());
        }
    }
}
