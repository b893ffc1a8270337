package com.solrovia.garrabex.spotify.ui;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ContentSource;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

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

import java.util.concurrent.Callable;

import app.ui.ListItemConfig;
import stubs.speakers.SimulatedSpeakers;

/**
 * Spotify Connect groups (job 13): a group made of two speakers on the select-speakers screen is
 * kept by both speakers, and deleting it on the groups screen takes it off them again.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotifyGroupsTest {

    private GarraBexController controller;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), null, false, -1, -1, -1);
        assertTrue(waitFor(() -> discovered("Kitchen") != null && discovered("Den") != null));
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        activity = host.setup().get();
    }

    @After
    public void tearDown() {
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private DeviceGroup discovered(String name) {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if (name.equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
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

    /** Taps the row whose item has the title. */
    private static void tap(ListView list, String title) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && ((ListItemConfig) item).getTitle() != null
                    && title.equals(((ListItemConfig) item).getTitle().toString())) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + title);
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
        assertTrue(waitFor(() -> list.getCount() > 0 && hasRow(list, "Party")));
        ContentSource party = null;
        for (Object o : controller.getSourcesOfType(ContentSource.ContentSourceType.SPOTIFY)) {
            if ("Party".equals(((ContentSource) o).getName())) {
                party = (ContentSource) o;
            }
        }
        assertTrue(party != null);
        groups.onMenuItemSelected(null, new org.robolectric.fakes.RoboMenuItem(ViewIds.deleteItemId), row(list, "Party"), 0);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the speakers kept the group", waitFor(() -> !SimulatedSpeakers.byName("Kitchen").groups.contains("Party")
                && !SimulatedSpeakers.byName("Den").groups.contains("Party")));
    }

    private static boolean hasRow(ListView list, String title) {
        return row(list, title) != null;
    }

    private static ListItemConfig row(ListView list, String title) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && ((ListItemConfig) item).getTitle() != null
                    && title.equals(((ListItemConfig) item).getTitle().toString())) {
                return (ListItemConfig) item;
            }
        }
        return null;
    }
}
