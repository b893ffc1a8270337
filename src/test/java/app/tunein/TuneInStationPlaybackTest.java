package app.tunein;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.tunein.models.Child;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import app.tunein.presets.ChildJsonConverter;
import stubs.speakers.SimulatedSpeakers;
import stubs.tunein.ShadowGarraBexTuneInSDKJNI;

/**
 * TuneIn: a station saved as a preset child plays on the zone's speaker through the app's
 * TuneInManager and GarraBexTuneInController, and shows as the station now playing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TuneInStationPlaybackTest {

    private GarraBexController controller;
    private final PlayerFacade facade = PlayerFacade.getInstance();

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexTuneInSDKJNI.reset();
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), facade.getZoneBridge(), false, -1, -1, -1);
        facade.initialize(RuntimeEnvironment.getApplication(), new ArrayList());
        assertTrue(waitFor(() -> livingRoom() != null));
        controller.pairWithGarraBex(livingRoom(), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));
    }

    @After
    public void tearDown() {
        facade.releaseZone(ZoneId.ZONE_0);
        controller.shutdown();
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

    @Test
    public void aStationPlaysOnTheZoneAndIsNowPlaying() throws Exception {
        TuneInManager manager = TuneInManager.Companion.getInstance();
        manager.restore(RuntimeEnvironment.getApplication(), livingRoom());
        Child riverJazz = ChildJsonConverter.Companion.getInstance().deserializeChild(
                "{\"mGuideId\":\"s1003\",\"mTitle\":\"River Jazz\",\"mType\":\"Station\","
                        + "\"mActions\":{\"mPlay\":{\"mGuideId\":\"s1003\"}}}");
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");

        assertEquals(PlaybackError.NO_ERROR, manager.createPlayer(riverJazz, ZoneId.ZONE_0));
        assertTrue(waitFor(() -> speaker.playing));
        assertEquals(MediaSource.TUNEIN_STATION, facade.getSource(ZoneId.ZONE_0));
        assertEquals("River Jazz", manager.getNowPlayingStatus().getPrimary().getTitle());
    }

    @Test
    public void aStationTheDirectoryDoesNotKnowIsRefused() {
        TuneInManager manager = TuneInManager.Companion.getInstance();
        manager.restore(RuntimeEnvironment.getApplication(), livingRoom());
        Child unknown = ChildJsonConverter.Companion.getInstance().deserializeChild(
                "{\"mGuideId\":\"s9999\",\"mTitle\":\"Nowhere FM\",\"mType\":\"Station\","
                        + "\"mActions\":{\"mPlay\":{\"mGuideId\":\"s9999\"}}}");

        assertEquals(PlaybackError.INVALID_URL, manager.createPlayer(unknown, ZoneId.ZONE_0));
    }
}
