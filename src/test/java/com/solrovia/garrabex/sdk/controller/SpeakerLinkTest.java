package com.solrovia.garrabex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;

/**
 * The controller against the simulated speakers: discovery over UDP and TCP on 127.0.0.1, then
 * pairing, volume, transport, names and the identification sound through the controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeakerLinkTest {

    private GarraBexController controller;

    @Before
    public void setUp() {
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), null, false, -1, -1, -1);
    }

    @After
    public void tearDown() throws Exception {
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
        // The zone connections end on their own threads; their last answers must not reach the next test.
        Thread.sleep(600);
        controller.reset();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private DeviceGroup discovered(String name) {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if (name.equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    @Test
    public void discoveryListsTheSpeakersByZone() throws Exception {
        assertTrue(waitFor(() -> controller.getDevicesForZone(ZoneId.ZONE_0).size() == 4));
        Set<String> names = new HashSet<>();
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            names.add(((DeviceGroup) o).getName());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("Living Room", "Kitchen", "Den", "Bedroom")), names);
        // Kitchen plays in the Living Room's zone, so only the others can be paired.
        assertEquals(PairingAvailability.LINKED_TO_OTHER_DEVICE, controller.deviceAvailability(discovered("Kitchen"), ZoneId.ZONE_0));
        assertEquals(PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK, controller.deviceAvailability(discovered("Living Room"), ZoneId.ZONE_0));
        assertTrue(discovered("Den").supportsRedistribution());
        assertFalse(discovered("Bedroom").supportsRedistribution());
    }

    @Test
    public void pairingVolumeAndTransportChangeWhatTheSpeakerReports() throws Exception {
        assertTrue(waitFor(() -> discovered("Living Room") != null));
        DeviceGroup livingRoom = discovered("Living Room");
        controller.pairWithGarraBex(livingRoom, ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertEquals("127.0.0.1", speaker.pairedWith);

        controller.setZoneVolume(livingRoom, 55, ZoneId.ZONE_0);
        assertTrue(waitFor(() -> speaker.volume == 55));

        controller.play(livingRoom);
        controller.nextTrack(livingRoom);
        assertTrue(speaker.playing);
        assertEquals("Second Light", speaker.currentTrack()[0]);
        controller.pause(livingRoom);
        assertFalse(speaker.playing);
        assertEquals(2, speaker.transportState());

        // What the phone streams to the zone: its now-playing details and the zone's pause/resume.
        controller.updateZoneMetadata(ZoneId.ZONE_0, "Blue Hour", "Night Trio", "Late", "art.png", "track.mp3", "Phone", "audio/mpeg", "session");
        assertTrue(waitFor(() -> "Blue Hour".equals(speaker.nowPlayingTitle)));
        assertEquals("Night Trio", speaker.nowPlayingArtist);
        controller.resumePlayback(ZoneId.ZONE_0);
        assertTrue(waitFor(() -> speaker.playing));
        controller.pausePlayback(ZoneId.ZONE_0);
        assertTrue(waitFor(() -> speaker.paused));
    }

    @Test
    public void renameAndIdentifyReachTheSpeaker() throws Exception {
        assertTrue(waitFor(() -> discovered("Den") != null));
        DeviceGroup den = discovered("Den");
        assertEquals(Boolean.TRUE, controller.dispatchCommand(4000011, "de23hn2207d99r74hkp169a3fyz035h633t65o94", den, "Family Room"));
        assertEquals("Family Room", SimulatedSpeakers.byId("00A0960A0003").name);
        assertTrue(waitFor(() -> discovered("Family Room") != null));
        assertTrue(controller.playAudioCueOnDevice(den, 50));
        assertEquals(1, SimulatedSpeakers.byId("00A0960A0003").audioCues);
    }

    @Test
    public void aSpeakerPairedToAnotherPhoneRefusesPairing() throws Exception {
        SimulatedSpeakers.byName("Bedroom").pairedWith = "127.0.0.99";
        assertTrue(waitFor(() -> discovered("Bedroom") != null
                && controller.deviceAvailability(discovered("Bedroom"), ZoneId.ZONE_0) == PairingAvailability.PAIRED_TO_OTHER_DEVICE));
        DeviceGroup bedroom = discovered("Bedroom");
        controller.pairWithGarraBex(bedroom, ZoneId.ZONE_0, true);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertFalse(controller.isZonePaired(ZoneId.ZONE_0));
        assertEquals("127.0.0.99", SimulatedSpeakers.byName("Bedroom").pairedWith);
    }

    @Test
    public void speakersJoinAndLeaveAZoneAndTheZoneVolumeReachesThem() throws Exception {
        assertTrue(waitFor(() -> discovered("Living Room") != null && discovered("Bedroom") != null));
        controller.pairWithGarraBex(discovered("Living Room"), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));
        SimulatedSpeakers.Speaker livingRoom = SimulatedSpeakers.byName("Living Room");
        SimulatedSpeakers.Speaker bedroom = SimulatedSpeakers.byName("Bedroom");

        assertFalse(controller.isDeviceInZone(discovered("Bedroom"), ZoneId.ZONE_0));
        assertTrue(controller.addToZone(discovered("Bedroom"), ZoneId.ZONE_0));
        assertTrue(waitFor(() -> livingRoom.id.equals(bedroom.linkedTo)));
        assertTrue(waitFor(() -> controller.isDeviceInZone(discovered("Bedroom"), ZoneId.ZONE_0)));

        // The zone volume is the average of its speakers; each keeps its offset from it.
        controller.setVolumeLevelForZone(60, ZoneId.ZONE_0);
        assertTrue(waitFor(() -> livingRoom.volume + bedroom.volume == 120));

        assertTrue(controller.unlinkDevice(discovered("Bedroom"), ZoneId.ZONE_0));
        assertTrue(waitFor(() -> bedroom.linkedTo == null));
    }

    @Test
    public void theLineInZoneSwitchesTheSpeakersInput() throws Exception {
        assertTrue(waitFor(() -> discovered("Den") != null));
        controller.pairLineInSource(discovered("Den"));
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.REDISTRIBUTION_ZONE)));

        controller.switchInputChannel("optical");
        assertTrue(waitFor(() -> Boolean.TRUE.equals(controller.getInputChannelSwitchResult())));
        assertEquals("optical", SimulatedSpeakers.byName("Den").input);

        controller.switchInputChannel("usb");
        assertTrue(waitFor(() -> Boolean.FALSE.equals(controller.getInputChannelSwitchResult())));
        assertEquals("optical", SimulatedSpeakers.byName("Den").input);
    }

    @Test
    public void groupsAndSettingsAreKeptByTheSpeakers() throws Exception {
        assertTrue(waitFor(() -> discovered("Living Room") != null && discovered("Den") != null));
        List<DeviceGroup> party = new java.util.ArrayList<>();
        party.add(discovered("Living Room"));
        party.add(discovered("Den"));
        assertTrue(controller.createGroup("Party", party));
        assertTrue(SimulatedSpeakers.byName("Living Room").groups.contains("Party"));
        assertTrue(SimulatedSpeakers.byName("Den").groups.contains("Party"));
        assertFalse(SimulatedSpeakers.byName("Kitchen").groups.contains("Party"));
        controller.editGroup(new DeviceGroupSettings("Party", "Dinner"), new java.util.ArrayList<DeviceGroup>());
        assertTrue(SimulatedSpeakers.byName("Den").groups.contains("Dinner"));
        assertFalse(SimulatedSpeakers.byName("Living Room").groups.contains("Party"));

        assertTrue(controller.setPowerSleepMode(discovered("Den"), true));
        assertEquals("true", SimulatedSpeakers.byName("Den").settings.get("sleepMode"));
        assertTrue(controller.isPowerSleepModeOn(discovered("Den")));
    }
}
