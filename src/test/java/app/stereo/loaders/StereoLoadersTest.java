package app.stereo.loaders;

import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Job 10 (stereo pair) from the start: Settings' stereo row, the add button, the Living Room as left and the Bedroom
 * as right, the subwoofer layout screen stepped up to one subwoofer, the confirm screen and the name screen. The
 * speakers take the layout of left, right and subwoofer, and the pair's name.
 */
@RunWith(RobolectricTestRunner.class)
public class StereoLoadersTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    @Test
    public void twoSpeakersAndTheSubwooferPickedOnTheStereoScreensBecomeANamedPair() throws Exception {
        activity = StartScreens.startToMainScreen();
        dismissDevicesDialog();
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

        // The left speaker fronts the layout and carries the pair's name.
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("StereoSetupFragment")));
        assertEquals("Lounge", left.name);
        List<SimulatedSpeakers.SurroundChannel> layout = left.surround;
        assertTrue(layout.size() == 3 && "r".equals(layout.get(1).role) && "lfe".equals(layout.get(2).role)
                && layout.get(1).speakerId.equals(SimulatedSpeakers.byName("Bedroom").id)
                && layout.get(2).speakerId.equals(SimulatedSpeakers.byName("Subwoofer").id));
    }

    /** Closes the dialog offering to rename new speakers, as a user would, when it came up. */
    private void dismissDevicesDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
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
