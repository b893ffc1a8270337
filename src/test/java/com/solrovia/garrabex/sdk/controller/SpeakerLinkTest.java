package com.solrovia.garrabex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.discovered;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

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
        controller = SpeakerTestSetup.start();
    }

    @After
    public void tearDown() throws Exception {
        SpeakerTestSetup.stop(controller);
        // The zone connections end on their own threads; their last answers must not reach the next test.
        Thread.sleep(600);
        controller.reset();
    }

    @Test
    public void discoveryListsTheSpeakersByZone() throws Exception {
        assertTrue(waitFor(() -> controller.getDevicesForZone(ZoneId.ZONE_0).size() == 5));
        Set<String> names = new HashSet<>();
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            names.add(((DeviceGroup) o).getName());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("Living Room", "Kitchen", "Den", "Bedroom", "Subwoofer")), names);
        // Kitchen plays in the Living Room's zone, so only the others can be paired.
        assertEquals(PairingAvailability.LINKED_TO_OTHER_DEVICE, controller.deviceAvailability(discovered(controller, "Kitchen"), ZoneId.ZONE_0));
        assertEquals(PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK, controller.deviceAvailability(discovered(controller, "Living Room"), ZoneId.ZONE_0));
        assertTrue(discovered(controller, "Den").supportsRedistribution());
        assertFalse(discovered(controller, "Bedroom").supportsRedistribution());
    }

    @Test
    public void pairingVolumeAndTransportChangeWhatTheSpeakerReports() throws Exception {
        assertTrue(waitFor(() -> discovered(controller, "Living Room") != null));
        DeviceGroup livingRoom = discovered(controller, "Living Room");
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
        assertTrue(waitFor(() -> discovered(controller, "Den") != null));
        DeviceGroup den = discovered(controller, "Den");
        assertEquals(Boolean.TRUE, controller.dispatchCommand(4000011, "de23hn2207d99r74hkp169a3fyz035h633t65o94", den, "Family Room"));
        assertEquals("Family Room", SimulatedSpeakers.byId("00A0960A0003").name);
        assertTrue(waitFor(() -> discovered(controller, "Family Room") != null));
        assertTrue(controller.playAudioCueOnDevice(den, 50));
        assertEquals(1, SimulatedSpeakers.byId("00A0960A0003").audioCues);
    }

    @Test
    public void aSpeakerPairedToAnotherPhoneRefusesPairing() throws Exception {
        SimulatedSpeakers.byName("Bedroom").pairedWith = "127.0.0.99";
        assertTrue(waitFor(() -> discovered(controller, "Bedroom") != null
                && controller.deviceAvailability(discovered(controller, "Bedroom"), ZoneId.ZONE_0) == PairingAvailability.PAIRED_TO_OTHER_DEVICE));
        DeviceGroup bedroom = discovered(controller, "Bedroom");
        controller.pairWithGarraBex(bedroom, ZoneId.ZONE_0, true);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertFalse(controller.isZonePaired(ZoneId.ZONE_0));
        assertEquals("127.0.0.99", SimulatedSpeakers.byName("Bedroom").pairedWith);
    }

    @Test
    public void speakersJoinAndLeaveAZoneAndTheZoneVolumeReachesThem() throws Exception {
        assertTrue(waitFor(() -> discovered(controller, "Living Room") != null && discovered(controller, "Bedroom") != null));
        controller.pairWithGarraBex(discovered(controller, "Living Room"), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));
        SimulatedSpeakers.Speaker livingRoom = SimulatedSpeakers.byName("Living Room");
        SimulatedSpeakers.Speaker bedroom = SimulatedSpeakers.byName("Bedroom");

        assertFalse(controller.isDeviceInZone(discovered(controller, "Bedroom"), ZoneId.ZONE_0));
        assertTrue(controller.linkDevice(discovered(controller, "Bedroom"), ZoneId.ZONE_0));
        assertTrue(waitFor(() -> livingRoom.id.equals(bedroom.linkedTo)));
        assertTrue(waitFor(() -> controller.isDeviceInZone(discovered(controller, "Bedroom"), ZoneId.ZONE_0)));

        // The zone volume is the average of its speakers; each keeps its offset from it.
        controller.setVolumeLevelForZone(60, ZoneId.ZONE_0);
        assertTrue(waitFor(() -> livingRoom.volume + bedroom.volume == 120));

        assertTrue(controller.unlinkDevice(discovered(controller, "Bedroom"), ZoneId.ZONE_0));
        assertTrue(waitFor(() -> bedroom.linkedTo == null));
    }

    @Test
    public void theLineInZoneSwitchesTheSpeakersInput() throws Exception {
        assertTrue(waitFor(() -> discovered(controller, "Den") != null));
        controller.pairLineInSource(discovered(controller, "Den"));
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
        assertTrue(waitFor(() -> discovered(controller, "Living Room") != null && discovered(controller, "Den") != null));
        List<DeviceGroup> party = new java.util.ArrayList<>();
        party.add(discovered(controller, "Living Room"));
        party.add(discovered(controller, "Den"));
        assertTrue(controller.createGroup("Party", party));
        assertTrue(SimulatedSpeakers.byName("Living Room").groups.contains("Party"));
        assertTrue(SimulatedSpeakers.byName("Den").groups.contains("Party"));
        assertFalse(SimulatedSpeakers.byName("Kitchen").groups.contains("Party"));
        controller.editGroup(new DeviceGroupSettings("Party", "Dinner"), new java.util.ArrayList<DeviceGroup>());
        assertTrue(SimulatedSpeakers.byName("Den").groups.contains("Dinner"));
        assertFalse(SimulatedSpeakers.byName("Living Room").groups.contains("Party"));

        assertTrue(controller.setPowerSleepMode(discovered(controller, "Den"), true));
        assertEquals("true", SimulatedSpeakers.byName("Den").settings.get("sleepMode"));
        assertTrue(controller.isPowerSleepModeOn(discovered(controller, "Den")));
    }
}
