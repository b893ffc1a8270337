package com.solrovia.garrabex.amazon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.identity.auth.device.SignInPage;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.amazon.AmazonConstants;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.BrowseSuperSet;
import com.solrovia.garrabex.sdk.amazon.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.List;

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
import stubs.speakers.SimulatedSpeakers;

/**
 * Amazon Music (job 39) from its screen: the source browser opens AmazonActivity for a signed-out
 * user, who taps sign in and answers the Login with Amazon page, then taps a playlist's track in
 * the menu; it plays on the zone's speaker and the now-playing screen shows it, and the list it
 * was played from has its next page fetched. A wrong password on the page brings the launch
 * screen back. Signed in, the main menu's search item finds a track, and its settings row leads to
 * streaming quality, where a tap sets the quality the service is asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private AmazonMusicServer server;
    private ActivityController<AmazonActivity> screen;
    private AmazonActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AmazonMusicServer();
        // the time server setting the playback reports ask, on this machine
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("amazon_ntp_server", "127.0.0.1").commit();
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        ListScreens.bindTaskService();
        // the extras SourceBrowserActivity.launchMusicServiceActivity starts the service root with
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AmazonActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", speakers.discovered("Living Room"))
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", true)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);
        screen = Robolectric.buildActivity(AmazonActivity.class, launch).setup();
        activity = screen.get();
        // the endpoint setting the app offers for a user-entered service address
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

    /** Taps sign in on the launch screen and answers the sign-in page. */
    private void signIn(String password) throws Exception {
        assertTrue("no launch screen", waitFor(() -> top("LaunchFragment") != null));
        top("LaunchFragment").getView().findViewById(R.id.amazon_sign_in_button).performClick();
        assertTrue("no sign-in page", waitFor(() -> top("LoginFragment") != null && SignInPage.isOpen()));
        SignInPage.submit("amazon.listener@example.com", password);
    }

    @Test
    public void aPlaylistPlaysOnTheZonesSpeaker() throws Exception {
        signIn("amazon-pass");
        // the main menu shows each playlist's first track under the playlists heading
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Rain Over Fifth")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("Rain Over Fifth", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && "Rain Over Fifth".equals(
                String.valueOf(((TextView) top("NowPlayingFragment").getView().findViewById(R.id.shared_np_line1)).getText()))));
    }

    @Test
    public void playingARowFetchesTheNextPageOfItsList() throws Exception {
        signIn("amazon-pass");
        assertTrue("no main menu", waitFor(() -> ListScreens.titles(top("MainMenuFragment")).contains("Rain Over Fifth")));
        BrowseNodeFragment menu = (BrowseNodeFragment) top("MainMenuFragment");
        // the pages the list's loader hands back through the task service, by the path each was browsed at
        List<String> pages = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BrowseSuperSet page = (BrowseSuperSet) intent.getSerializableExtra("ResultSet");
                if (page != null && page.getNodeDescription() != null && page.getNodeDescription().getSelfSummary() != null) {
                    pages.add(page.getNodeDescription().getSelfSummary().getBrowsePath());
                }
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
                new IntentFilter(menu.getResultAction() + "ServiceIntentAction"));
        ListScreens.tap(menu, "Rain Over Fifth");

        // the row's playlist list goes on past the menu's first page
        assertTrue("the next page never came", waitFor(() -> pages.contains("nodes/playlists?page=2")));
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    @Test
    public void aWrongPasswordBringsTheLaunchScreenBack() throws Exception {
        signIn("guess");
        assertTrue("no launch screen after the refusal", waitFor(() -> top("LaunchFragment") != null));
        assertFalse(AmazonManager.getInstance().isLinked());
    }

    @Test
    public void searchAndStreamingQualityFromTheMainMenu() throws Exception {
        signIn("amazon-pass");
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
