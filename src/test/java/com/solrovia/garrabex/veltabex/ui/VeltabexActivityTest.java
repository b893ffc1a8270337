package com.solrovia.garrabex.veltabex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.veltabex.models.Track;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.preset2.Preset;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.speakers.SimulatedSpeakers;
import stubs.veltabex.VeltabexCatalog;

/**
 * Veltabex from its screen: the source browser opens VeltabexActivity for a signed-out
 * user, who signs in with the catalog's account (given its subscription by the test), opens
 * Discover and taps an album; the album's page lists its tracks, and a tapped track plays on the
 * zone's speaker and shows in now playing (and keeps playing once it shows). Favourites and playlists
 * are changed from the album and playlist pages' menus and show in My favorites and My playlists.
 * Search suggests, lists results and keeps the query in history; the streaming quality chosen in
 * Settings is asked for the next stream; now playing saves a preset the preset list then holds; a
 * playlist's editor saves a removal.
 */
@RunWith(RobolectricTestRunner.class)
public class VeltabexActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private ActivityController<VeltabexActivity> screen;
    private VeltabexActivity activity;

    @Before
    public void setUp() throws Exception {
        VeltabexCatalog.reset();
        VeltabexCatalog.get().grantSubscription();
        // an earlier test's session would skip the sign-in page
        VeltabexManager.getInstance().logout();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        screen = ServiceScreens.open(VeltabexActivity.class);
        activity = screen.get();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
    }

    private Fragment top(String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    private void signIn() throws Exception {
        assertTrue("no sign-in page", waitFor(() -> top("LoginFragment") != null));
        Fragment login = top("LoginFragment");
        ((TextView) login.getView().findViewById(ViewIds.sign_in_username)).setText("listener@veltabex.test");
        ((TextView) login.getView().findViewById(ViewIds.sign_in_password)).setText("opensesame");
        login.getView().findViewById(ViewIds.sign_in_button).performClick();
    }

    /** Taps the options menu's item, as the user taps it once the menu shows it enabled. */
    private boolean tapMenu(int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu() == null ? null : shadowOf(activity).getOptionsMenu().findItem(id);
        if (item == null) {
            // the toolbar builds its menu when it is shown
            activity.invalidateOptionsMenu();
            return false;
        }
        return item.isEnabled() && activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private void backTo(String tag) throws Exception {
        assertTrue("never back at " + tag, waitFor(() -> {
            if (top(tag) == null) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            }
            return top(tag) != null;
        }));
    }

    private void openAlbum(String title) throws Exception {
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), activity.getString(R.string.discover))));
        assertTrue("no discover page", waitFor(() -> ListScreens.tap(top("DiscoverFragment"), title)));
        assertTrue("no album page", waitFor(() -> top("AlbumContentsFragment") != null && !ListScreens.titles(top("AlbumContentsFragment")).isEmpty()));
    }

    /** The titles the search page's step tagged so lists, or none while it shows no list. */
    private java.util.List<String> searchStep(String tag) {
        Fragment search = top("SearchFragment");
        Fragment step = search == null ? null : search.getChildFragmentManager().findFragmentByTag(tag);
        return step == null || !step.isResumed() ? java.util.Collections.emptyList() : ListScreens.titles(step);
    }

    @Test
    public void aSearchSuggestsListsResultsAndKeepsTheQueryInHistory() throws Exception {
        signIn();
        assertTrue("no search item", waitFor(() -> top("MainMenuFragment") != null && tapMenu(ViewIds.action_item)));
        assertTrue("no search page", waitFor(() -> top("SearchFragment") != null));
        SearchView box = activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view);
        box.setQuery("harb", false);
        assertTrue("no suggestions " + searchStep("AutoCompleteSearchResultFragment"), waitFor(() -> searchStep("AutoCompleteSearchResultFragment")
                .containsAll(Arrays.asList("Blue Harbour", "Harbour Mornings"))));
        box.setQuery("lantern", true);
        assertTrue("no results " + searchStep("SearchResultsFragment"), waitFor(() -> searchStep("SearchResultsFragment").contains("Lanterns")
                && !searchStep("SearchResultsFragment").contains("Blue Harbour")));

        // the submitted query heads the history the next search page opens on
        backTo("MainMenuFragment");
        assertTrue(waitFor(() -> tapMenu(ViewIds.action_item)));
        assertTrue("no history " + searchStep("SearchHistoryFragment"), waitFor(() -> searchStep("SearchHistoryFragment").contains("lantern")));
    }

    @Test
    public void theChosenStreamingQualityIsAskedForTheNextStream() throws Exception {
        signIn();
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), activity.getString(R.string.settings))));
        String quality = activity.getString(com.solrovia.garrabex.StringResourceIds.streaming_quality);
        assertTrue("no settings page", waitFor(() -> ListScreens.tap(top("SettingsFragment"), quality)));
        String cd = activity.getString(com.solrovia.garrabex.StringResourceIds.quality_cd);
        try {
            assertTrue("no quality page", waitFor(() -> ListScreens.tap(top("StreamingQualitySettingsFragment"), cd)));

            backTo("MainMenuFragment");
            openAlbum("Lanterns");
            assertTrue(ListScreens.tap(top("AlbumContentsFragment"), "Paper Boats"));
            // the subscribed account's stream comes in the format asked for (CD is format 6)
            assertTrue("no CD stream", waitFor(() -> {
                Track playing = VeltabexManager.getInstance().getCurrentTrack();
                return playing != null && "Paper Boats".equals(playing.getSongName()) && String.valueOf(playing.getSongURI()).endsWith("format_id=6");
            }));
            assertEquals(StreamingQualityEnum.CD, VeltabexManager.getInstance().getCurrentTrack().getStreamingSoundQuality());
        } finally {
            // the engine keeps the quality for the process
            VeltabexManager.getInstance().setStreamingQuality(StreamingQualityEnum.MP3);
        }
    }

    @Test
    public void nowPlayingSavesTheAlbumAsAPreset() throws Exception {
        signIn();
        openAlbum("Lanterns");
        assertTrue(ListScreens.tap(top("AlbumContentsFragment"), "Paper Boats"));
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && SimulatedSpeakers.byName("Living Room").playing));
        // the shared save-preset item, which the screen's own menu passes on
        assertTrue("no save-preset item", waitFor(() -> tapMenu(R.id.shared_np_save_preset)));
        assertTrue("no preset dialog", waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("veltabex.SavePresetDialogFragment") != null));
        assertEquals("Lanterns", activity.getSupportFragmentManager().findFragmentByTag("veltabex.SavePresetDialogFragment")
                .getArguments().getString("title_text_string"));
        // the preset list holds the album, on the zone's speaker
        Preset saved = ServiceScreens.takeSavedPreset(activity);
        assertNotNull("no saved preset", saved);
        assertEquals("Lanterns", saved.getPresetName());
        assertEquals(Arrays.asList(SimulatedSpeakers.byName("Living Room").id), saved.getDeviceIds());
    }

    @Test
    public void backOnNowPlayingReturnsToTheAlbum() throws Exception {
        signIn();
        openAlbum("Lanterns");
        assertTrue(ListScreens.tap(top("AlbumContentsFragment"), "Paper Boats"));
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null));
        activity.onBackPressed();
        assertTrue("not back at the album", waitFor(() -> top("AlbumContentsFragment") != null && top("NowPlayingFragment") == null));
    }

    @Test
    public void aTrackRemovedInTheEditorIsGoneOnceSaved() throws Exception {
        signIn();
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), activity.getString(R.string.my_playlists))));
        assertTrue(waitFor(() -> ListScreens.tap(top("PlaylistsFragment"), "Road Songs")));
        // an owner's playlist offers the editor (the item the code names menuRename)
        assertTrue("no edit item", waitFor(() -> top("PlaylistContentsFragment") != null
                && ListScreens.titles(top("PlaylistContentsFragment")).equals(Arrays.asList("Salt Wind", "Night Ferry"))
                && tapMenu(ViewIds.menuRename)));
        assertTrue("no editor " + (top("PlaylistContentsEditFragment") == null ? null : ListScreens.titles(top("PlaylistContentsEditFragment"))), waitFor(() -> top("PlaylistContentsEditFragment") != null
                && ListScreens.titles(top("PlaylistContentsEditFragment")).contains("Salt Wind")));
        // the list's own end of a swipe-remove (its remove animation never ends under Robolectric)
        java.lang.reflect.Method remove = com.mobeta.android.dslv.DragSortListView.class.getDeclaredMethod("doRemoveItem", int.class);
        remove.setAccessible(true);
        remove.invoke(ListScreens.findList(top("PlaylistContentsEditFragment").getView()),
                ListScreens.titles(top("PlaylistContentsEditFragment")).indexOf("Salt Wind"));
        assertTrue("no save item", waitFor(() -> tapMenu(ViewIds.menuSave)));

        backTo("MainMenuFragment");
        assertTrue(ListScreens.tap(top("MainMenuFragment"), activity.getString(R.string.my_playlists)));
        assertTrue(waitFor(() -> ListScreens.tap(top("PlaylistsFragment"), "Road Songs")));
        assertTrue("Road Songs " + (top("PlaylistContentsFragment") == null ? null : ListScreens.titles(top("PlaylistContentsFragment"))),
                waitFor(() -> top("PlaylistContentsFragment") != null
                && ListScreens.titles(top("PlaylistContentsFragment")).equals(Arrays.asList("Night Ferry"))));
    }

    @Test
    public void aFavouredAlbumShowsInMyFavorites() throws Exception {
        signIn();
        openAlbum("Blue Harbour");
        // the menu's favourite item is enabled once the album's favourite state is known
        assertTrue("no favourite item", waitFor(() -> tapMenu(ViewIds.favoriteMenuItem)));

        backTo("MainMenuFragment");
        assertTrue(ListScreens.tap(top("MainMenuFragment"), activity.getString(R.string.my_favorites)));
        assertTrue("no favourite albums", waitFor(() -> {
            Fragment albums = top("FavoritesFragment") == null ? null : top("FavoritesFragment").getChildFragmentManager().getFragments().get(0);
            return albums != null && ListScreens.titles(albums).equals(Arrays.asList("Blue Harbour"));
        }));
    }

    @Test
    public void playlistsTakeAnAlbumAreCreatedAndSubscribed() throws Exception {
        signIn();
        openAlbum("Lanterns");
        assertTrue(waitFor(() -> tapMenu(ViewIds.addToPlaylistMenuItem)));
        // the user's own playlists follow the dialog's create row
        assertTrue("no playlist choice", waitFor(() -> ListScreens.tap(
                activity.getSupportFragmentManager().findFragmentByTag("AddToPlaylistDialogFragment"), "Road Songs")));
        assertTrue(waitFor(() -> tapMenu(ViewIds.addToPlaylistMenuItem)));
        String create = activity.getString(com.solrovia.garrabex.StringResourceIds.create_new_playlist_item);
        assertTrue(waitFor(() -> ListScreens.tap(activity.getSupportFragmentManager().findFragmentByTag("AddToPlaylistDialogFragment"), create)));
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(ViewIds.playlist_name_input)).setText("Ferry Rides");
        ((AlertDialog) named).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        backTo("MainMenuFragment");
        assertTrue(ListScreens.tap(top("MainMenuFragment"), activity.getString(R.string.discover)));
        assertTrue(waitFor(() -> ListScreens.tap(top("DiscoverFragment"), "Harbour Mornings")));
        // an editors' playlist offers subscribing, not editing
        assertTrue("no subscribe item", waitFor(() -> top("PlaylistContentsFragment") != null && tapMenu(ViewIds.menuRate)));

        backTo("MainMenuFragment");
        assertTrue(ListScreens.tap(top("MainMenuFragment"), activity.getString(R.string.my_playlists)));
        assertTrue("My Playlists " + (top("PlaylistsFragment") == null ? null : ListScreens.titles(top("PlaylistsFragment"))),
                waitFor(() -> top("PlaylistsFragment") != null && ListScreens.titles(top("PlaylistsFragment")).equals(
                Arrays.asList("Harbour Mornings", "Road Songs", "Ferry Rides"))));
        assertTrue(ListScreens.tap(top("PlaylistsFragment"), "Road Songs"));
        assertTrue("Road Songs lacks the album", waitFor(() -> top("PlaylistContentsFragment") != null && ListScreens.titles(top("PlaylistContentsFragment")).equals(
                Arrays.asList("Salt Wind", "Night Ferry", "Lanterns", "Paper Boats"))));
        backTo("PlaylistsFragment");
        assertTrue(ListScreens.tap(top("PlaylistsFragment"), "Ferry Rides"));
        assertTrue("Ferry Rides lacks the album", waitFor(() -> top("PlaylistContentsFragment") != null && ListScreens.titles(top("PlaylistContentsFragment")).equals(
                Arrays.asList("Lanterns", "Paper Boats"))));
    }

    @Test
    public void myPlaylistsListsTheUsersOwnPlaylist() throws Exception {
        signIn();
        String myPlaylists = activity.getString(R.string.my_playlists);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), myPlaylists)));
        // the catalog's editors' playlists are neither owned nor subscribed, so only the user's own shows
        assertTrue("no user playlists", waitFor(() -> top("PlaylistsFragment") != null && ListScreens.titles(top("PlaylistsFragment")).equals(
                Arrays.asList("Road Songs"))));
    }

    @Test
    public void aDiscoveredAlbumsTrackPlaysOnTheZonesSpeaker() throws Exception {
        signIn();

        String discover = activity.getString(R.string.discover);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), discover)));
        assertTrue("no discover page", waitFor(() -> ListScreens.tap(top("DiscoverFragment"), "Blue Harbour")));
        assertTrue("no album page", waitFor(() -> ListScreens.titles(top("AlbumContentsFragment")).equals(
                Arrays.asList("Blue Harbour", "Salt Wind", "Night Ferry"))));

        assertTrue(ListScreens.tap(top("AlbumContentsFragment"), "Salt Wind"));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("Salt Wind", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && "Salt Wind".equals(
                String.valueOf(((TextView) top("NowPlayingFragment").getView().findViewById(R.id.shared_np_line1)).getText()))));
        // opening now playing leaves the zone playing
        assertTrue(speaker.playing);
    }
}
