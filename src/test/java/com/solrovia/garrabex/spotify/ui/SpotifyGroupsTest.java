package com.solrovia.garrabex.spotify.ui;

import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.discovered;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ContentSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.ui.ListItemConfig;
import stubs.speakers.SimulatedSpeakers;

/**
 * Spotify Connect groups (job 13): a group made of two speakers on the select-speakers screen is
 * kept by both speakers, and deleting it on the groups screen takes it off them again. Renaming a
 * group from its row menu on the Spotify groups screen renames it on its speakers.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotifyGroupsTest {

    private GarraBexController controller;
    private ActivityController<AppCompatActivity> host;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        controller = SpeakerTestSetup.start();
        assertTrue(waitFor(() -> discovered(controller, "Kitchen") != null && discovered(controller, "Den") != null));
        host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        activity = host.setup().get();
    }

    @After
    public void tearDown() {
        // Pausing the screen takes its fragments' listeners off the shared controller.
        host.pause();
        SpeakerTestSetup.stop(controller);
    }

    private ListView show(Fragment screen) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
        ShadowLooper.idleMainLooper();
        return find(screen.getView());
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The position of the row whose item has the title, or -1. */
    private static int position(ListView list, String title) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && ((ListItemConfig) item).getTitle() != null
                    && title.equals(((ListItemConfig) item).getTitle().toString())) {
                return position;
            }
        }
        return -1;
    }

    /** Taps the row whose item has the title. */
    private static void tap(ListView list, String title) {
        int position = position(list, title);
        assertTrue("no row " + title, position >= 0);
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aGroupIsMadeOnTheSpeakersAndDeletedAgain() throws Exception {
        SpotifyGroupSelectDeviceFragment select = new SpotifyGroupSelectDeviceFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.spotify.spotify_group_name_string_arg", "Party");
        select.setArguments(args);
        ListView speakers = show(select);
        tap(speakers, "Kitchen");
        tap(speakers, "Den");
        select.getView().findViewById(ViewIds.doneButton).performClick();
        assertTrue("the speakers never got the group", waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Party")
                && SimulatedSpeakers.byName("Den").groups.contains("Party")));

        SpotifyGroupsFragment groups = new SpotifyGroupsFragment();
        ListView list = show(groups);
        assertTrue(waitFor(() -> position(list, "Party") >= 0));
        ContentSource party = null;
        for (Object o : controller.getSourcesOfType(ContentSource.ContentSourceType.SPOTIFY)) {
            if ("Party".equals(((ContentSource) o).getName())) {
                party = (ContentSource) o;
            }
        }
        assertTrue(party != null);
        groups.onMenuItemSelected(null, new org.robolectric.fakes.RoboMenuItem(ViewIds.deleteItemId),
                (ListItemConfig) list.getItemAtPosition(position(list, "Party")), 0);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the speakers kept the group", waitFor(() -> !SimulatedSpeakers.byName("Kitchen").groups.contains("Party")
                && !SimulatedSpeakers.byName("Den").groups.contains("Party")));
    }

    @Test
    public void aGroupIsRenamedFromItsRowMenu() throws Exception {
        assertTrue(controller.createGroup(ContentSource.ContentSourceType.SPOTIFY, "Lounge",
                Arrays.asList(discovered(controller, "Kitchen"), discovered(controller, "Den")), 30));
        // the extra the main menu's Spotify groups item starts the activity with
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SpotifyActivity.class)
                .putExtra("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", true);
        ActivityController<SpotifyActivity> spotify = Robolectric.buildActivity(SpotifyActivity.class, launch).setup();
        try {
            SpotifyGroupsFragment groups = (SpotifyGroupsFragment) spotify.get().getSupportFragmentManager().findFragmentByTag("SpotifyGroupsFragment");
            ListView list = find(groups.getView());
            assertTrue(waitFor(() -> position(list, "Lounge") >= 0));
            groups.onMenuItemSelected(null, new org.robolectric.fakes.RoboMenuItem(ViewIds.renameItemId),
                    (ListItemConfig) list.getItemAtPosition(position(list, "Lounge")), 0);
            assertTrue("no name screen", waitFor(() -> spotify.get().getSupportFragmentManager().findFragmentByTag("SpotifyGroupNameFragment") != null
                    && spotify.get().getSupportFragmentManager().findFragmentByTag("SpotifyGroupNameFragment").isResumed()));
            View name = spotify.get().getSupportFragmentManager().findFragmentByTag("SpotifyGroupNameFragment").getView();
            ((EditText) name.findViewById(ViewIds.groupNameEditText)).setText("Den Party");
            name.findViewById(ViewIds.doneButton).performClick();
            assertTrue("the speakers kept the old name", waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Den Party")
                    && SimulatedSpeakers.byName("Den").groups.contains("Den Party") && !SimulatedSpeakers.byName("Den").groups.contains("Lounge")));
        } finally {
            spotify.pause().stop().destroy();
        }
    }
}
