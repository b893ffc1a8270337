package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.solrovia.garrabex.dlna.ui.DlnaMainActivity;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.speaker.SourceBrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Job 6 from the program's start: the first zone's source entry opens the source browser for that
 * zone, which lists the music sources; a tapped source opens that service's screen for the zone.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceBrowserStartTest {

    /** The source browser this test opened; closed after the test, its receivers outlive it otherwise. */
    private ActivityController<SourceBrowserActivity> browserController;

    /** The main screen once it was asked for the source browser. */
    private MainActivity asked;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
    }

    @After
    public void tearDown() throws Exception {
        if (browserController != null) {
            browserController.pause().stop().destroy();
        }
        // A request still waiting for the start panel to hide ends once it is hidden.
        if (asked != null) {
            MainActivity.getZonePanel(asked).collapsePanel();
            panelHidden(asked);
        }
        StartScreens.stop();
    }

    @Test
    public void theZonesSourceEntryOpensAPickedSourceForThatZone() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();

        // The Living Room is picked for the first zone in its speaker list.
        StartScreens.pairLivingRoom(main);

        // The start panel is closed; its slide runs on the clock. Then the zone asks for its source
        // browser, as the zone module does once its speaker is linked. MainActivity opens the
        // browser from a thread that waits for the panel to be hidden, so it does at once.
        StartScreens.tap(main, R.id.closeButton);
        assertTrue(panelHidden(main));
        asked = main;
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.solrovia.garrabex.speaker.action.launch_source_browser")
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0));
        Intent[] started = new Intent[1];
        assertTrue(StartScreens.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(SourceBrowserActivity.class.getName(), started[0].getComponent().getClassName());

        browserController = Robolectric.buildActivity(SourceBrowserActivity.class, started[0]).setup();
        SourceBrowserActivity browser = browserController.get();
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(browser).containsAll(Arrays.asList("My Music", "Media Servers", "Tidal"))));

        tap(StartScreens.find(browser.getWindow().getDecorView(), "Media Servers"));
        Intent service = shadowOf(browser).getNextStartedActivity();
        assertEquals(DlnaMainActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(ZoneId.ZONE_0, service.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone"));
        assertTrue(browser.isFinishing());
    }

    /** Runs the clock until the start panel has slid away (BottomSheetBehavior.STATE_HIDDEN). */
    private static boolean panelHidden(MainActivity main) throws Exception {
        return StartScreens.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return MainActivity.getZonePanel(main).getPanelState() == BottomSheetBehavior.STATE_HIDDEN;
        });
    }

    /** Taps the nearest clickable view holding the text view. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
