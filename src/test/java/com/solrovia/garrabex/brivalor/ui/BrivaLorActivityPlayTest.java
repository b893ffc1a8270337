package com.solrovia.garrabex.brivalor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

import app.ui.ListScreens;
import app.ui.ScreenTexts;
import stubs.brivalor.BrivalorServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Brivalor (job 35): the source browser opens the Brivalor screen; the user signs in on the
 * sign-in page, which returns to the screen; a chart playlist's track plays on the zone's speaker
 * and the now-playing screen shows it. A sign-in page that returns to a screen no longer open
 * starts it signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrivaLorActivityPlayTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private BrivalorServer server;
    private ActivityController<BrivaLorActivity> screen;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        server = new BrivalorServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("brivalor_api_base_url", server.getBaseUrl())
                .putString(BrivaLorActivity.PREF_AUTHORIZE_URL, server.getAuthorizeUrl()).commit();
        // the stand-in's account is unpaid; this test pays for it
        server.setAccountStatus("BRIVALOR_PREMIUM");
        ListScreens.bindTaskService();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        // the manager keeps the first context it is initialized with; each test's application is new
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ReflectionHelpers.getField(
                BrivalorManager.getInstance(), "service"), "controller"), "release");
        server.stop();
    }

    private Fragment top(String tag) {
        screen.get().getSupportFragmentManager().executePendingTransactions();
        return screen.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The sign-in page the screen opened, filled in and sent as the browser would; its redirect. */
    private static Uri signInPage(Intent opened) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(opened.getData().buildUpon()
                .appendQueryParameter("username", "listener@example.com")
                .appendQueryParameter("password", "brivalor-pass").build().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        try {
            return Uri.parse(page.getHeaderField("Location"));
        } finally {
            page.disconnect();
        }
    }

    @Test
    public void aChartTrackPlaysOnTheZonesSpeakerAfterSignIn() throws Exception {
        // the extras SourceBrowserActivity.launchMusicServiceActivity starts the service root with
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), BrivaLorActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device",
                        speakers.discovered("Living Room"))
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);
        screen = Robolectric.buildActivity(BrivaLorActivity.class, launch).setup();

        assertTrue("no intro", ListScreens.waitFor(() -> top("BrivalorIntroFragment") != null));
        top("BrivalorIntroFragment").getView().findViewById(ViewIds.loginButton).performClick();
        assertTrue(SpeakerTestSetup.waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null));
        screen.newIntent(new Intent(Intent.ACTION_VIEW, signInPage(shadowOf(screen.get()).getNextStartedActivity())));

        String charts = screen.get().getString(StringResourceIds.charts);
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), charts)));
        assertTrue("no charts", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("ChartsFragment"), "Top 100 Taiwan")));
        assertTrue("no playlist", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("PlaylistTracksFragment"), "Lantern")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        assertEquals("Lantern", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", SpeakerTestSetup.waitFor(() -> ScreenTexts.shows(top("NowPlayingFragment"), "Lantern")));
    }

    @Test
    public void aSignInRedirectThatStartsTheScreenSignsIn() throws Exception {
        // the screen was gone when the sign-in page returned: its redirect is the first intent
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(server.getAuthorizeUrl()).buildUpon()
                .appendQueryParameter("redirect_uri", BrivaLorActivity.REDIRECT_URI).build());
        screen = Robolectric.buildActivity(BrivaLorActivity.class, new Intent(Intent.ACTION_VIEW, signInPage(page))).setup();

        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> top("MainMenuFragment") != null));
    }
}
