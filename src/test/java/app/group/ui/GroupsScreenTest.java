package app.group.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.IdResources;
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
 * Speaker groups from Settings' speaker groups row, with the Living Room playing in a zone: the add button names a new group and its speakers are
 * ticked; the group's row menu renames it and deletes it. The speakers carry the group under each name in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsScreenTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    @Test
    public void aGroupIsCreatedRenamedAndDeletedFromItsScreens() throws Exception {
        activity = StartScreens.startToMainScreen();
        // The phone takes commands for groups once it holds a zone.
        StartScreens.pairLivingRoom(activity);
        // Back closes the speaker list, which covers the toolbar.
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_SPEAKER_GROUPS"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("GarraBexGroupsFragment")));
        activity.getSupportFragmentManager().findFragmentByTag("GarraBexGroupsFragment").getView().findViewById(ViewIds.fab).performClick();
        submitName("Upstairs");

        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("GarraBexGroupSelectDeviceFragment")));
        for (String name : new String[] {"Kitchen", "Bedroom"}) {
            StartScreens.tapListRow(activity, "GarraBexGroupSelectDeviceFragment",
                    payload -> payload instanceof DeviceGroup && name.equals(((DeviceGroup) payload).getSelectedName()));
        }
        activity.getSupportFragmentManager().findFragmentByTag("GarraBexGroupSelectDeviceFragment").getView().findViewById(ViewIds.doneButton).performClick();
        assertTrue(StartScreens.waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Upstairs")
                && SimulatedSpeakers.byName("Bedroom").groups.contains("Upstairs")));

        pickFromRowMenu("Upstairs", R.id.menu_rename_group);
        submitName("Top floor");
        assertTrue(StartScreens.waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Top floor")
                && SimulatedSpeakers.byName("Bedroom").groups.contains("Top floor")));

        pickFromRowMenu("Top floor", R.id.menu_delete_group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.isEmpty()
                && SimulatedSpeakers.byName("Bedroom").groups.isEmpty()));
    }

    /** Types the name on the group name screen and taps its button. */
    private void submitName(String name) throws Exception {
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("GarraBexGroupNameFragment")));
        android.view.View screen = activity.getSupportFragmentManager().findFragmentByTag("GarraBexGroupNameFragment").getView();
        ((EditText) screen.findViewById(IdResources.groupNameInput)).setText(name);
        screen.findViewById(IdResources.confirmButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the row menu of the group's row on the groups screen and picks the item with that id. */
    private void pickFromRowMenu(String group, int itemId) throws Exception {
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("GarraBexGroupsFragment")
                && ListScreens.titles(activity.getSupportFragmentManager().findFragmentByTag("GarraBexGroupsFragment")).contains(group)));
        ListView list = ListScreens.filledList(activity.getSupportFragmentManager().findFragmentByTag("GarraBexGroupsFragment"));
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof ListItemConfig)
                || !group.equals(String.valueOf(((ListItemConfig) list.getItemAtPosition(position)).getTitle()))) {
            position++;
        }
        list.getAdapter().getView(position, null, list).findViewById(ViewIds.menuIconView).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int item = 0;
        while (((MenuItem) menu.getItemAtPosition(item)).getItemId() != itemId) {
            item++;
        }
        menu.performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }
}
