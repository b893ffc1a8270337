package alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.alexa.ui.AlexaActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Stereo pairs and the voice assistant from the start: Settings' stereo row, the add button, the Kitchen as left and the
 * Bedroom as right and the name screen make a pair that the two speakers keep; the voice-assistant
 * screen, opened from Settings' row, lists that pair, and its stereo screen shows the left and right speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaStereoPairsTest {

    private MainActivity main;
    private ActivityController<AlexaActivity> screen;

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
        main = StartScreens.startToMainScreen();
        shadowOf(main).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(main, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_STEREO_PAIR"));
        tapButton("StereoSetupFragment", ViewIds.fab);
        for (String name : new String[] {"Kitchen", "Bedroom"}) {
            int depth = main.getSupportFragmentManager().getBackStackEntryCount();
            assertTrue(waitFor(() -> StartScreens.topTag(main).equals("StereoSelectDeviceFragment")));
            StartScreens.tapListRow(main, "StereoSelectDeviceFragment",
                    payload -> payload instanceof DeviceGroup && name.equals(((DeviceGroup) payload).getSelectedName()));
            if (name.equals("Bedroom")) {
                // The Kitchen has casting built in, the Bedroom not: the user confirms pairing different speakers.
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            assertTrue(name, waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() > depth));
        }
        tapButton("StereoMicrophoneMutedFragment", ViewIds.nextButton);
        StartScreens.tapListRow(main, "StereoChooseNameFragment", payload -> String.valueOf(payload).equals("CUSTOM_NAME"));
        assertTrue(waitFor(() -> StartScreens.topTag(main).equals("StereoNameFragment")));
        ((EditText) main.getSupportFragmentManager().findFragmentByTag("StereoNameFragment").getView().findViewById(ViewIds.name_edit_text)).setText("Living pair");
        tapButton("StereoNameFragment", ViewIds.confirm_button);
        assertTrue(waitFor(() -> "Living pair".equals(SimulatedSpeakers.byName("Kitchen").stereoPair)));
        assertEquals("r", SimulatedSpeakers.byName("Bedroom").stereoSide);

        // Back on the main screen, Settings' voice-assistant row lists the pair; its screen shows both speakers.
        assertTrue(waitFor(() -> {
            if (!StartScreens.topTag(main).equals("ModuleFragment")) {
                main.onBackPressed();
            }
            return StartScreens.topTag(main).equals("ModuleFragment");
        }));
        screen = AlexaSoundsFragmentTest.openFromSettings(main);
        AlexaActivity activity = screen.get();
        assertTrue(waitFor(() -> ListScreens.tap(activity.getSupportFragmentManager().findFragmentByTag("AlexaFragment"), "Living pair")));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AlexaConnectedSpeakerStereoSettingFragment") != null));
        String rows = String.valueOf(ListScreens.titles(activity.getSupportFragmentManager().findFragmentByTag("AlexaConnectedSpeakerStereoSettingFragment")));
        assertTrue(rows, rows.contains("127.0.0.12 (Left)") && rows.contains("127.0.0.14 (Right)"));
    }

    /** Waits for the screen so tagged and taps its button. */
    private void tapButton(String tag, int buttonId) throws Exception {
        assertTrue(tag, waitFor(() -> StartScreens.topTag(main).equals(tag)));
        main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }
}
