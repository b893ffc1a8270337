package com.solrovia.garrabex.bralavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.bralavio.AutomatedTestingActivity;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.preset2.Preset;
import app.ui.ListScreens;
import app.ui.ScreenTexts;
import app.ui.ServiceScreens;
import stubs.bralavio.BralavioServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Bralavio: the source browser opens the Bralavio screen; a station picked from a genre (its
 * row reading its frequency and its name) plays on the zone's speaker, the station's now-playing screen
 * shows it and saves it as a preset under its name; an episode of a podcast plays from its stream; a
 * station found by the menu's search plays; a podcast made a favourite is listed in Favorites, and one
 * the service cannot take leaves the favourite item to tap again; the automated testing choice plays
 * the stations file's stream.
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

    private void open() throws Exception {
        screen = ServiceScreens.open(BralavioActivity.class);
    }

    @Test
    public void aStationOfAGenrePlaysOnTheZonesSpeaker() throws Exception {
        open();
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Genres")));
        assertTrue("no genres", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("CommonListFragment"), "News")));
        // a station's row reads its frequency and its name
        assertTrue("no stations", SpeakerTestSetup.waitFor(() -> ScreenTexts.shows(top("CommonListFragment"), "88.0 World News 24")));
        assertTrue(ListScreens.tap(top("CommonListFragment"), "88.0 World News 24"));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        assertEquals("World News 24", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", SpeakerTestSetup.waitFor(() -> ScreenTexts.shows(top("RadioPlaybackFragment"), "World News 24")));

        // now playing saves the station as a preset under its name
        assertTrue("no save-preset item", ServiceScreens.optionsMenu(screen.get(), R.id.shared_np_save_preset));
        assertTrue("no preset dialog", SpeakerTestSetup.waitFor(() -> top("bralavio.SavePresetDialogFragment") != null));
        Preset preset = ServiceScreens.takeSavedPreset(screen.get());
        assertEquals("World News 24", preset.getPresetName());
    }

    @Test
    public void anEpisodeOfAPodcastPlaysOnTheZonesSpeaker() throws Exception {
        open();
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Podcasts")));
        assertTrue("no podcasts", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("CommonListFragment"), "Jazz History Hour")));
        assertTrue("no episodes", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("CommonListFragment"), "Bebop Nights")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        assertEquals("Jazz History Hour", speaker.nowPlayingTitle);
        assertTrue(server.requests.contains("/stream/p2/e21.mp3"));
    }

    @Test
    public void aStationFoundBySearchPlaysOnTheZonesSpeaker() throws Exception {
        open();
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.titles(top("MainMenuFragment")).contains("Genres")));
        // the search item of the screen's menu, then a query typed and submitted
        shadowOf(screen.get()).clickMenuItem(ViewIds.action_item);
        assertTrue("no search screen", SpeakerTestSetup.waitFor(() -> top("SearchFragment") != null && top("SearchFragment").isResumed()));
        SearchView searchView = screen.get().getSupportActionBar().getCustomView().findViewById(ViewIds.search_view);
        searchView.setQuery("blue", true);
        assertTrue("no results", SpeakerTestSetup.waitFor(() -> ListScreens.tap(
                top("SearchFragment").getChildFragmentManager().findFragmentByTag("BralavioPredictiveSearchResultFragment"), "Blue Note Live")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        assertEquals("Blue Note Live", speaker.nowPlayingTitle);
    }

    @Test
    public void aPodcastMadeAFavouriteFromItsScreenIsListedInFavourites() throws Exception {
        open();
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Podcasts")));
        assertTrue("no podcasts", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("CommonListFragment"), "Deep Space Talk")));
        assertTrue("no episodes", SpeakerTestSetup.waitFor(() -> ListScreens.titles(top("CommonListFragment")).contains("Mars in Winter")));
        shadowOf(screen.get()).clickMenuItem(R.id.menu_favorite);
        assertTrue("not a favourite", SpeakerTestSetup.waitFor(() -> server.isFavorite("p1")));

        // back on the main menu, Favorites lists it
        screen.get().onBackPressed();
        screen.get().onBackPressed();
        assertTrue("no favourites", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Favorites")));
        assertTrue("not listed", SpeakerTestSetup.waitFor(() -> ListScreens.titles(top("CommonListFragment")).contains("Deep Space Talk")));
    }

    @Test
    public void aFavouriteTheServiceCannotTakeLeavesTheItemToTryAgain() throws Exception {
        open();
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Podcasts")));
        assertTrue("no podcasts", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("CommonListFragment"), "Jazz History Hour")));
        assertTrue("no episodes", SpeakerTestSetup.waitFor(() -> ListScreens.titles(top("CommonListFragment")).contains("Bebop Nights")));
        // the service is out of reach when the favourite is tapped
        server.stop();
        assertTrue("no favourite item", ServiceScreens.optionsMenu(screen.get(), R.id.menu_favorite));
        MenuItem favourite = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.menu_favorite);
        assertTrue("the item stays waiting", SpeakerTestSetup.waitFor(() -> favourite.isEnabled() && favourite.getActionView() == null));
    }

    @Test
    public void theAutomatedTestingChoicePlaysTheStationsFilesStream() throws Exception {
        // a stations file on the phone's storage makes the screen offer automated testing first
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File stations = new File(new File(Environment.getExternalStorageDirectory(), ".solrovia"), "bralaVio_test_stations.txt");
        assertTrue(stations.getParentFile().mkdirs());
        Files.write(stations.toPath(), (server.base() + "/stream/1001.mp3\tnone\t0\n").getBytes(StandardCharsets.UTF_8));
        open();
        assertTrue("no choice", SpeakerTestSetup.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        ActivityController<AutomatedTestingActivity> testing = Robolectric.buildActivity(AutomatedTestingActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup();
        try {
            SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
            assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
            assertEquals("Automated Testing", speaker.nowPlayingTitle);
            // the file's stream was fetched to tell its kind before it was played
            assertTrue(server.requests.contains("/stream/1001.mp3"));
        } finally {
            testing.destroy();
        }
    }
}
