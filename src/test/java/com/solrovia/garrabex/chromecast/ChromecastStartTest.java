package com.solrovia.garrabex.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui.ListScreens;

/**
 * Casting (job 23) as a user reaches it from the start: the main screen's settings menu, then the
 * settings list's Chromecast row opens the casting screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastStartTest {

    /** The casting screen this test opened; closed after it, its receivers outlive the test otherwise. */
    private ActivityController<ChromecastActivity> casting;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
    }

    @After
    public void tearDown() {
        if (casting != null) {
            casting.pause().stop().destroy();
        }
        StartScreens.stop();
    }

    @Test
    public void theSettingsChromecastRowOpensTheCastingScreen() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();

        assertTrue(StartScreens.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ModuleFragment").isResumed()));
        shadowOf(main).clickMenuItem(R.id.menuSettingsId);
        assertTrue(StartScreens.topTag(main), StartScreens.waitFor(() -> StartScreens.topTag(main).equals("SettingsFragment")));
        Fragment settings = main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        ListScreens.filledList(settings);
        assertTrue(ListScreens.tap(settings, main.getString(R.string.chromecastBuiltIn)));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChromecastActivity.class.getName(), started.getComponent().getClassName());

        // The casting screen opens on its speaker list, or, as no simulated speaker announces a
        // cast port, on the screen saying there is none.
        casting = Robolectric.buildActivity(ChromecastActivity.class, started).setup();
        assertTrue(StartScreens.waitFor(() -> casting.get().getSupportFragmentManager().findFragmentByTag("ChromecastNoDeviceFragment") != null));
    }
}
