package alexa;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.alexa.ui.AlexaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Voice-assistant setup: from Settings' voice-assistant row, a signed-out speaker's hide
 * orange light row skips its setup on the speaker (the language and sounds screens run from
 * Settings in AlexaSignInTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaSoundsFragmentTest {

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

    /** Settings' voice-assistant row opens the voice-assistant screen. */
    static ActivityController<AlexaActivity> openFromSettings(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(main, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_AMAZON_ALEXA"));
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(AlexaActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void hidingTheOrangeLightSkipsTheSpeakersSetup() throws Exception {
        screen = openFromSettings(StartScreens.walkToMainScreen());
        AlexaActivity activity = screen.get();
        assertTrue(waitFor(() -> ListScreens.tap(activity.getSupportFragmentManager().findFragmentByTag("AlexaFragment"), "Kitchen")));
        StartScreens.tapListRow(activity, "AlexaSettingsFragment", "list_item_hide_orange_light"::equals);
        assertTrue(waitFor(() -> "true".equals(SimulatedSpeakers.byName("Kitchen").settings.get("alexaSetupSkipped"))));
        assertNull(SimulatedSpeakers.byName("Den").settings.get("alexaSetupSkipped"));
    }
}
