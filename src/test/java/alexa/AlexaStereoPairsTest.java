package alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.alexa.ui.AlexaActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.stereo.loaders.StereoCreateLoader;
import app.stereo.loaders.StereoDeleteLoader;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Jobs 10 and 24: a stereo pair made with the stereo screens' command is kept by the two speakers,
 * which then announce themselves as one pair; the voice-assistant screen, opened from Settings' row,
 * lists that pair, and its stereo screen shows the left and right speaker. Deleting the pair gives the two speakers back.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaStereoPairsTest {

    private ActivityController<AlexaActivity> screen;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
    }

    /** The screen closes, or it would take later tests' voice-assistant broadcasts. */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        StartScreens.stop();
    }

    @Test
    public void aPairMadeOnTheStereoScreenIsListedForTheVoiceAssistant() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();
        GarraBexController controller = GarraBexController.getInstance();
        assertEquals(Boolean.TRUE, new StereoCreateLoader(RuntimeEnvironment.getApplication(), "Living pair",
                SpeakerTestSetup.awaitDiscovered(controller, "Kitchen"), SpeakerTestSetup.awaitDiscovered(controller, "Bedroom")).loadInBackground());
        assertEquals("r", SimulatedSpeakers.byName("Bedroom").stereoSide);

        DeviceGroup pair = SpeakerTestSetup.awaitDiscovered(controller, "Living pair");
        assertEquals(DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES, pair.getMode());
        assertEquals(2, pair.getAllNames().size());

        // Settings' voice-assistant row opens the voice-assistant screen.
        shadowOf(main).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(main, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_AMAZON_ALEXA"));
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        screen = Robolectric.buildActivity(AlexaActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AlexaActivity activity = screen.get();
        assertTrue(waitFor(() -> ListScreens.tap(activity.getSupportFragmentManager().findFragmentByTag("AlexaFragment"), "Living pair")));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AlexaConnectedSpeakerStereoSettingFragment") != null));
        String rows = String.valueOf(ListScreens.titles(activity.getSupportFragmentManager().findFragmentByTag("AlexaConnectedSpeakerStereoSettingFragment")));
        assertTrue(rows.contains("127.0.0.12 (Left)") && rows.contains("127.0.0.14 (Right)"));

        assertEquals(Boolean.TRUE, new StereoDeleteLoader(RuntimeEnvironment.getApplication(), pair).loadInBackground());
        assertNull(SimulatedSpeakers.byName("Kitchen").stereoPair);
        assertNull(SimulatedSpeakers.byName("Bedroom").stereoPair);
    }
}
