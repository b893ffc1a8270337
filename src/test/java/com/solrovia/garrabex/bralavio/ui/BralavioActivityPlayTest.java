package com.solrovia.garrabex.bralavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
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

import app.ui.ListScreens;
import app.ui.ScreenTexts;
import stubs.bralavio.BralavioServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Bralavio (job 36): the source browser opens the Bralavio screen; a station picked from a genre
 * plays on the zone's speaker and the station's now-playing screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class BralavioActivityPlayTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private BralavioServer server;
    private ActivityController<BralavioActivity> screen;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        server = BralavioServer.start();
        ListScreens.bindTaskService();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        server.stop();
    }

    private Fragment top(String tag) {
        screen.get().getSupportFragmentManager().executePendingTransactions();
        return screen.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens Bralavio with the extras SourceBrowserActivity.launchMusicServiceActivity starts the service root with. */
    private void open() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), BralavioActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device",
                        speakers.discovered("Living Room"))
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);
        screen = Robolectric.buildActivity(BralavioActivity.class, launch).setup();
    }

    @Test
    public void aStationOfAGenrePlaysOnTheZonesSpeaker() throws Exception {
        open();
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Genres")));
        assertTrue("no genres", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("CommonListFragment"), "Jazz")));
        // a station's row is titled by the app's format, from its frequency and name
        String station = screen.get().getString(StringResourceIds.station_title_format, "101.1", "Jazz Radio Uno");
        assertTrue("no stations", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("CommonListFragment"), station)));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        assertEquals("Jazz Radio Uno", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", SpeakerTestSetup.waitFor(() -> ScreenTexts.shows(top("RadioPlaybackFragment"), "Jazz Radio Uno")));
    }

    @Test
    public void aPodcastListsItsEpisodes() throws Exception {
        open();
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Podcasts")));
        assertTrue("no podcasts", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("CommonListFragment"), "Deep Space Talk")));
        assertTrue("no episodes", SpeakerTestSetup.waitFor(() -> ListScreens.titles(top("CommonListFragment")).contains("Mars in Winter")));
        assertFalse(ListScreens.titles(top("CommonListFragment")).contains("Bebop Nights"));
    }
}
