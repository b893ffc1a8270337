package com.solrovia.garrabex.linein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.linearlistview.LinearListView;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.linein.ui.LineInActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import stubs.speakers.SimulatedSpeakers;

/**
 * Line-in and TV-audio sharing as a user reaches it from the start: the zone module's
 * line-in entry (a soundbar with a second speaker selected) opens the line-in screen, and its start
 * button shares the soundbar's TV audio with the other speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class LineInStartTest {

    /** The line-in screen this test opened; closed after it, its receivers outlive the test otherwise. */
    private ActivityController<LineInActivity> lineIn;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
        // TV audio goes only to speakers that take it, on software from 6.0.0.073 on.
        for (SimulatedSpeakers.Speaker s : SimulatedSpeakers.all()) {
            s.version = "6.0.0.073";
        }
        SimulatedSpeakers.byName("Bedroom").capabilities.add("tv-multiroom");
    }

    @After
    public void tearDown() {
        if (lineIn != null) {
            lineIn.pause().stop().destroy();
        }
        StartScreens.stop();
    }

    @Test
    public void theZoneModuleLineInEntrySharesTheSoundbarsTvAudio() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();
        GarraBexController controller = GarraBexController.getInstance();
        DeviceGroup den = SpeakerTestSetup.awaitDiscovered(controller, "Den");
        SpeakerTestSetup.awaitDiscovered(controller, "Bedroom");

        // The start panel's speaker choice: the soundbar and the second speaker ticked, then its
        // stream-from button.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("open_start_panel_if_needed"));
        LinearListView speakers = main.findViewById(R.id.listView);
        assertTrue(StartScreens.waitFor(() -> StartScreens.find(speakers, "Bedroom") != null));
        for (String name : new String[] {"Den", "Bedroom"}) {
            View row = StartScreens.find(speakers, name);
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            row.performClick();
            StartScreens.waitFor(() -> true);
            assertTrue(((CheckBox) row.findViewById(R.id.speakerCheckBox)).isChecked());
        }
        StartScreens.tap(main, R.id.groupToggleButton);
        assertTrue(StartScreens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LineInActivity.class.getName(), started.getComponent().getClassName());

        lineIn = Robolectric.buildActivity(LineInActivity.class, started).setup();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(lineIn.get()).equals("LineInSetupFragment")));
        StartScreens.tap(lineIn.get(), ViewIds.confirmButton);

        assertTrue(StartScreens.topTag(lineIn.get()), StartScreens.waitFor(() -> StartScreens.topTag(lineIn.get()).equals("LineInSetupProgressFragment")));
        assertTrue(StartScreens.waitFor(() -> den.getPairedHostId().equals(SimulatedSpeakers.byName("Bedroom").linkedTo)));
    }
}
