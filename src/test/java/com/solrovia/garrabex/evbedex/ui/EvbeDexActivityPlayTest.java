package com.solrovia.garrabex.evbedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ui.ListScreens;
import app.ui.ScreenTexts;
import app.ui.ServiceScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * EvbeDex: the source browser opens the EvbeDex screen, which checks the listener's
 * location; a station picked by genre plays on the zone's speaker and the station's now-playing
 * screen shows it (not the title logo as text); Local podcasts lists the podcasts of the stations of the
 * listener's market, and an episode of a podcast picked by category plays the same way.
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

    private void open() throws Exception {
        screen = ServiceScreens.open(EvbeDexActivity.class);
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
        // the screen's title logo is no title text
        assertFalse(ScreenTexts.shows(top("NowPlayingStationsFragmentTag"), screen.get().getText(ResourceIds.titleLogo).toString()));

        // back from the now-playing screen returns to the genre's stations
        screen.get().onBackPressed();
        FragmentManager fragments = screen.get().getSupportFragmentManager();
        fragments.executePendingTransactions();
        assertEquals("GenreStationsFragmentTag", fragments.getBackStackEntryAt(fragments.getBackStackEntryCount() - 1).getName());
    }

    @Test
    public void anEpisodeOfAPodcastCategoryPlaysOnTheZonesSpeaker() throws Exception {
        open();
        // Local podcasts lists the podcasts of the stations of the listener's market
        String local = screen.get().getString(StringResourceIds.radio_local_podcasts);
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), local)));
        assertTrue("no local podcasts", SpeakerTestSetup.waitFor(() -> ListScreens.titles(top("LocalPodcstFragmentTag")).contains("Harbour Tales")));
        assertFalse(ListScreens.titles(top("LocalPodcstFragmentTag")).contains("Laugh Track"));
        screen.get().onBackPressed();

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
