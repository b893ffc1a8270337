package com.solrovia.garrabex.deezer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.preset.PresetFactory;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.preset2.Preset;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import deezer.charts.DeezerChartAlbumsFragment;
import deezer.charts.DeezerChartArtistsFragment;
import deezer.charts.DeezerChartTracksFragment;
import deezer.search.TrackSearchResultsFragment;
import stubs.deezer.DeezerApiServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Deezer from its screen: the source browser opens DeezerActivity for a signed-out user,
 * who signs in, goes on from the free account's upgrade page to the main menu, browses the radio
 * categories and taps a radio; it plays on the zone's speaker and the radio now-playing screen
 * shows it. A wrong password keeps the sign-in page with its message; the upgrade page's upgrade
 * button signs out to the sign-in page. From the main menu: the explore page lists an editorial
 * section's albums; the tabbed charts page opens and its first tab lists the service's chart tracks,
 * a page that hears the zone only while it shows;
 * a chart artist's page shows the artist's tracks and albums and leads to similar artists, where an
 * artist without a radio has its radio item say so; a chart
 * track's row menu adds it to a playlist, or makes it a favourite; My Albums lists the favourite
 * albums; the main menu's Flow plays on the zone's speaker; a track of My Playlists plays, its
 * now-playing screen offers to save the playlist as a preset, and the preset plays it back; the main
 * menu's search lists matching tracks; and a failed call leaves an empty page.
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
        try {
            // an earlier test's session would skip the sign-in page: a refused sign-in ends it
            DeezerServiceFacade.getInstance().initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
            DeezerServiceFacade.getInstance().login("deezer.listener@example.org", "");
        } catch (DeezerException signedOut) {
        }
        screen = ServiceScreens.open(DeezerActivity.class);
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
        return ServiceScreens.top(activity, tag);
    }

    /** The page of the tabbed screen that is of the given class, once that tab is chosen. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T tab(String screen, Class<T> page, int index) throws Exception {
        assertTrue("no " + screen, waitFor(() -> top(screen) != null && find(top(screen).getView(), ViewPager.class) != null));
        find(top(screen).getView(), ViewPager.class).setCurrentItem(index);
        Fragment[] found = new Fragment[1];
        assertTrue("no " + page.getSimpleName(), waitFor(() -> {
            for (Fragment child : top(screen).getChildFragmentManager().getFragments()) {
                if (page.isInstance(child) && child.isResumed()) {
                    found[0] = child;
                }
            }
            return found[0] != null;
        }));
        return (T) found[0];
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void openMainMenu() throws Exception {
        ServiceScreens.signIn(activity, "deezer.listener@example.org", "stand-in-deezer-1");
        assertTrue("no upgrade page", waitFor(() -> top("TimeLimitWarningFragment") != null));
        top("TimeLimitWarningFragment").getView().findViewById(ViewIds.launch_main_menu_button).performClick();
        assertTrue("no main menu", waitFor(() -> top("MainMenuFragment") != null));
    }

    private void openFromMainMenu(int item) throws Exception {
        openMainMenu();
        String title = activity.getString(item);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), title)));
    }

    @Test
    public void aRadioOfACategoryPlaysOnTheZonesSpeaker() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_radio_categories);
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
        ServiceScreens.signIn(activity, "deezer.listener@example.org", "wrong");
        String refused = activity.getString(StringResourceIds.login_error_message);
        assertTrue("no refusal shown", waitFor(() -> refused.equals(String.valueOf(
                ((TextView) top("LoginFragment").getView().findViewById(ViewIds.sign_in_message)).getText()))));
        assertFalse(DeezerServiceFacade.getInstance().isLoggedIn());
    }

    @Test
    public void theUpgradeButtonSignsOutToTheSignInPage() throws Exception {
        ServiceScreens.signIn(activity, "deezer.listener@example.org", "stand-in-deezer-1");
        assertTrue("no upgrade page", waitFor(() -> top("TimeLimitWarningFragment") != null));
        top("TimeLimitWarningFragment").getView().findViewById(ViewIds.upgrade_button).performClick();
        assertTrue("no sign-in page", waitFor(() -> top("LoginFragment") != null));
        assertFalse(DeezerServiceFacade.getInstance().isLoggedIn());
    }

    @Test
    public void theExplorePageListsTheEditorsAlbums() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_explore);
        assertTrue("no explore albums", waitFor(() -> top("ExploreFragment") != null
                && ListScreens.titles(top("ExploreFragment")).contains("Moon Safari")));
    }

    @Test
    public void theChartsPageListsTheChartTracks() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_charts);
        assertTrue("no chart tracks", waitFor(() -> top("ChartsFragment") != null
                && ListScreens.titles(top("ChartsFragment")).contains("One More Time")));
    }

    @Test
    public void theChartTracksPageHearsTheZoneOnlyWhileItShows() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_charts);
        DeezerChartTracksFragment tracks = tab("ChartsFragment", DeezerChartTracksFragment.class, 0);
        assertTrue("no chart tracks", waitFor(() -> ListScreens.titles(tracks).contains("One More Time")));
        assertTrue("the shown page does not hear the zone", StartScreens.zoneListeners().contains(tracks));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue("no main menu", waitFor(() -> top("MainMenuFragment") != null && top("ChartsFragment") == null));
        assertFalse("the left page still hears the zone", StartScreens.zoneListeners().contains(tracks));
    }

    @Test
    public void aChartArtistsPageLeadsToSimilarArtists() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_charts);
        DeezerChartArtistsFragment artists = tab("ChartsFragment", DeezerChartArtistsFragment.class, 2);
        assertTrue("no chart artists", waitFor(() -> ListScreens.tap(artists, "Daft Punk")));
        assertTrue("no artist page", waitFor(() -> top("ArtistContentsFragment") != null
                && ListScreens.titles(top("ArtistContentsFragment")).containsAll(Arrays.asList("One More Time", "Discovery"))));
        ListScreens.tap(top("ArtistContentsFragment"), activity.getString(StringResourceIds.similar_artists));
        assertTrue("no similar artists", waitFor(() -> top("SimilarArtistsFragment") != null
                && ListScreens.titles(top("SimilarArtistsFragment")).equals(Arrays.asList("Air", "Phoenix"))));

        // an artist without a radio: its radio item says so
        ListScreens.tap(top("SimilarArtistsFragment"), "Phoenix");
        assertTrue("no Phoenix page", waitFor(() -> top("ArtistContentsFragment") != null
                && ListScreens.titles(top("ArtistContentsFragment")).contains("Lisztomania")));
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(StringResourceIds.artist_no_radio),
                String.valueOf(shadowOf(activity).getOptionsMenu().findItem(ViewIds.menuArtistRadio).getTitle()));
    }

    @Test
    public void aChartTrackGoesIntoAPlaylistFromItsRowMenu() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_charts);
        DeezerChartTracksFragment tracks = tab("ChartsFragment", DeezerChartTracksFragment.class, 0);
        assertTrue("no chart tracks", waitFor(() -> ListScreens.titles(tracks).contains("One More Time")));
        ServiceScreens.pick(ServiceScreens.rowMenu(tracks, "One More Time"), ViewIds.menu_playlist);
        assertTrue("no playlist choice", waitFor(() -> ListScreens.tap(top("addToPlaylist"), "Summer Drive")));
        assertTrue(waitFor(() -> server.getPlaylistTracks(53).contains(31L)));
    }

    @Test
    public void theMainMenusSearchListsTheMatchingTracks() throws Exception {
        openMainMenu();
        assertTrue("no search item", ServiceScreens.optionsMenu(activity, ViewIds.action_item));
        assertTrue("no search page", waitFor(() -> top("SearchFragment") != null));
        ((SearchView) activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view)).setQuery("love", true);
        assertTrue("no search results", waitFor(() -> {
            for (Fragment page : top("SearchFragment").getChildFragmentManager().getFragments()) {
                for (Fragment tab : page.getChildFragmentManager().getFragments()) {
                    if (tab instanceof TrackSearchResultsFragment && ListScreens.titles(tab).equals(Arrays.asList("Digital Love"))) {
                        return true;
                    }
                }
            }
            return false;
        }));
    }

    @Test
    public void aFailedCallLeavesTheChartAlbumsEmpty() throws Exception {
        openMainMenu();
        // the service goes away after sign-in: the album page's call fails
        server.stop();
        String charts = activity.getString(StringResourceIds.deezer_charts);
        assertTrue(waitFor(() -> ListScreens.tap(top("MainMenuFragment"), charts)));
        DeezerChartAlbumsFragment albums = tab("ChartsFragment", DeezerChartAlbumsFragment.class, 1);
        String none = activity.getString(StringResourceIds.deezer_no_albums);
        assertTrue("no empty page", waitFor(() -> ListScreens.titles(albums).isEmpty() && shows(albums.getView(), none)));
    }

    @Test
    public void flowFromTheMainMenuPlaysOnTheZonesSpeaker() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_user_radio);
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("flow never started", waitFor(() -> speaker.playing && "Sexy Boy".equals(speaker.nowPlayingTitle)));
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlaylingRadioFragment") != null));
        // the screen shows no secret of the account
        ShadowLooper.idleMainLooper();
        assertFalse("the access token is shown", shows(activity.getWindow().getDecorView(), DeezerServiceFacade.getInstance().getAccessToken()));
    }


    @Test
    public void aChartTrackBecomesAFavouriteAndMyAlbumsListsTheFavourites() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_charts);
        DeezerChartTracksFragment tracks = tab("ChartsFragment", DeezerChartTracksFragment.class, 0);
        assertTrue("no chart tracks", waitFor(() -> ListScreens.titles(tracks).contains("One More Time")));
        ServiceScreens.pick(ServiceScreens.rowMenu(tracks, "One More Time"), ViewIds.menu_favorite);
        assertTrue(waitFor(() -> server.getLibrary("tracks").contains(31L)));
        activity.getSupportFragmentManager().popBackStackImmediate();
        String mine = activity.getString(StringResourceIds.deezer_my_albums);
        assertTrue(waitFor(() -> ListScreens.tap(top("MainMenuFragment"), mine)));
        assertTrue("no favourite albums", waitFor(() -> top("FavoriteAlbumsFragment") != null
                && ListScreens.titles(top("FavoriteAlbumsFragment")).equals(Arrays.asList("Moon Safari"))));
    }

    @Test
    public void aPlaylistSavedAsAPresetPlaysBackFromIt() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_my_playlists);
        assertTrue("no playlists", waitFor(() -> ListScreens.tap(top("FavoritePlaylistsFragment"), "Summer Drive")));
        assertTrue("no playlist tracks", waitFor(() -> ListScreens.tap(top("PlaylistContentsFragment"), "Harder, Better, Faster, Stronger")));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing
                && "Harder, Better, Faster, Stronger".equals(speaker.nowPlayingTitle) && top("NowPlaylingTracksFragment") != null));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.shared_np_save_preset));
        assertTrue("no preset dialog", waitFor(() -> top("deezer.SavePresetDialogFragment") != null));
        assertEquals("Summer Drive", top("deezer.SavePresetDialogFragment").getArguments().getString("title_text_string"));

        // the preset as the preset list holds it, played back the way the preset service starts it
        Preset preset = ServiceScreens.takeSavedPreset(activity);
        assertEquals(PlaybackError.NO_ERROR, PresetFactory.getAuthenticator(MediaSource.DEEZER_TRACK).createPlayer(preset, ZoneId.ZONE_0));
        assertTrue("the preset's playlist never started", waitFor(() -> speaker.playing && "Lisztomania".equals(speaker.nowPlayingTitle)));
    }
}
