package app.stereo.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Job 10 (stereo pair) from the start: Settings' stereo row, the add button, the Living Room as left and the Bedroom
 * as right, no subwoofer, the confirm and name screens. The left speaker fronts the pair and takes its name; the
 * pair's row menu on the stereo screen then removes the pair from the speakers.
 */
@RunWith(RobolectricTestRunner.class)
public class StereoLoadersTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    @Test
    public void twoSpeakersPickedOnTheStereoScreensBecomeANamedPairWhichTheRowMenuRemoves() throws Exception {
        StartScreens.prepareStart();
        // The Living Room plays its network source, its line input unused (a speaker playing an input is busy).
        SimulatedSpeakers.byName("Living Room").input = "";
        activity = StartScreens.walkToMainScreen();
        dismissDevicesDialog();
        SimulatedSpeakers.Speaker left = SimulatedSpeakers.byName("Living Room");
        SimulatedSpeakers.Speaker right = SimulatedSpeakers.byName("Bedroom");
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
        tapButton("SelectSubwooferLayoutFragment", ViewIds.actionButton);
        tapButton("ConfirmStereoSetupFragment", ViewIds.actionButton);
        StartScreens.tapListRow(activity, "StereoChooseNameFragment", payload -> String.valueOf(payload).equals("CUSTOM_NAME"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("StereoNameFragment")));
        ((EditText) screen("StereoNameFragment").getView().findViewById(ViewIds.name_edit_text)).setText("Lounge");
        tapButton("StereoNameFragment", ViewIds.confirm_button);

        // The left speaker fronts the pair's layout and carries its name.
        assertTrue(StartScreens.waitFor(() -> "Lounge".equals(left.name) && left.surround.size() == 2));
        assertEquals("r", left.surround.get(1).role);
        assertEquals(right.id, left.surround.get(1).speakerId);

        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("StereoSetupFragment")
                && ListScreens.titles(screen("StereoSetupFragment")).contains("Lounge")));
        ListView list = ListScreens.findList(screen("StereoSetupFragment").getView());
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof ListItemConfig)
                || !"Lounge".equals(String.valueOf(((ListItemConfig) list.getItemAtPosition(position)).getTitle()))) {
            position++;
        }
        list.getAdapter().getView(position, null, list).findViewById(ViewIds.menuIconView).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int remove = 0;
        while (((MenuItem) menu.getItemAtPosition(remove)).getItemId() != R.id.menu_delete) {
            remove++;
        }
        menu.performItemClick(null, remove, remove);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.waitFor(() -> left.surround.isEmpty()));
    }

    /** Closes the dialog offering to rename new speakers, as a user would, when it came up. */
    private void dismissDevicesDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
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
