package alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.alexa.ui.AlexaActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.stereo.loaders.StereoCreateLoader;
import app.stereo.loaders.StereoDeleteLoader;
import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Jobs 10 and 24: a stereo pair made with the stereo screens' command is kept by the two speakers,
 * which then announce themselves as one pair; the voice-assistant screen lists that pair, and its
 * stereo screen shows the left and right speaker. Deleting the pair gives the two speakers back.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaStereoPairsTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    private ActivityController<AlexaActivity> screen;

    /** The screen closes, or it would take later tests' voice-assistant broadcasts. */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aPairMadeOnTheStereoScreenIsListedForTheVoiceAssistant() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals(Boolean.TRUE, new StereoCreateLoader(RuntimeEnvironment.getApplication(), "Living pair",
                speakers.awaitDiscovered("Kitchen"), speakers.awaitDiscovered("Bedroom")).loadInBackground());
        assertEquals("r", SimulatedSpeakers.byName("Bedroom").stereoSide);

        DeviceGroup pair = speakers.awaitDiscovered("Living pair");
        assertEquals(DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES, pair.getMode());
        assertEquals(2, pair.getAllNames().size());

        screen = Robolectric.buildActivity(AlexaActivity.class).setup();
        AlexaActivity activity = screen.get();
        assertTrue(waitFor(() -> ListScreens.titles(activity.getSupportFragmentManager().findFragmentByTag("AlexaFragment"))
                .contains("Living pair")));
        ListView list = ListScreens.findList(activity.getSupportFragmentManager().findFragmentByTag("AlexaFragment").getView());
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && "Living pair".equals(String.valueOf(((ListItemConfig) item).getTitle()))) {
                list.performItemClick(null, position, position);
            }
        }
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AlexaConnectedSpeakerStereoSettingFragment") != null));
        String rows = String.valueOf(ListScreens.titles(activity.getSupportFragmentManager().findFragmentByTag("AlexaConnectedSpeakerStereoSettingFragment")));
        assertTrue(rows.contains("127.0.0.12 (Left)") && rows.contains("127.0.0.14 (Right)"));

        assertEquals(Boolean.TRUE, new StereoDeleteLoader(RuntimeEnvironment.getApplication(), pair).loadInBackground());
        assertNull(SimulatedSpeakers.byName("Kitchen").stereoPair);
        assertNull(SimulatedSpeakers.byName("Bedroom").stereoPair);
    }
}
