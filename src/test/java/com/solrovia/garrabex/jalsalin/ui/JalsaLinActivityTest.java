package com.solrovia.garrabex.jalsalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;

import java.util.Arrays;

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
import stubs.jalsalin.JalsaLinApiServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * JalsaLin (job 33) from its screen: the source browser opens JalsaLinActivity for a signed-out
 * user, who signs in with the catalog's free account (its main menu has no My Playlists row),
 * goes Live Radio, Music and Entertainment, Rock and taps a station; it plays on the zone's
 * speaker and the live radio now-playing screen shows it. Create station: a search for an artist
 * lists it, a tap creates its station, which plays on the zone and is then listed in My Stations.
 */
@RunWith(RobolectricTestRunner.class)
public class JalsaLinActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private JalsaLinApiServer server;
    private ActivityController<JalsaLinActivity> screen;
    private JalsaLinActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new JalsaLinApiServer();
        System.setProperty("garrabex.jalsalin.api_url", server.getBaseUrl());
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        ListScreens.bindTaskService();
        JalsaLinManager.getInstance().clearSessionData();
        // an earlier test's stored account would skip the sign-in page
        com.solrovia.garrabex.sdk.controller.EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication()).remove("jalsalin_username");
        // the extras SourceBrowserActivity.launchMusicServiceActivity starts the service root with
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), JalsaLinActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", speakers.discovered("Living Room"))
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", true)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);
        screen = Robolectric.buildActivity(JalsaLinActivity.class, launch).setup();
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

    private void signIn() throws Exception {
        assertTrue("no sign-in page", waitFor(() -> top("login_fragment") != null));
        Fragment login = top("login_fragment");
        ((TextView) login.getView().findViewById(ViewIds.sign_in_username)).setText("listener@example.com");
        ((TextView) login.getView().findViewById(ViewIds.sign_in_password)).setText("radio-pass-1");
        login.getView().findViewById(ViewIds.sign_in_button).performClick();

        assertTrue("no main menu", waitFor(() -> top("JalsaLinMainMenuFragment") != null
                && ListScreens.titles(top("JalsaLinMainMenuFragment")).size() > 0));
    }

    @Test
    public void forYouListsTheAccountsLiveAndArtistStations() throws Exception {
        signIn();
        assertTrue(ListScreens.tap(top("JalsaLinMainMenuFragment"), activity.getString(R.string.JALSALIN_FOR_YOU)));
        // the live station row, then the artist radio row once its similar artists have loaded
        assertTrue("For You " + (top("for_you_fragment") == null ? null : ListScreens.titles(top("for_you_fragment"))),
                waitFor(() -> top("for_you_fragment") != null && ListScreens.titles(top("for_you_fragment")).size() >= 2
                && ListScreens.titles(top("for_you_fragment")).get(0).equals("Rock 101")
                && ListScreens.titles(top("for_you_fragment")).get(1).contains("The Night Drivers")));
    }

    @Test
    public void aRockStationPlaysOnTheZonesSpeaker() throws Exception {
        signIn();
        assertFalse(ListScreens.titles(top("JalsaLinMainMenuFragment")).contains(activity.getString(R.string.JALSALIN_MY_PLAYLISTS)));
        assertTrue(ListScreens.tap(top("JalsaLinMainMenuFragment"), activity.getString(R.string.JALSALIN_LIVE_RADIO)));
        String genres = activity.getString(StringResourceIds.musicAndEntertainment);
        assertTrue("no live radio", waitFor(() -> ListScreens.tap(top("live_radio_fragment"), genres)));
        assertTrue("no genres", waitFor(() -> ListScreens.tap(top("music_and_entertainment_fragment"), "Rock")));
        assertTrue("no stations", waitFor(() -> ListScreens.tap(top("genre_contents_fragment"), "Rock 101")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertTrue("no now-playing screen", waitFor(() -> top("now_playing_live_radio_fragment") != null
                && "Rock 101".equals(String.valueOf(((TextView) top("now_playing_live_radio_fragment").getView()
                .findViewById(R.id.shared_np_header_title)).getText()))));
    }

    @Test
    public void aStationCreatedFromAnArtistSearchPlaysAndIsInMyStations() throws Exception {
        signIn();
        assertTrue(ListScreens.tap(top("JalsaLinMainMenuFragment"), activity.getString(StringResourceIds.PANDORA_CREATE_STATION)));
        assertTrue("no create station page", waitFor(() -> top("create_radio_fragment") != null));
        ((SearchView) activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view)).setQuery("night", false);
        assertTrue("no artist result", waitFor(() -> ListScreens.tap(top("create_radio_fragment").getChildFragmentManager()
                .findFragmentByTag("PredictiveSearchResultFragment"), "The Night Drivers")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertTrue("no now-playing screen", waitFor(() -> top("now_playing_custom_radio_fragment") != null));

        activity.getSupportFragmentManager().popBackStack("create_radio_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        assertTrue(waitFor(() -> ListScreens.tap(top("JalsaLinMainMenuFragment"), activity.getString(R.string.JALSALIN_MY_STATIONS))));
        assertTrue("My Stations " + (top("my_stations_fragment") == null ? null : ListScreens.titles(top("my_stations_fragment"))),
                waitFor(() -> top("my_stations_fragment") != null
                && ListScreens.titles(top("my_stations_fragment")).equals(Arrays.asList("The Night Drivers Radio"))));
    }
}
