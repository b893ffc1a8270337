package com.solrovia.garrabex.deezer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ui.ListScreens;
import stubs.deezer.DeezerApiServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Deezer (job 29) from its screen: the source browser opens DeezerActivity for a signed-out user,
 * who signs in, goes on from the free account's upgrade page to the main menu, browses the radio
 * categories and taps a radio; it plays on the zone's speaker and the radio now-playing screen
 * shows it. A wrong password keeps the sign-in page with its message; the upgrade page's upgrade
 * button signs out to the sign-in page.
 */
@RunWith(RobolectricTestRunner.class)
public class DeezerActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private DeezerApiServer server;
    private ActivityController<DeezerActivity> screen;
    private DeezerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new DeezerApiServer();
        System.setProperty("garrabex.deezer.api_url", server.getBaseUrl());
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        ListScreens.bindTaskService();
        try {
            // an earlier test's session would skip the sign-in page: a refused sign-in ends it
            DeezerServiceFacade.getInstance().initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
            DeezerServiceFacade.getInstance().login("deezer.listener@example.org", "");
        } catch (DeezerException signedOut) {
        }
        // the extras SourceBrowserActivity.launchMusicServiceActivity starts the service root with
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), DeezerActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", speakers.discovered("Living Room"))
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", true)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);
        screen = Robolectric.buildActivity(DeezerActivity.class, launch).setup();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        server.stop();
    }

    private Fragment top(String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    private void signIn(String password) throws Exception {
        assertTrue("no sign-in page", waitFor(() -> top("LoginFragment") != null));
        Fragment login = top("LoginFragment");
        ((TextView) login.getView().findViewById(ViewIds.sign_in_username)).setText("deezer.listener@example.org");
        ((TextView) login.getView().findViewById(ViewIds.sign_in_password)).setText(password);
        login.getView().findViewById(ViewIds.sign_in_button).performClick();
    }

    @Test
    public void aRadioOfACategoryPlaysOnTheZonesSpeaker() throws Exception {
        signIn("stand-in-deezer-1");
        assertTrue("no upgrade page", waitFor(() -> top("TimeLimitWarningFragment") != null));
        top("TimeLimitWarningFragment").getView().findViewById(ViewIds.launch_main_menu_button).performClick();

        String categories = activity.getString(StringResourceIds.deezer_radio_categories);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), categories)));
        assertTrue("no radio categories", waitFor(() -> ListScreens.tap(top("RadioCategoryFragment"), "Electronic")));
        assertTrue("no radios", waitFor(() -> ListScreens.tap(top("RadioChannelsFragment"), "Electro")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("One More Time", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlaylingRadioFragment") != null && "One More Time".equals(
                String.valueOf(((TextView) top("NowPlaylingRadioFragment").getView().findViewById(R.id.shared_np_line1)).getText()))));
    }

    @Test
    public void aWrongPasswordKeepsTheSignInPage() throws Exception {
        signIn("wrong");
        String refused = activity.getString(StringResourceIds.login_error_message);
        assertTrue("no refusal shown", waitFor(() -> refused.equals(String.valueOf(
                ((TextView) top("LoginFragment").getView().findViewById(ViewIds.sign_in_message)).getText()))));
        assertFalse(DeezerServiceFacade.getInstance().isLoggedIn());
    }

    @Test
    public void theUpgradeButtonSignsOutToTheSignInPage() throws Exception {
        signIn("stand-in-deezer-1");
        assertTrue("no upgrade page", waitFor(() -> top("TimeLimitWarningFragment") != null));
        top("TimeLimitWarningFragment").getView().findViewById(ViewIds.upgrade_button).performClick();
        assertTrue("no sign-in page", waitFor(() -> top("LoginFragment") != null));
        assertFalse(DeezerServiceFacade.getInstance().isLoggedIn());
    }
}
