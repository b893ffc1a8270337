package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.linearlistview.LinearListView;
import com.solrovia.garrabex.linein.ui.LineInWarningDialogFragment;
import com.solrovia.garrabex.speaker.ZoneModuleFragment;

import java.util.ArrayList;
import java.util.List;

import app.listitems.ListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start panel, which the main screen opens while no zone plays, shows the speaker
 * selection (ZoneModuleFragment) on its first tab, listing the simulated speakers. Its "stream
 * from" button with nothing to stream from warns over a blur layer, and closing the warning runs
 * the panel's listener, which takes the blur away.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneModuleStartTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = StartScreens.startToMainScreen();
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    @Test
    public void theStartPanelListsTheSpeakersAndItsWarningClosesTheBlur() throws Exception {
        assertTrue(StartScreens.waitFor(() -> panel() != null && panel().getView() != null));
        ZoneModuleFragment panel = panel();
        // what the rename dialog of the start's new speakers sends when it closes
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("open_start_panel_if_needed"));
        assertTrue(StartScreens.waitFor(() -> MainActivity.getZonePanel(activity).getPanelState() == 3));
        LinearListView speakers = panel.getView().findViewById(R.id.listView);
        assertTrue(StartScreens.waitFor(() -> speakers.getAdapter() != null && rows(speakers).contains("Living Room")));

        panel.getView().findViewById(R.id.groupToggleButton).performClick();
        assertTrue(StartScreens.waitFor(() -> warning() != null));
        View blur = activity.findViewById(R.id.blur_view);
        assertEquals(View.VISIBLE, blur.getVisibility());

        warning().getView().findViewById(R.id.okButton).performClick();
        assertTrue(StartScreens.waitFor(() -> warning() == null && blur.getVisibility() != View.VISIBLE));
    }

    private static List<String> rows(LinearListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ListItem) list.getAdapter().getItem(i)).getSubtitle());
        }
        return names;
    }

    private ZoneModuleFragment panel() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ZoneModuleFragment) {
                return (ZoneModuleFragment) fragment;
            }
        }
        return null;
    }

    private LineInWarningDialogFragment warning() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LineInWarningDialogFragment) {
                return (LineInWarningDialogFragment) fragment;
            }
        }
        return null;
    }
}
