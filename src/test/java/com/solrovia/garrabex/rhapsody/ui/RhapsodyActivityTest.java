package com.solrovia.garrabex.rhapsody.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.rhapsody.login.RhapsodyLoginFragment;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import rhapsody.search.PredictiveTracksSearchResultFragment;
import stubs.rhapsody.ShadowGarraBexRhapsodySDKJNI;
import stubs.speakers.SimulatedSpeakers;

/**
 * Rhapsody from its screen: the source browser opens RhapsodyActivity, the user signs in
 * with the catalog's account (made a paying one by the test), browses the genres, opens Rock's
 * tracks and taps one; it plays on the zone's speaker and the now-playing screen shows it. The
 * other catalog screens: featured and a genre's posts, new releases (one added to the library from its
 * row menu, which toasts it as added) and top charts, an artist's
 * page from a track row, a search whose second query lists its own results, a search's tracks tab
 * that hears the zone only while it shows, and a genre's station playing on the zone. My Music: a library
 * track is made a favourite and added to a new playlist from its row menu; a playlist is renamed,
 * reordered and deleted from its page's action bar and a track removed from its row menu. The
 * changes stay with the service's stand-in and show when the screens are opened again. A featured
 * album post plays from its page; now playing offers to save a preset and opens the track's album;
 * settings signs out, and an unpaid account's sign-in lands on the account page.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private ActivityController<RhapsodyActivity> screen;
    private RhapsodyActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexRhapsodySDKJNI.reset();
        ShadowGarraBexRhapsodySDKJNI.setPaid(true);
        RhapsodyService.getInstance().logout();
        screen = ServiceScreens.open(RhapsodyActivity.class);
        activity = screen.get();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
    }

    private Fragment top(String tag) {
        return ServiceScreens.top(activity, tag);
    }

    @Test
    public void aRockTrackPlaysOnTheZonesSpeaker() throws Exception {
        ServiceScreens.signIn(activity, "listener@rhapsody.test", "opensesame");

        String browse = activity.getString(StringResourceIds.browse);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), browse)));
        assertTrue("no genres", waitFor(() -> ListScreens.titles(top("BrowseFragment")).size() > 0));
        assertEquals(Arrays.asList("Rock", "Indie", "Jazz"), ListScreens.titles(top("BrowseFragment")));
        ListScreens.tap(top("BrowseFragment"), "Rock");
        String tracks = activity.getString(StringResourceIds.tracks);
        assertTrue("no genre page", waitFor(() -> ListScreens.tap(top("BrowseContentsFragment"), tracks)));
        assertTrue("no tracks", waitFor(() -> ListScreens.tap(top("BrowseTracksFragment"), "Cold River")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("Cold River", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && "Cold River".equals(
                String.valueOf(((TextView) top("NowPlayingFragment").getView().findViewById(R.id.shared_np_line1)).getText()))));
    }

    /** Signs in on the login page, or goes on where a session the service kept signed in by itself. */
    private void signIn() throws Exception {
        assertTrue(waitFor(() -> top("LoginFragment") != null || top("MainMenuFragment") != null));
        if (top("LoginFragment") != null) {
            ServiceScreens.signIn(activity, "listener@rhapsody.test", "opensesame");
        }
        assertTrue("no main menu", waitFor(() -> top("MainMenuFragment") != null));
    }

    private boolean shows(String tag, String... titles) {
        return top(tag) != null && ListScreens.titles(top(tag)).equals(Arrays.asList(titles));
    }

    private void back(String tag) throws Exception {
        activity.onBackPressed();
        assertTrue("not back on " + tag, waitFor(() -> top(tag) != null));
    }

    /** Taps the action bar's item once the toolbar shows it. */
    private boolean tapMenu(int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu() == null ? null : shadowOf(activity).getOptionsMenu().findItem(id);
        if (item == null) {
            activity.invalidateOptionsMenu();
            return false;
        }
        return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    @Test
    public void featuredNewReleasesAndTopChartsListTheCatalog() throws Exception {
        signIn();
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.featured));
        assertTrue("no featured posts", waitFor(() -> shows("FeaturedFragment", "New Rock This Week", "Jazz After Dark")));
        back("MainMenuFragment");
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.newReleases));
        assertTrue("no new releases", waitFor(() -> shows("NewReleasesFragment", "Slow Rooms", "Northern Lights", "Harbor Nights")));
        back("MainMenuFragment");
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.popular));
        assertTrue("no top artists", waitFor(() -> shows("PopularFragment", "Nora Vale", "The Quiet Hours", "Blue Harbor Trio")));
    }

    @Test
    public void aNewReleaseAddedToTheLibraryIsToastedAsAdded() throws Exception {
        signIn();
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.newReleases));
        assertTrue("no new releases", waitFor(() -> shows("NewReleasesFragment", "Slow Rooms", "Northern Lights", "Harbor Nights")));
        PopupMenu menu = ServiceScreens.rowMenu(top("NewReleasesFragment"), "Slow Rooms");
        String adds = activity.getString(StringResourceIds.add_to_library);
        assertTrue("no library state", waitFor(() -> adds.equals(String.valueOf(menu.getMenu().findItem(ViewIds.library_membership).getTitle()))));
        ServiceScreens.pick(menu, ViewIds.library_membership);
        assertTrue("not added", waitFor(() -> ShadowGarraBexRhapsodySDKJNI.favorites().contains("alb.2")));
        assertTrue("no added toast", waitFor(() -> activity.getString(StringResourceIds.albumAddedToFavorites).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aGenresTracksPageHearsTheZoneOnlyWhileItShows() throws Exception {
        signIn();
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.browse));
        assertTrue("no genres", waitFor(() -> ListScreens.tap(top("BrowseFragment"), "Jazz")));
        assertTrue("no genre page", waitFor(() -> ListScreens.tap(top("BrowseContentsFragment"), activity.getString(StringResourceIds.tracks))));
        assertTrue("no tracks", waitFor(() -> shows("BrowseTracksFragment", "Harbor Lights", "Fog Horn Blues")));
        Fragment tracks = top("BrowseTracksFragment");
        assertTrue("the shown tracks page does not hear the zone", StartScreens.zoneListeners().contains(tracks));
        back("BrowseContentsFragment");
        assertTrue("the left tracks page still hears the zone", waitFor(() -> !StartScreens.zoneListeners().contains(tracks)));
    }

    @Test
    public void aGenresPostOpensItsPlaylist() throws Exception {
        signIn();
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.browse));
        assertTrue("no genres", waitFor(() -> ListScreens.tap(top("BrowseFragment"), "Rock")));
        assertTrue("no genre page", waitFor(() -> ListScreens.tap(top("BrowseContentsFragment"), activity.getString(StringResourceIds.featuredPosts))));
        assertTrue("no genre posts", waitFor(() -> shows("BrowseFeaturedFragment", "New Rock This Week")));
        ListScreens.tap(top("BrowseFeaturedFragment"), "New Rock This Week");
        assertTrue("no post page", waitFor(() -> top("PostDetailsFragment") != null && "New Rock This Week".equals(String.valueOf(
                ((TextView) top("PostDetailsFragment").getView().findViewById(ViewIds.post_title)).getText()))));
        assertTrue("no open-playlist item", waitFor(() -> tapMenu(ViewIds.menu_open_playlist)));
        assertTrue("no playlist", waitFor(() -> shows("PlaylistContentsFragment", "Aurora", "Empty Hallway", "Cold River")));
    }

    @Test
    public void aGenresPageOpensWhenItsSubgenresFailToLoad() throws Exception {
        signIn();
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.browse));
        assertTrue("no genres", waitFor(() -> shows("BrowseFragment", "Rock", "Indie", "Jazz")));
        ShadowGarraBexRhapsodySDKJNI.failNextCall();
        ListScreens.tap(top("BrowseFragment"), "Rock");
        assertTrue("no genre page", waitFor(() -> ListScreens.tap(top("BrowseContentsFragment"), activity.getString(StringResourceIds.tracks))));
        assertTrue("no tracks", waitFor(() -> top("BrowseTracksFragment") != null
                && ListScreens.titles(top("BrowseTracksFragment")).contains("Cold River")));
    }

    @Test
    public void aFeaturedAlbumPostPlaysFromItsPage() throws Exception {
        signIn();
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.featured));
        assertTrue("no featured posts", waitFor(() -> ListScreens.tap(top("FeaturedFragment"), "Jazz After Dark")));
        assertTrue("no play item", waitFor(() -> top("PostDetailsFragment") != null && tapMenu(ViewIds.menu_play)));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the post's album never played", waitFor(() -> speaker.playing && "Harbor Lights".equals(speaker.nowPlayingTitle)));
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null));
    }

    @Test
    public void anArtistsPageOpensFromATrackRow() throws Exception {
        signIn();
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.browse));
        assertTrue("no genres", waitFor(() -> ListScreens.tap(top("BrowseFragment"), "Jazz")));
        assertTrue("no genre page", waitFor(() -> ListScreens.tap(top("BrowseContentsFragment"), activity.getString(StringResourceIds.tracks))));
        assertTrue("no tracks", waitFor(() -> shows("BrowseTracksFragment", "Harbor Lights", "Fog Horn Blues")));
        ServiceScreens.pick(ServiceScreens.rowMenu(top("BrowseTracksFragment"), "Fog Horn Blues"), ViewIds.goToArtist);
        assertTrue("no artist page", waitFor(() -> ListScreens.tap(top("ArtistContentsFragment"), activity.getString(StringResourceIds.STR_Napster_All_Albums))));
        assertTrue("no albums", waitFor(() -> shows("ArtistsAllAlbumsFragment", "Harbor Nights")));
        back("ArtistContentsFragment");
        ListScreens.tap(top("ArtistContentsFragment"), activity.getString(StringResourceIds.STR_Napster_Post));
        assertTrue("no artist posts", waitFor(() -> shows("ArtistsFeaturedPostFragment", "Jazz After Dark")));
    }

    @Test
    public void aSearchListsTheMatchingArtist() throws Exception {
        SearchView box = openSearch();
        box.setQuery("nora", false);
        assertTrue("no first results", waitFor(() -> searchResults().contains("Nora Vale")));
        // A second query replaces the first one's results.
        box.setQuery("harb", false);
        assertTrue("no second results", waitFor(() -> searchResults().equals(Arrays.asList("Blue Harbor Trio"))));
        ListScreens.tap(top("SearchFragment").getChildFragmentManager().findFragmentByTag("PredictiveSearchResultFragment"), "Blue Harbor Trio");
        assertTrue("no artist's albums", waitFor(() -> shows("ArtistsAllAlbumsFragment", "Harbor Nights")));
    }

    @Test
    public void aSearchsTracksTabHearsTheZoneOnlyWhileItShows() throws Exception {
        SearchView box = openSearch();
        box.setQuery("harb", false);
        assertTrue("no results", waitFor(() -> searchResults().contains("Blue Harbor Trio")));
        Fragment results = top("SearchFragment").getChildFragmentManager().findFragmentByTag("PredictiveSearchResultFragment");
        ViewGroup tabs = (ViewGroup) ((ViewGroup) results.getView().findViewById(ViewIds.slidingTabs)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        Fragment tracks = results.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PredictiveTracksSearchResultFragment).findFirst().get();
        assertTrue("the shown tracks tab does not hear the zone", waitFor(() -> StartScreens.zoneListeners().contains(tracks)));
        tabs.getChildAt(0).performClick();
        assertTrue("the left tracks tab still hears the zone", waitFor(() -> !StartScreens.zoneListeners().contains(tracks)));
    }

    /** Signs in and opens the search page from the action bar; its query box. */
    private SearchView openSearch() throws Exception {
        signIn();
        assertTrue("no search item", waitFor(() -> tapMenu(ViewIds.action_item)));
        assertTrue("no search page", waitFor(() -> top("SearchFragment") != null));
        return activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view);
    }

    /** The titles the search page's predictive results list. */
    private List<String> searchResults() {
        Fragment results = top("SearchFragment").getChildFragmentManager().findFragmentByTag("PredictiveSearchResultFragment");
        return results != null && results.isResumed() ? ListScreens.titles(results) : Collections.emptyList();
    }

    @Test
    public void aGenresStationPlaysOnTheZonesSpeaker() throws Exception {
        signIn();
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.radio));
        assertTrue("no genres", waitFor(() -> ListScreens.tap(top("RadioFragment"), "Jazz")));
        assertTrue("no stations", waitFor(() -> ListScreens.tap(top("BrowseStationsFragment"), "Jazz Radio")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing && "Harbor Lights".equals(speaker.nowPlayingTitle)));
        assertTrue("no radio now-playing screen", waitFor(() -> top("NowPlayingRadioFragment") != null));
    }

    private void openMyMusic() throws Exception {
        signIn();
        String myMusic = activity.getString(StringResourceIds.myMusic);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), myMusic)));
        assertTrue("no my music", waitFor(() -> top("MyMusicFragment") != null));
    }

    @Test
    public void aTrackMadeAFavouriteIsListedAmongTheFavourites() throws Exception {
        openMyMusic();
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.tracks));
        assertTrue("no library tracks", waitFor(() -> shows("MyMusicTracksFragment", "Aurora")));
        String adds = activity.getString(StringResourceIds.addToFavorites);
        PopupMenu menu = ServiceScreens.rowMenu(top("MyMusicTracksFragment"), "Aurora");
        assertTrue("no favourite state", waitFor(() -> adds.equals(String.valueOf(menu.getMenu().findItem(ViewIds.toggleFavorite).getTitle()))));
        ServiceScreens.pick(menu, ViewIds.toggleFavorite);
        assertTrue("not a favourite", waitFor(() -> ShadowGarraBexRhapsodySDKJNI.favorites().contains("tra.1")));

        back("MyMusicFragment");
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.favoriteTracks));
        assertTrue("favourite not listed", waitFor(() -> top("MyMusicFavoriteTrackSFragment") != null
                && ListScreens.titles(top("MyMusicFavoriteTrackSFragment")).containsAll(Arrays.asList("Harbor Lights", "Aurora"))));
    }

    @Test
    public void aTrackAddedToANewPlaylistIsListedInIt() throws Exception {
        openMyMusic();
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.tracks));
        assertTrue("no library tracks", waitFor(() -> shows("MyMusicTracksFragment", "Aurora")));
        ServiceScreens.pick(ServiceScreens.rowMenu(top("MyMusicTracksFragment"), "Aurora"), ViewIds.addToPlaylist);
        String newPlaylist = activity.getString(StringResourceIds.new_playlist_item);
        assertTrue("no playlist picker", waitFor(() -> ListScreens.tap(top("addToPlaylist"), newPlaylist)));
        // a percent sign in the name, which the playlist's page decodes
        assertTrue("no name dialog", ServiceScreens.confirmDialog("100% Rock"));

        back("MyMusicFragment");
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.playlists));
        assertTrue("new playlist not listed", waitFor(() -> ListScreens.tap(top("MyMusicPlaylistsFragment"), "100% Rock")));
        assertTrue("track not in it", waitFor(() -> shows("PlaylistContentsFragment", "Aurora")));
    }

    @Test
    public void aPlaylistIsRenamedReorderedTrimmedAndDeleted() throws Exception {
        openMyMusic();
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.playlists));
        assertTrue("no playlists", waitFor(() -> ListScreens.tap(top("MyMusicPlaylistsFragment"), "Road Trip")));
        assertTrue(waitFor(() -> shows("PlaylistContentsFragment", "Aurora", "Late Train")));
        assertTrue("no rename item", ServiceScreens.optionsMenu(activity, ViewIds.menu_create_playlist));
        assertTrue("no rename dialog", ServiceScreens.confirmDialog("Night Drive"));

        assertTrue("not renamed", waitFor(() -> ListScreens.tap(top("MyMusicPlaylistsFragment"), "Night Drive")));
        assertTrue(waitFor(() -> shows("PlaylistContentsFragment", "Aurora", "Late Train")));
        assertTrue("no edit item", ServiceScreens.optionsMenu(activity, ViewIds.menu_edit_tracks));
        assertTrue("no edit page", waitFor(() -> shows("PlaylistContentsEditFragment", "Aurora", "Late Train")));
        DragSortListView tracks = (DragSortListView) ListScreens.findList(top("PlaylistContentsEditFragment").getView());
        ((DragSortListView.DropListener) ReflectionHelpers.getField(tracks, "mDropListener")).drop(0, 1);
        assertTrue("not reordered", waitFor(() -> ShadowGarraBexRhapsodySDKJNI.userPlaylistTracks("mp.1").equals(Arrays.asList("tra.5", "tra.1"))));

        back("PlaylistContentsFragment");
        assertTrue(waitFor(() -> shows("PlaylistContentsFragment", "Late Train", "Aurora")));
        ServiceScreens.pick(ServiceScreens.rowMenu(top("PlaylistContentsFragment"), "Aurora"), ViewIds.removeFromPlaylist);
        assertTrue("no remove dialog", ServiceScreens.confirmDialog(null));
        assertTrue("not removed", waitFor(() -> ShadowGarraBexRhapsodySDKJNI.userPlaylistTracks("mp.1").equals(Arrays.asList("tra.5"))));
        assertTrue("still listed", waitFor(() -> shows("PlaylistContentsFragment", "Late Train")));
        assertTrue("no delete item", ServiceScreens.optionsMenu(activity, ViewIds.menu_edit_playlist));
        assertTrue("no delete dialog", ServiceScreens.confirmDialog(null));
        assertTrue("not deleted", waitFor(() -> top("MyMusicPlaylistsFragment") != null
                && ListScreens.titles(top("MyMusicPlaylistsFragment")).isEmpty()));
    }

    @Test
    public void nowPlayingSavesAPresetAndOpensTheTracksAlbum() throws Exception {
        openMyMusic();
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.tracks));
        assertTrue("no library tracks", waitFor(() -> ListScreens.tap(top("MyMusicTracksFragment"), "Aurora")));
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && top("NowPlayingFragment").isResumed()
                && SimulatedSpeakers.byName("Living Room").playing));
        assertTrue("no save-preset item", ServiceScreens.optionsMenu(activity, R.id.shared_np_save_preset));
        assertTrue("no preset dialog", waitFor(() -> top("rhapsody.SavePresetDialogFragment") != null));
        assertEquals("Library Tracks", top("rhapsody.SavePresetDialogFragment").getArguments().getString("title_text_string"));
        assertNotNull("no saved preset", ServiceScreens.takeSavedPreset(activity));
        ((DialogFragment) top("rhapsody.SavePresetDialogFragment")).dismiss();
        assertTrue("no go-to-album item", ServiceScreens.optionsMenu(activity, ViewIds.menuGoToAlbum));
        assertTrue("no album page", waitFor(() -> shows("AlbumContentsFragment", "Aurora", "Cold River", "Lantern")));
    }

    @Test
    public void nowPlayingsPlayPausePausesTheZonesSpeaker() throws Exception {
        openMyMusic();
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.tracks));
        assertTrue("no library tracks", waitFor(() -> ListScreens.tap(top("MyMusicTracksFragment"), "Aurora")));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && top("NowPlayingFragment").isResumed()
                && speaker.playing));
        View playPause = StartScreens.find(top("NowPlayingFragment").getView(), activity.getString(R.string.shared_np_play_pause));
        assertTrue("play/pause is greyed out", playPause.isEnabled());
        playPause.performClick();
        assertTrue("play/pause did not reach the speaker", waitFor(() -> speaker.paused));
    }

    @Test
    public void signingOutInSettingsReturnsToTheLoginPage() throws Exception {
        signIn();
        ListScreens.tap(top("MainMenuFragment"), activity.getString(StringResourceIds.settings));
        assertTrue("no settings", waitFor(() -> ListScreens.tap(top("SettingsFragment"), activity.getString(StringResourceIds.signOutTitle))));
        assertTrue("no sign-out dialog", ServiceScreens.confirmDialog(null));
        assertTrue("not back on the login page", waitFor(() -> top("LoginFragment") != null && !RhapsodyService.getInstance().isLoggedIn()));
    }

    @Test
    public void anUnpaidAccountLandsOnTheAccountPageAndChangesLogin() throws Exception {
        ShadowGarraBexRhapsodySDKJNI.setPaid(false);
        ServiceScreens.signIn(activity, "listener@rhapsody.test", "opensesame");
        assertTrue("no account page", waitFor(() -> top("RenewSubscriptionFragment") != null && top("MainMenuFragment") == null));
        top("RenewSubscriptionFragment").getView().findViewById(ViewIds.F1).performClick();
        // The login page is reused and comes back without its tag, so it is found by its class.
        assertTrue("not back on the login page", waitFor(() -> !RhapsodyService.getInstance().isLoggedIn() && activity.getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof RhapsodyLoginFragment && f.isResumed())));
    }
}
