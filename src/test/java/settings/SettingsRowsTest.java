package settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ListScreens;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.speakers.SimulatedSpeakers;

/**
 * Settings from the main screen the start walk ends on: the Settings rows for learn more and
 * troubleshooting, and the advanced settings rows for volume normalization and DSP delay.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
        activity = StartScreens.walkToMainScreen();
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    /** Advanced settings turns volume normalization on, and DSP delay sets the chosen delay on the speaker. */
    @Test
    public void advancedSettingsSetNormalizationAndTheSpeakersDspDelay() throws Exception {
        StartScreens.pairLivingRoom(activity);
        // Back closes the speaker list, which covers the toolbar.
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_ADVANCED_SETTINGS"));
        StartScreens.tapListRow(activity, "AdvancedSettingsFragment", payload -> Integer.valueOf(5).equals(payload));
        assertTrue(ApplicationSingleton.getInstance().getBooleanPreference("com.solrovia.garrabex.preference.volume_normalization_preference", false));

        StartScreens.tapListRow(activity, "AdvancedSettingsFragment", payload -> Integer.valueOf(10).equals(payload));
        StartScreens.tapListRow(activity, "DSPDelayFragment", payload -> ((DeviceGroup) payload).getName().equals("Living Room"));
        assertTrue(StartScreens.waitFor(() -> pickerDialog() != null));
        AlertDialog dialog = pickerDialog();
        NumberPicker picker = findPicker(dialog.getWindow().getDecorView());
        picker.setValue(picker.getValue() + 12);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.waitFor(() -> "12".equals(SimulatedSpeakers.byName("Living Room").settings.get("playbackCommand1"))));
        assertFalse(SimulatedSpeakers.byName("Kitchen").settings.containsKey("playbackCommand1"));

    }

    /** Power sleep mode switches a speaker, and its row stops spinning once the switch is done. */
    @Test
    public void powerSleepModeRowShowsTheSwitchDone() throws Exception {
        StartScreens.pairLivingRoom(activity);
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_ADVANCED_SETTINGS"));
        StartScreens.tapListRow(activity, "AdvancedSettingsFragment", payload -> Integer.valueOf(14).equals(payload));
        StartScreens.tapListRow(activity, "PowerSleepModeFragment", payload -> ((DeviceGroup) payload).getName().equals("Living Room"));
        assertTrue(SimulatedSpeakers.byName("Living Room").settings.containsKey("sleepMode"));
        assertTrue(StartScreens.waitFor(() -> livingRoomRow().getType() == ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX));
    }

    private ListItemConfig livingRoomRow() throws Exception {
        android.widget.ListView list = ListScreens.filledList(screen("PowerSleepModeFragment"));
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && ((DeviceGroup) ((ListItemConfig) item).getPayload()).getName().equals("Living Room")) {
                return (ListItemConfig) item;
            }
        }
        throw new AssertionError("no Living Room row");
    }

    /**
     * Scrolled down to, the Settings row for troubleshooting opens it with its rows shown;
     * back in Settings, scrolled up again, the row for learn more does the same.
     */
    @Test
    public void learnMoreAndTroubleshootingRowsOpenTheirScreens() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        scroll("SettingsFragment", 200);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_TROUBLESHOOTING"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("TroubleshootingFragment")));
        scroll("TroubleshootingFragment", 200);
        assertTrue(StartScreens.visibleTexts(activity).contains(activity.getString(R.string.stringExitTitle)));

        activity.onBackPressed();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("SettingsFragment")));
        scroll("SettingsFragment", -200);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_LEARN_MORE"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("LearnMoreFragment")));
        scroll("LearnMoreFragment", 200);
        assertTrue(StartScreens.visibleTexts(activity).contains(activity.getString(R.string.returnToModuleTitle)));
    }

    /** Scrolls the screen's list by steps of that many pixels to its end (or its start), as a user's swipes do. */
    private void scroll(String tag, int step) throws Exception {
        assertTrue(StartScreens.waitFor(() -> screen(tag) != null));
        android.widget.ListView list = ListScreens.filledList(screen(tag));
        for (int i = 0; i < 500 && (step > 0 ? list.getLastVisiblePosition() < list.getCount() - 1 : list.getFirstVisiblePosition() > 0); i++) {
            list.scrollListBy(step);
        }
    }

    private androidx.fragment.app.Fragment screen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The shown dialog that holds a number picker, or null. */
    private static AlertDialog pickerDialog() {
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && findPicker(shown.getWindow().getDecorView()) != null) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
