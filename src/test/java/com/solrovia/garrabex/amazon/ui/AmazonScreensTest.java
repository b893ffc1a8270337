package com.solrovia.garrabex.amazon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.amazon.identity.auth.device.SignInPage;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.amazon.AmazonConstants;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.StreamingQualityEnum;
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
import org.robolectric.fakes.RoboMenuItem;

import app.ui.ListScreens;
import app.ui.ScreenTexts;
import stubs.amazon.AmazonMusicServer;

/**
 * Amazon Music (job 39) as a user taps it after signing in: the main menu's search item searches
 * the service and shows the matching track; the menu's settings row leads to streaming quality,
 * where a tap sets the quality the service is asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonScreensTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private AmazonMusicServer server;
    private ActivityController<AmazonActivity> screen;
    private AmazonActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AmazonMusicServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("amazon_ntp_server", "127.0.0.1").commit();
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        ListScreens.bindTaskService();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AmazonActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", speakers.discovered("Living Room"))
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);
        screen = Robolectric.buildActivity(AmazonActivity.class, launch).setup();
        activity = screen.get();
        AmazonManager.getInstance().setEndpoint(AmazonConstants.EndpointType.USER_ENTERED_ENDPOINT, server.getBaseUrl());
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.destroy();
        }
        AmazonManager.getInstance().clearSession();
        SignInPage.signOut();
        server.stop();
    }

    private Fragment top(String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    /** True when the screen or a screen inside it lists or shows the text. */
    private static boolean shows(Fragment screen, String text) {
        if (screen == null || !screen.isAdded()) {
            return false;
        }
        if (ListScreens.titles(screen).contains(text) || ScreenTexts.shows(screen, text)) {
            return true;
        }
        for (Fragment inner : screen.getChildFragmentManager().getFragments()) {
            if (shows(inner, text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchAndStreamingQualityFromTheMainMenu() throws Exception {
        assertTrue("no launch screen", waitFor(() -> top("LaunchFragment") != null));
        top("LaunchFragment").getView().findViewById(R.id.amazon_sign_in_button).performClick();
        assertTrue("no sign-in page", waitFor(() -> top("LoginFragment") != null && SignInPage.isOpen()));
        SignInPage.submit("amazon.listener@example.com", "amazon-pass");
        assertTrue("no main menu", waitFor(() -> top("MainMenuFragment") != null && ListScreens.titles(top("MainMenuFragment")).contains("Rain Over Fifth")));

        top("MainMenuFragment").onOptionsItemSelected(new RoboMenuItem(ViewIds.action_item));
        assertTrue("no search", waitFor(() -> top("SearchFragment") != null));
        SearchView search = activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view);
        search.setQuery("Rain", true);
        assertTrue("no results", waitFor(() -> shows(top("SearchFragment"), "Rain Over Fifth")));

        activity.getSupportFragmentManager().popBackStackImmediate();
        String settings = activity.getString(StringResourceIds.settingsLabel);
        assertTrue("no settings row", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), settings)));
        String quality = activity.getString(StringResourceIds.streaming_quality);
        assertTrue("no settings", waitFor(() -> ListScreens.tap(top("SettingsFragment"), quality)));
        String hd = activity.getString(StringResourceIds.quality_hd);
        assertTrue("no qualities", waitFor(() -> ListScreens.tap(top("StreamingQualitySettingsFragment"), hd)));
        assertTrue(waitFor(() -> AmazonManager.getInstance().getStreamingQuality() == StreamingQualityEnum.HD));
    }
}
