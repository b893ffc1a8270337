package com.solrovia.garrabex.tidal.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexApplication;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.tidal.TidalStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.speakers.SimulatedSpeakers;

/**
 * Tidal code sign-in on the speaker: when a speaker's Tidal session needs a sign-in, the
 * app opens the code screen with the speaker's user code; copying it opens the sign-in page, and on
 * coming back the app hands the sign-in back to the zone's speaker and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalCodeSignInTest {

    private TidalStandIns standIns;
    private ActivityController<TidalCapricaLoginActivity> screen;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        standIns = new TidalStandIns();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void theSpeakersCodeIsCopiedAndTheSignInHandedBack() throws Exception {
        GarraBexApplication app = (GarraBexApplication) RuntimeEnvironment.getApplication();
        // What the transfer of a Tidal session asks for (TransferPlaybackFragment.validateSession).
        String loginDetails = "{\"uri\":\"link.example.org/device\",\"deviceCode\":\"dev-77\",\"userCode\":\"QXRT-9\"}";
        app.launchTidalLogin("tidal.listener@example.org", ZoneId.ZONE_0, MediaSource.TIDAL_MEDIA, loginDetails);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TidalCapricaLoginActivity.class.getName(), started.getComponent().getClassName());

        screen = Robolectric.buildActivity(TidalCapricaLoginActivity.class, started).setup();
        TidalCapricaLoginActivity activity = screen.get();
        assertTrue("no code shown", TidalStandIns.waitFor(() -> activity.findViewById(ViewIds.userCodeText) != null
                && "QXRT-9".equals(String.valueOf(((TextView) activity.findViewById(ViewIds.userCodeText)).getText()))));

        activity.findViewById(ViewIds.copyCodeButton).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://link.example.org/device", browser.getDataString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("QXRT-9", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

        // The user signs in in the browser and comes back.
        screen.pause().resume();
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(TidalStandIns.waitFor(() -> "tidal.listener@example.org".equals(speaker.nowPlayingTitle)));
        assertTrue(TidalStandIns.waitFor(activity::isFinishing));
        assertEquals("", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }
}
