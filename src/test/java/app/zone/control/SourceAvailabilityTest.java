package app.zone.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.discovered;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Picking a zone's music source: the source browser marks a service the zone cannot play
 * (SpeakerZoneUtils.isZoneAvailable). A zone with a paired speaker can play phone music; a zone
 * without one cannot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SourceAvailabilityTest {

    private GarraBexController controller;

    @Before
    public void setUp() throws Exception {
        controller = SpeakerTestSetup.startPlayer();
        assertTrue(waitFor(() -> discovered(controller, "Living Room") != null));
    }

    @After
    public void tearDown() {
        SpeakerTestSetup.stop(controller);
    }

    @Test
    public void aServiceIsAvailableOnlyInAZoneWithASpeaker() throws Exception {
        ZoneMenuEntry music = new ZoneMenuEntry(ApplicationSingleton.MusicServiceType.MUSIC);
        assertFalse(SpeakerZoneUtils.isZoneAvailable(music, ZoneId.ZONE_0));

        controller.pairWithGarraBex(discovered(controller, "Living Room"), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));

        assertTrue(SpeakerZoneUtils.isZoneAvailable(music, ZoneId.ZONE_0));
        assertFalse(SpeakerZoneUtils.isZoneAvailable(music, ZoneId.ZONE_1));
    }
}
