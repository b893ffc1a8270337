package com.solrovia.garrabex.spotify.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.IdResources;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Spotify Connect groups from Settings' Spotify groups row: the add button names a group and its speakers
 * are ticked; the group's row menu renames it and deletes it, each on both speakers, which share a speaker group too.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotifyGroupsTest {

    private ActivityController<SpotifyActivity> spotify;

    @After
    public void tearDown() {
        if (spotify != null) {
            spotify.pause().stop().destroy();
        }
        StartScreens.stop();
    }

    @Test
    public void aGroupIsMadeRenamedAndDeletedFromItsScreens() throws Exception {
        MainActivity main = StartScreens.startToMainScreen();
        // Kitchen and Den share the speaker group Study Nook too, made from Settings' speaker groups row once a zone is paired.
        StartScreens.pairLivingRoom(main);
        main.onBackPressed();
        shadowOf(main).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(main, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_SPEAKER_GROUPS"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(main).equals("GarraBexGroupsFragment")));
        main.getSupportFragmentManager().findFragmentByTag("GarraBexGroupsFragment").getView().findViewById(ViewIds.fab).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(main).equals("GarraBexGroupNameFragment")));
        View nameScreen = main.getSupportFragmentManager().findFragmentByTag("GarraBexGroupNameFragment").getView();
        ((EditText) nameScreen.findViewById(IdResources.groupNameInput)).setText("Study Nook");
        nameScreen.findViewById(IdResources.confirmButton).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(main).equals("GarraBexGroupSelectDeviceFragment")));
        for (String name : new String[] {"Kitchen", "Den"}) {
            StartScreens.tapListRow(main, "GarraBexGroupSelectDeviceFragment",
                    payload -> payload instanceof DeviceGroup && name.equals(((DeviceGroup) payload).getSelectedName()));
        }
        main.getSupportFragmentManager().findFragmentByTag("GarraBexGroupSelectDeviceFragment").getView().findViewById(ViewIds.doneButton).performClick();
        assertTrue(StartScreens.waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Study Nook")
                && SimulatedSpeakers.byName("Den").groups.contains("Study Nook")));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(main).equals("GarraBexGroupsFragment")));
        main.onBackPressed();
        StartScreens.tapListRow(main, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_SPOTIFY_GROUPS"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SpotifyActivity.class.getName(), started.getComponent().getClassName());
        spotify = Robolectric.buildActivity(SpotifyActivity.class, started).setup();
        SpotifyActivity activity = spotify.get();

        assertTrue(StartScreens.waitFor(() -> screen("SpotifyGroupsFragment") != null && screen("SpotifyGroupsFragment").getView() != null));
        screen("SpotifyGroupsFragment").getView().findViewById(ViewIds.fab).performClick();
        submitName("Party");
        for (String name : new String[] {"Kitchen", "Den"}) {
            StartScreens.tapListRow(activity, "SpotifyGroupSelectDeviceFragment",
                    payload -> payload instanceof DeviceGroup && name.equals(((DeviceGroup) payload).getSelectedName()));
        }
        screen("SpotifyGroupSelectDeviceFragment").getView().findViewById(ViewIds.doneButton).performClick();
        assertTrue(StartScreens.waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Party")
                && SimulatedSpeakers.byName("Den").groups.contains("Party")));

        pickFromRowMenu("Party", ViewIds.renameItemId);
        submitName("Den Party");
        assertTrue(StartScreens.waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Den Party")
                && SimulatedSpeakers.byName("Den").groups.contains("Den Party") && !SimulatedSpeakers.byName("Den").groups.contains("Party")));

        pickFromRowMenu("Den Party", ViewIds.deleteItemId);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.equals(java.util.Collections.singletonList("Study Nook"))
                && SimulatedSpeakers.byName("Den").groups.equals(java.util.Collections.singletonList("Study Nook"))));
    }

    /** A speaker switched off while a new group's speaker list is shown leaves the list. */
    @Test
    public void aSpeakerSwitchedOffLeavesTheShownSpeakerList() throws Exception {
        MainActivity main = StartScreens.startToMainScreen();
        shadowOf(main).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(main, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_SPOTIFY_GROUPS"));
        spotify = Robolectric.buildActivity(SpotifyActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(StartScreens.waitFor(() -> screen("SpotifyGroupsFragment") != null && screen("SpotifyGroupsFragment").getView() != null));
        screen("SpotifyGroupsFragment").getView().findViewById(ViewIds.fab).performClick();
        submitName("Party");
        assertTrue(StartScreens.waitFor(() -> screen("SpotifyGroupSelectDeviceFragment") != null
                && ListScreens.titles(screen("SpotifyGroupSelectDeviceFragment")).contains("Bedroom")));
        SimulatedSpeakers.byName("Bedroom").online = false;
        assertTrue(StartScreens.waitFor(() -> !ListScreens.titles(screen("SpotifyGroupSelectDeviceFragment")).contains("Bedroom")));
    }

    private Fragment screen(String tag) {
        return spotify.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types the name on the group name screen and taps Done. */
    private void submitName(String name) throws Exception {
        assertTrue(StartScreens.waitFor(() -> screen("SpotifyGroupNameFragment") != null && screen("SpotifyGroupNameFragment").isResumed()));
        View screen = screen("SpotifyGroupNameFragment").getView();
        ((EditText) screen.findViewById(ViewIds.groupNameEditText)).setText(name);
        screen.findViewById(ViewIds.doneButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the row menu of the group's row on the Spotify groups screen and picks the item with that id. */
    private void pickFromRowMenu(String group, int itemId) throws Exception {
        assertTrue(StartScreens.waitFor(() -> screen("SpotifyGroupsFragment") != null && screen("SpotifyGroupsFragment").isResumed()
                && ListScreens.titles(screen("SpotifyGroupsFragment")).contains(group)));
        ListView list = ListScreens.filledList(screen("SpotifyGroupsFragment"));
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
