package app.preset.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ListScreens;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import selrifen.SelriFenData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import stubs.speakers.SimulatedSpeakers;

/**
 * The speaker's preset buttons: Settings' speaker presets row lists the speakers with
 * buttons; the Living Room's buttons show what the speaker holds, and a button's screen changes or
 * empties the button on the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerPresetButtonsTest {

    private MainActivity activity;
    private SimulatedSpeakers.Speaker living;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
        living = SimulatedSpeakers.byName("Living Room");
        // A model with six preset buttons.
        living.family = "WSPKR";
        activity = StartScreens.walkToMainScreen();
        // The Jazz station goes on button 1, with the Kitchen playing along at 25, as the send screen puts it.
        String kitchen = SimulatedSpeakers.byName("Kitchen").id;
        assertEquals(0, GarraBexController.getInstance().sendPresetRequest(living.id, 30, 1, "/radio/jazz", "", "", "", "",
                "Bralavio_Radio", "Jazz", "", "", "Station", 0, 0, 0, 0, "", new Object[] {kitchen}, new Object[] {"25"}, 0, 0));

        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_HARDWARE_PRESET"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("preset.ui.SelriFenFragment")));
        StartScreens.tapListRow(activity, "preset.ui.SelriFenFragment", payload -> payload instanceof DeviceGroup && ((DeviceGroup) payload).getSelectedName().equals("Living Room"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("preset.ui.SelriFenSelectFragment")));
        // Six buttons; the first shows the station the speaker holds on it.
        List<String> buttons = ListScreens.titles(screen("preset.ui.SelriFenSelectFragment"));
        assertEquals(6, buttons.size());
        assertEquals("Jazz", buttons.get(0));
        StartScreens.tapListRow(activity, "preset.ui.SelriFenSelectFragment", payload -> payload instanceof SelriFenData && ((SelriFenData) payload).getPresetId() == 1);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("preset.ui.SelriFenSettingFragment")));
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    /** Critical listening turned on for button 1 reaches the speaker when the screen is left. */
    @Test
    public void aButtonChangeGoesBackToTheSpeaker() throws Exception {
        tapRow(activity.getString(StringResourceIds.criticalListeningMode));
        // The Kitchen plays along, so the screen asks first.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.onBackPressed();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("preset.ui.SelriFenSelectFragment")));

        // Button 1 still holds the Jazz station (field 8), now in critical listening (field 17).
        assertEquals(1, living.presets.size());
        assertEquals("Jazz", living.presets.get(1).get(8));
        assertEquals("1", living.presets.get(1).get(17));
    }

    /** Deleting button 1's preset empties that button on the speaker. */
    @Test
    public void deleteEmptiesTheButton() throws Exception {
        tapRow(activity.getString(StringResourceIds.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("preset.ui.SelriFenSelectFragment")));
        assertTrue(living.presets.isEmpty());
    }

    /** Taps the row of the button's screen titled so, scrolled into view. */
    private void tapRow(String title) {
        RecyclerView list = screen("preset.ui.SelriFenSettingFragment").getView().findViewById(ViewIds.recyclerView);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            View row = StartScreens.find(list, title);
            if (row != null) {
                while (!row.hasOnClickListeners()) {
                    row = (View) row.getParent();
                }
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private Fragment screen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
