package com.solrovia.garrabex.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.chromecast.data.CastState;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import app.chromecast.ui.ChromecastHelpImproveFragment;
import app.chromecast.ui.ChromecastTermsOfServiceFragment;
import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Casting as a user reaches it from the start: the main screen's settings menu, then the
 * settings list's Chromecast row opens the casting screen, which lists the speaker with casting
 * built in; activating it, through the terms and the usage-data question, turns casting on in the speaker.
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
    public void castingIsTurnedOnInTheSpeakerFromTheSettings() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();
        assertNotNull(SpeakerTestSetup.awaitDiscovered(GarraBexController.getInstance(), "Kitchen"));

        assertTrue(StartScreens.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ModuleFragment").isResumed()));
        shadowOf(main).clickMenuItem(R.id.menuSettingsId);
        assertTrue(StartScreens.topTag(main), StartScreens.waitFor(() -> StartScreens.topTag(main).equals("SettingsFragment")));
        Fragment settings = main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        ListScreens.filledList(settings);
        assertTrue(ListScreens.tap(settings, main.getString(R.string.chromecastBuiltIn)));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChromecastActivity.class.getName(), started.getComponent().getClassName());

        // The casting screen opens on its speaker list: the Kitchen has casting built in, still off.
        casting = Robolectric.buildActivity(ChromecastActivity.class, started).setup();
        ChromecastActivity screen = casting.get();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(screen).equals("ChromecastSpeakerListFragment")));
        Fragment speakers = screen.getSupportFragmentManager().findFragmentByTag("ChromecastSpeakerListFragment");
        ListScreens.filledList(speakers);
        assertEquals(Collections.singletonList("Kitchen"), ListScreens.titles(speakers));
        assertTrue(StartScreens.waitFor(() -> "0".equals(castEnabledShown(speakers, "Kitchen"))));
        assertTrue(ListScreens.tap(speakers, "Kitchen"));

        // Activate, the terms (one button on from here), the usage-data question answered yes.
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(screen).equals("ChromecastActivateFragment")));
        StartScreens.tap(screen, R.id.chromecast_activate_button);
        assertTrue(StartScreens.waitFor(() -> shown(screen) instanceof ChromecastTermsOfServiceFragment));
        StartScreens.tap(screen, R.id.chromecastDeclineButton);
        assertTrue(StartScreens.waitFor(() -> shown(screen) instanceof ChromecastHelpImproveFragment));
        StartScreens.tap(screen, R.id.chromecast_accept_button);

        assertTrue(StartScreens.topTag(screen), StartScreens.waitFor(() -> StartScreens.topTag(screen).equals("ChromecastSetupCompletedFragment")));
        SimulatedSpeakers.Speaker kitchen = SimulatedSpeakers.byName("Kitchen");
        assertEquals("1", kitchen.settings.get("castEnabled"));
        assertEquals("1", kitchen.settings.get("castReporting"));
    }

    /** The screen in the casting screen's container. */
    private static Fragment shown(ChromecastActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
    }

    /** The cast state the speaker list holds for the speaker of that name, or null. */
    private static String castEnabledShown(Fragment speakers, String name) {
        ListView list = ListScreens.findList(speakers.getView());
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof ListItemConfig && name.equals(String.valueOf(((ListItemConfig) row).getTitle()))
                    && ((ListItemConfig) row).getPayload() instanceof CastState) {
                return ((CastState) ((ListItemConfig) row).getPayload()).getCastEnabled();
            }
        }
        return null;
    }
}
