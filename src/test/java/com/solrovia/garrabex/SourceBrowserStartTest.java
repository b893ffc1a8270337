package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.solrovia.garrabex.dlna.ui.DlnaMainActivity;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.speaker.SourceBrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Picking a zone's music source from the program's start: the first zone's source entry opens the source browser for that
 * zone, which lists the music sources; a tapped source opens that service's screen for the zone.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceBrowserStartTest {

    /** The source browser this test opened; closed after the test, its receivers outlive it otherwise. */
    private ActivityController<SourceBrowserActivity> browserController;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
    }

    @After
    public void tearDown() throws Exception {
        if (browserController != null) {
            browserController.pause().stop().destroy();
        }
        StartScreens.stop();
    }

    @Test
    public void theZonesSourceEntryOpensAPickedSourceForThatZone() throws Exception {
        SourceBrowserActivity browser = openLivingRoomsSourceBrowser();
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(browser).containsAll(Arrays.asList("My Music", "Media Servers", "Tidal"))));

        // The now-playing bar's cover opens the zone's volume panel over the blurred screen; a tap outside it closes it.
        browser.findViewById(R.id.coverView).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(browser).contains("Living Room")
                && browser.findViewById(R.id.blurView).getVisibility() == View.VISIBLE));
        long now = SystemClock.uptimeMillis();
        browser.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
        assertTrue(StartScreens.waitFor(() -> BottomSheetBehavior.from(browser.findViewById(R.id.zone_panel_sheet)).getState() == BottomSheetBehavior.STATE_HIDDEN));

        tap(StartScreens.find(browser.getWindow().getDecorView(), "Media Servers"));
        Intent service = shadowOf(browser).getNextStartedActivity();
        assertEquals(DlnaMainActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(ZoneId.ZONE_0, service.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theSourceListHearsThePlayerOnlyWhileShown() throws Exception {
        SourceBrowserActivity browser = openLivingRoomsSourceBrowser();
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(browser).contains("Media Servers")));
        RecyclerView.Adapter<?> sources = ((RecyclerView) browser.findViewById(ViewIds.recyclerView)).getAdapter();

        // The user leaves the screen and comes back to it.
        browserController.pause();
        assertFalse(StartScreens.zoneListeners().contains(sources));
        browserController.resume();
        assertTrue(StartScreens.zoneListeners().contains(sources));
    }

    @Test
    public void theStartsNewSpeakersDialogGetsTheBrandsLineSpacing() throws Exception {
        // A new process starts with this flag off; an earlier test's start in this JVM left it on.
        ApplicationSingleton.getInstance().setUpdateRequired(false);
        MainActivity main = StartScreens.walkToMainScreen();
        assertTrue(StartScreens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getResources().getDimension(R.dimen.lineSpacing), message.getLineSpacingExtra(), 0.01f);
    }

    /** The source browser of the first zone, with the Living Room paired to it, opened from the start. */
    private SourceBrowserActivity openLivingRoomsSourceBrowser() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();

        // The Living Room is picked for the first zone in its speaker list.
        StartScreens.pairLivingRoom(main);
        // Back closes the speaker list, which covers the zone's card.
        main.onBackPressed();

        // The zone's card is added from the overflow menu and its source button tapped.
        browserController = StartScreens.openSourceBrowser(main);
        return browserController.get();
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
