package com.solrovia.garrabex.evbedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import stubs.speakers.SimulatedSpeakers;

/**
 * EvbeDex (job 37): the source browser opens the EvbeDex screen, which checks the listener's
 * location; a station picked by genre plays on the zone's speaker and the station's now-playing
 * screen shows it; an episode of a podcast picked by category plays the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class EvbeDexActivityPlayTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private ActivityController<EvbeDexActivity> screen;

    @Before
    public void setUp() {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        // the user allowed the location the screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ListScreens.bindTaskService();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
    }

    private Fragment top(String tag) {
        screen.get().getSupportFragmentManager().executePendingTransactions();
        return screen.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens EvbeDex with the extras SourceBrowserActivity.launchMusicServiceActivity starts the service root with. */
    private void open() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), EvbeDexActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device",
                        speakers.discovered("Living Room"))
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);
        screen = Robolectric.buildActivity(EvbeDexActivity.class, launch).setup();
    }

    @Test
    public void aJazzStationPlaysOnTheZonesSpeaker() throws Exception {
        open();
        String genres = screen.get().getString(StringResourceIds.radio_browse_by_genres);
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), genres)));
        assertTrue("no genres", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("GenresFragmentTag"), "Jazz")));
        assertTrue("no stations", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("GenreStationsFragmentTag"), "Late Night Jazz")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        assertEquals("Late Night Jazz", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", SpeakerTestSetup.waitFor(() -> ScreenTexts.shows(top("NowPlayingStationsFragmentTag"), "Late Night Jazz")));
    }

    @Test
    public void anEpisodeOfAPodcastCategoryPlaysOnTheZonesSpeaker() throws Exception {
        open();
        String categories = screen.get().getString(StringResourceIds.radio_podcasts_by_categories);
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), categories)));
        assertTrue("no categories", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("PodcastCategoriesFragmentTag"), "History")));
        // the activity tags a category's podcasts and a podcast's episodes alike
        assertTrue("no podcasts", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("LocationStationsFragmentTag"), "Harbour Tales")));
        assertTrue("no episodes", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("LocationStationsFragmentTag"), "Lighthouse Keepers")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        assertEquals("Lighthouse Keepers", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", SpeakerTestSetup.waitFor(() -> ScreenTexts.shows(top("NowPlayingPodcastFragmentTag"), "Lighthouse Keepers")));
    }
}
