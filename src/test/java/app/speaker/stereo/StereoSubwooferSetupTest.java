package app.speaker.stereo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * A stereo pair with subwoofer layouts from the start: Settings' stereo row, the add button, the Living Room as
 * left and the Bedroom as right, the subwoofer layout screen stepped up to one subwoofer, the confirm and name
 * screens. The left speaker fronts the layout of left, right and subwoofer, and takes the pair's name; the pair's
 * row menu on the stereo screen then removes it. The layout screen counts only subwoofers.
 */
@RunWith(RobolectricTestRunner.class)
public class StereoSubwooferSetupTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    @Test
    public void aStereoPairWithOneSubwooferIsSetUpOnTheSpeakers() throws Exception {
        StartScreens.prepareStart();
        // The Living Room plays its network source, its line input unused (a speaker playing an input is busy).
        SimulatedSpeakers.byName("Living Room").input = "";
        activity = StartScreens.walkToMainScreen();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        SimulatedSpeakers.Speaker left = SimulatedSpeakers.byName("Living Room");
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_STEREO_PAIR"));
        tapButton("StereoSetupFragment", ViewIds.fab);
        for (String name : new String[] {"Living Room", "Bedroom"}) {
            final int depth = activity.getSupportFragmentManager().getBackStackEntryCount();
            assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("StereoSelectDeviceFragment")));
            StartScreens.tapListRow(activity, "StereoSelectDeviceFragment",
                    payload -> payload instanceof DeviceGroup && name.equals(((DeviceGroup) payload).getSelectedName()));
            assertTrue(name, StartScreens.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() > depth));
        }
        tapButton("StereoMicrophoneMutedFragment", ViewIds.nextButton);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("SelectSubwooferLayoutFragment")));
        ListView list = ListScreens.findList(screen("SelectSubwooferLayoutFragment").getView());
        press(list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(ViewIds.rightButtonView));
        tapButton("SelectSubwooferLayoutFragment", ViewIds.actionButton);
        tapButton("ConfirmStereoSetupFragment", ViewIds.actionButton);
        StartScreens.tapListRow(activity, "StereoChooseNameFragment", payload -> String.valueOf(payload).equals("CUSTOM_NAME"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("StereoNameFragment")));
        ((EditText) screen("StereoNameFragment").getView().findViewById(ViewIds.name_edit_text)).setText("Lounge");
        tapButton("StereoNameFragment", ViewIds.confirm_button);

        assertTrue(StartScreens.waitFor(() -> "Lounge".equals(left.name) && left.surround.size() == 3));
        List<SimulatedSpeakers.SurroundChannel> layout = left.surround;
        assertEquals(SimulatedSpeakers.byName("Bedroom").id, layout.get(1).speakerId);
        assertEquals("lfe", layout.get(2).role);
        assertEquals(SimulatedSpeakers.byName("Subwoofer").id, layout.get(2).speakerId);

        // The pair's row menu on the stereo screen removes it from the speakers.
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("StereoSetupFragment")
                && ListScreens.titles(screen("StereoSetupFragment")).contains("Lounge")));
        ListView pairs = ListScreens.findList(screen("StereoSetupFragment").getView());
        int position = 0;
        while (!(pairs.getItemAtPosition(position) instanceof ListItemConfig)
                || !"Lounge".equals(String.valueOf(((ListItemConfig) pairs.getItemAtPosition(position)).getTitle()))) {
            position++;
        }
        ListScreens.tapRowMenu(pairs, position - pairs.getHeaderViewsCount(), activity.getString(R.string.remove_pairing));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.waitFor(() -> left.surround.isEmpty()));
    }

    @Test
    public void onlySubwoofersCountForTheSubwooferSlot() throws Exception {
        StartScreens.prepareStart();
        activity = StartScreens.walkToMainScreen();
        GarraBexController controller = GarraBexController.getInstance();
        assertNotNull(SpeakerTestSetup.awaitDiscovered(controller, "Subwoofer"));
        List eligible = controller.getEligibleDevices();
        assertEquals(1, eligible.size());
        assertEquals("Subwoofer", ((DeviceGroup) eligible.get(0)).getName());
    }

    private static void press(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the screen so tagged and taps its button. */
    private void tapButton(String tag, int buttonId) throws Exception {
        assertTrue(tag, StartScreens.waitFor(() -> StartScreens.topTag(activity).equals(tag)));
        screen(tag).getView().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Fragment screen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
