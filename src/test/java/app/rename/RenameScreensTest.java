package app.rename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import app.ui.ListItemConfig;
import app.ui.ListScreens;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import stubs.speakers.SimulatedSpeakers;

/**
 * Renaming and identifying a speaker from the main screen the start walk ends on, against the simulated speakers:
 * Settings, Rename, a speaker, and its rename screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameScreensTest {

    private static final String LIVING_ROOM_ID = "00A0960A0001";
    private static final String KITCHEN_ID = "00A0960A0002";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = StartScreens.startToMainScreen();
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    /** A new name typed on the rename screen and saved renames the speaker, here one linked into the zone. */
    @Test
    public void renameScreenRenamesTheSpeaker() throws Exception {
        StartScreens.pairLivingRoom(activity);
        StartScreens.tapSpeakerRow(activity, "Kitchen");
        assertTrue(StartScreens.waitFor(() -> SimulatedSpeakers.byName("Kitchen").linkedTo != null));
        View rename = openRename("Kitchen").getView();
        // The screen reads the speaker's name first, behind its progress bar.
        assertTrue(StartScreens.waitFor(() -> rename.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE));
        ((TextView) rename.findViewById(R.id.nameEditText)).setText("Lounge");
        rename.findViewById(R.id.saveButton).performClick();
        assertTrue(StartScreens.waitFor(() -> "Lounge".equals(SimulatedSpeakers.byId(KITCHEN_ID).name)));
    }

    /** A name typed and then cleared, with no room picked from the list, leaves save off. */
    @Test
    public void clearedNameLeavesSaveOff() throws Exception {
        StartScreens.pairLivingRoom(activity);
        View rename = openRename("Living Room").getView();
        assertTrue(StartScreens.waitFor(() -> rename.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE));
        TextView field = rename.findViewById(R.id.nameEditText);
        field.requestFocus();
        field.setText("L");
        field.setText("Lo");
        field.setText("");
        ShadowLooper.idleMainLooper();
        assertFalse(rename.findViewById(R.id.saveButton).isEnabled());
    }

    /** The rename screen's identify action has that speaker, and only that one, play its sound. */
    @Test
    public void renameScreenIdentifiesTheSpeaker() throws Exception {
        StartScreens.pairLivingRoom(activity);
        openRename("Living Room");
        shadowOf(activity).clickMenuItem(R.id.menuAudioCue);
        assertTrue(StartScreens.waitFor(() -> SimulatedSpeakers.byId(LIVING_ROOM_ID).audioCues == 1));
        assertEquals(0, SimulatedSpeakers.byName("Kitchen").audioCues);
    }

    /** Settings, Rename and the speaker of that name: its rename screen. */
    private Fragment openRename(String name) throws Exception {
        // Back closes the speaker list, which covers the menu.
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_RENAME"));
        // The list shows a speaker the app has not yet heard join the zone as unavailable; the user waits for its own icon.
        assertTrue(StartScreens.waitFor(() -> shownInZone(name)));
        StartScreens.tapListRow(activity, "RenameSelectDeviceFragment", payload -> ((DeviceGroup) payload).getName().equals(name));
        assertTrue(StartScreens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("RenameChooseNameFragment") != null));
        return activity.getSupportFragmentManager().findFragmentByTag("RenameChooseNameFragment");
    }

    /** True once the rename list's row of that speaker shows the speaker's icon, not the unavailable one. */
    private boolean shownInZone(String name) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("RenameSelectDeviceFragment");
        ListView list = screen == null || screen.getView() == null ? null : ListScreens.findList(screen.getView());
        for (int position = 0; list != null && position < list.getCount(); position++) {
            Object row = list.getItemAtPosition(position);
            if (row instanceof ListItemConfig && ((ListItemConfig) row).getPayload() instanceof DeviceGroup
                    && ((DeviceGroup) ((ListItemConfig) row).getPayload()).getName().equals(name)) {
                return ((ListItemConfig) row).getIconRes() != AppResIds.unavailableDeviceIcon;
            }
        }
        return false;
    }
}
