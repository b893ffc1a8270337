package com.solrovia.garrabex.tidal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.Window;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.tidal.SortOrder;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalSortField;
import com.solrovia.garrabex.sdk.tidal.TidalSoundQuality;
import com.solrovia.garrabex.sdk.tidal.TidalStandIns;
import com.solrovia.garrabex.speaker.SourceBrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.speakers.SimulatedSpeakers;
import stubs.tidal.ShadowGarraBexTidalSDKJNI;

/**
 * Tidal through the screens the source browser's Tidal screen opens: signed out, it leads
 * to the sign-in page; signed in, home's mixes, the mood playlists and rising list the catalog's
 * picks; a playlist's favourite button changes the library and the change stays; now playing opens
 * the queue, saves a preset and adds the track to the user's playlist, which its edit screen then
 * shows; a track row's menu adds that track to a playlist; the stream quality a paying account
 * picks in settings is kept; home's search button finds an artist and his tracks, and a track of the
 * tracks tab plays; an album row's menu adds the album to the favourites and takes it out again, and
 * goes to the artist's page, whose album opens with its tracks; a genre's page lists its playlists,
 * albums and tracks, opens its playlist and plays its track; My Music lists the user's own and
 * favourite playlists, artists, albums and tracks, and shows a track favourited from now playing and
 * an album favourited from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalActivityLibraryTest {

    private TidalStandIns standIns;
    private ActivityController<TidalActivity> screen;
    private TidalActivity activity;
    private final TidalApi api = TidalApi.getInstance();

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        standIns = new TidalStandIns();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        standIns.stop();
        // My Music keeps its tab and playlist scope in the app's prefs; the next test starts on its defaults.
        EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication()).remove("MyMusicSelectedTab");
        EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication()).remove("MyMusicIsOwnPlaylists");
    }

    /** Signs in and opens the Tidal screen. */
    private void open() throws Exception {
        standIns.signInOnPage();
        launch();
        assertTrue("no main menu", TidalStandIns.waitFor(() -> top("MainMenuFragment") != null));
    }

    /** Opens the Tidal screen from the zone's source browser. */
    private void launch() throws Exception {
        ListScreens.bindTaskService();
        screen = ServiceScreens.open(TidalActivity.class);
        activity = screen.get();
    }

    private Fragment top(String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void lists(View view, List<ListView> found) {
        if (view instanceof ListView && view.isShown()) {
            found.add((ListView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The lists the user sees: the screen's, or the dialog's when the fragment tagged so is one. */
    private List<ListView> shownLists(String dialogTag) {
        List<ListView> found = new ArrayList<>();
        Fragment dialog = dialogTag == null ? null : top(dialogTag);
        View root = dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null
                ? ((DialogFragment) dialog).getDialog().getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        lists(root, found);
        return found;
    }

    private List<String> titles(String dialogTag) {
        List<String> titles = new ArrayList<>();
        for (ListView list : shownLists(dialogTag)) {
            for (int position = 0; position < list.getCount(); position++) {
                Object row = list.getItemAtPosition(position);
                if (row instanceof ListItemConfig) {
                    titles.add(String.valueOf(((ListItemConfig) row).getTitle()));
                }
            }
        }
        return titles;
    }

    /** Taps the row titled so once it shows (in the dialog tagged so, if any). */
    private void tap(String dialogTag, String title) throws Exception {
        assertTrue("no row " + title + " in " + titles(dialogTag), TidalStandIns.waitFor(() -> {
            for (ListView list : shownLists(dialogTag)) {
                for (int position = 0; position < list.getCount(); position++) {
                    Object row = list.getItemAtPosition(position);
                    if (row instanceof ListItemConfig && title.equals(String.valueOf(((ListItemConfig) row).getTitle()))) {
                        list.performItemClick(null, position, position);
                        ShadowLooper.idleMainLooper();
                        return true;
                    }
                }
            }
            return false;
        }));
    }

    private void tap(String title) throws Exception {
        tap(null, title);
    }

    private boolean shows(String dialogTag, String... rows) {
        return titles(dialogTag).containsAll(Arrays.asList(rows));
    }

    private void backToMainMenu() throws Exception {
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        assertTrue(TidalStandIns.waitFor(() -> top("MainMenuFragment") != null && top("MainMenuFragment").isResumed()));
    }

    @Test
    public void backOnTheMainMenuGoesToTheSourceBrowser() throws Exception {
        open();
        activity.onBackPressed();

        assertTrue("the Tidal screen stays up", activity.isFinishing());
        assertEquals(SourceBrowserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedOutUserIsSentToTheSignInPage() throws Exception {
        launch();
        assertTrue("no launch screen", TidalStandIns.waitFor(() -> top("LaunchFragment") != null
                && activity.findViewById(ViewIds.loginButton) != null));

        activity.findViewById(ViewIds.loginButton).performClick();

        assertTrue("no sign-in page", TidalStandIns.waitFor(() -> top("WebViewLoginFragment") != null
                && activity.findViewById(ViewIds.webView) != null
                && String.valueOf(shadowOf((WebView) activity.findViewById(ViewIds.webView)).getLastLoadedUrl())
                        .startsWith(standIns.signIn.getBaseUrl() + "/authorize?")));
    }

    @Test
    public void homeMixesMoodsAndRisingListTheCatalogsPicks() throws Exception {
        open();
        tap(activity.getString(StringResourceIds.tidalHome));
        tap("My Daily Discovery");
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> top("MixesContentsFragment") != null
                && titles(null).equals(Arrays.asList("Freddie Freeloader", "Be My Husband", "Blue in Green"))));
        backToMainMenu();

        tap(activity.getString(StringResourceIds.tidalPlaylists));
        tap("Relax");
        tap("Calm Evening");
        assertTrue(TidalStandIns.waitFor(() -> top("PlaylistContentsFragment") != null && shows(null, "Blue in Green", "Be My Husband")));
        backToMainMenu();

        tap(activity.getString(StringResourceIds.tidalRising));
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> shows(null, "Roads (Single)", "Roads", "Be My Husband")));
        assertFalse(titles(null).contains("So What"));
    }

    @Test
    public void aPlaylistsFavouriteButtonChangesTheLibraryForGood() throws Exception {
        open();
        tap(activity.getString(StringResourceIds.tidalPlaylists));
        tap("Relax");
        tap("Calm Evening");
        assertTrue(TidalStandIns.waitFor(() -> activity.findViewById(ViewIds.second_action_button) != null
                && activity.findViewById(ViewIds.second_action_button).isEnabled()));
        assertFalse(activity.findViewById(ViewIds.second_action_button).isSelected());

        activity.findViewById(ViewIds.second_action_button).performClick();
        assertTrue(TidalStandIns.waitFor(() -> activity.findViewById(ViewIds.second_action_button).isSelected()));
        assertTrue(api.isFavoritePlaylist("pl-mood-0003"));

        // Opened again, the playlist is still a favourite; a second tap takes it out.
        backToMainMenu();
        tap(activity.getString(StringResourceIds.tidalPlaylists));
        tap("Relax");
        tap("Calm Evening");
        assertTrue(TidalStandIns.waitFor(() -> top("PlaylistContentsFragment") != null
                && activity.findViewById(ViewIds.second_action_button).isSelected()));
        activity.findViewById(ViewIds.second_action_button).performClick();
        assertTrue(TidalStandIns.waitFor(() -> !activity.findViewById(ViewIds.second_action_button).isSelected()));
        assertFalse(api.isFavoritePlaylist("pl-mood-0003"));
    }

    @Test
    public void nowPlayingQueuePresetAndAddToPlaylist() throws Exception {
        open();
        tap(activity.getString(StringResourceIds.tidalHome));
        tap("My Daily Discovery");
        tap("Freddie Freeloader");
        assertTrue("no now playing", TidalStandIns.waitFor(() -> top("NowPlayingFragment") != null
                && top("NowPlayingFragment").isResumed() && standIns.facade.isZonePlaying(ZoneId.ZONE_0)));

        assertTrue(shadowOf(activity).clickMenuItem(ViewIds.menu_queue));
        assertTrue(TidalStandIns.waitFor(() -> top("NowPlayingQueueFragment") != null
                && shows(null, "Freddie Freeloader", "Be My Husband", "Blue in Green")));
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(TidalStandIns.waitFor(() -> top("NowPlayingFragment").isResumed()));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.shared_np_save_preset));
        assertTrue("no preset dialog", TidalStandIns.waitFor(() -> top("tidal.SavePresetDialogFragment") != null));
        assertEquals("Freddie Freeloader", top("tidal.SavePresetDialogFragment").getArguments().getString("title_text_string"));
        assertNotNull("no saved preset", ServiceScreens.takeSavedPreset(activity));

        assertTrue(shadowOf(activity).clickMenuItem(ViewIds.menu_add_to_playlist));
        tap("addToPlaylist", "Road Trip");
        assertTrue(TidalStandIns.waitFor(() -> api.getPlaylistTracks("my-pl-0001", SortOrder.ASC, TidalSortField.INDEX, 0, 10)
                .getTracks()[0].getId() == 1004));

        // The user's playlist shows the track, and its edit screen opens from the playlist's menu.
        backToMainMenu();
        tap(activity.getString(StringResourceIds.tidalMyMusic));
        tap("Road Trip");
        assertTrue(TidalStandIns.waitFor(() -> top("PlaylistContentsFragment") != null
                && titles(null).equals(Arrays.asList("Freddie Freeloader", "Roads", "So What"))));
        assertTrue(TidalStandIns.waitFor(() -> {
            shadowOf(activity).clickMenuItem(ViewIds.menu_edit_playlist);
            return top("PlaylistContentsEditFragment") != null;
        }));
        assertTrue(TidalStandIns.waitFor(() -> shows(null, "Freddie Freeloader", "Roads", "So What")));
    }

    @Test
    public void aTrackRowsMenuAddsTheTrackToAPlaylist() throws Exception {
        open();
        tap(activity.getString(StringResourceIds.tidalRising));
        assertTrue(TidalStandIns.waitFor(() -> shows(null, "Be My Husband")));
        for (ListView list : shownLists(null)) {
            for (int position = 0; position < list.getCount(); position++) {
                Object row = list.getItemAtPosition(position);
                if (row instanceof ListItemConfig && "Be My Husband".equals(String.valueOf(((ListItemConfig) row).getTitle()))) {
                    ListScreens.tapRowMenu(list, position - list.getHeaderViewsCount(), "Add to playlist");
                }
            }
        }
        tap("addToPlaylist", "Road Trip");
        assertTrue(TidalStandIns.waitFor(() -> Arrays.stream(api.getPlaylistTracks("my-pl-0001", SortOrder.ASC, TidalSortField.INDEX, 0, 10)
                .getTracks()).anyMatch(track -> track.getId() == 1002)));
    }

    @Test
    public void theStreamQualityPickedInSettingsIsKept() throws Exception {
        // Only a paying account may pick; the stand-in's account is free unless a test says so.
        ShadowGarraBexTidalSDKJNI.setSubscription("HIFI", "LOSSLESS");
        open();
        tap(activity.getString(StringResourceIds.settings));
        tap(activity.getString(StringResourceIds.tidal_stream_quality));
        assertTrue(TidalStandIns.waitFor(() -> shows("SettingsStreamQualityDialogFragment",
                activity.getString(StringResourceIds.tidal_quality_low), activity.getString(StringResourceIds.tidal_quality_high),
                activity.getString(StringResourceIds.tidal_quality_lossless))));

        tap("SettingsStreamQualityDialogFragment", activity.getString(StringResourceIds.tidal_quality_high));

        assertEquals(TidalSoundQuality.HIGH, api.getStreamQuality());
        backToMainMenu();
        tap(activity.getString(StringResourceIds.tidalHome));
        tap("My Daily Discovery");
        tap("Freddie Freeloader");
        assertTrue(TidalStandIns.waitFor(() -> ShadowGarraBexTidalSDKJNI.getCalls().contains("getPlayback:1004:HIGH")));
    }

    @Test
    public void homesSearchButtonFindsAnArtistAndATrackThatPlays() throws Exception {
        open();
        tap(activity.getString(StringResourceIds.tidalHome));
        assertTrue(TidalStandIns.waitFor(() -> top("HomeFragment") != null && top("HomeFragment").isResumed()));
        assertTrue(shadowOf(activity).clickMenuItem(ViewIds.menuSearch));
        assertTrue("no search field", TidalStandIns.waitFor(() -> top("SearchFragment") != null
                && activity.getSupportActionBar().getCustomView() != null
                && activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view) != null));

        ((SearchView) activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view)).setQuery("miles", true);
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> shows(null, "Miles Davis", "So What", "Blue in Green")));
        assertFalse(titles(null).contains("Sinnerman"));
        drawRow("Miles Davis"); // the artist's row draws, his picture as its art

        // The tracks section's header opens the tracks tab; a track there plays on the zone.
        tap(activity.getString(StringResourceIds.tracksHeader).toUpperCase());
        assertTrue(TidalStandIns.waitFor(() -> top("SearchTrackResultFragment") != null && top("SearchTrackResultFragment").isResumed()));
        tap("Blue in Green");
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", TidalStandIns.waitFor(() -> speaker.playing && "Blue in Green".equals(speaker.nowPlayingTitle)));
    }

    /** Draws the shown row titled so, as its list's adapter does. */
    private View drawRow(String title) {
        for (ListView list : shownLists(null)) {
            for (int i = 0; i < list.getCount(); i++) {
                Object config = list.getItemAtPosition(i);
                if (config instanceof ListItemConfig && title.equals(String.valueOf(((ListItemConfig) config).getTitle()))) {
                    return list.getAdapter().getView(i, null, list);
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the menu of the row titled so from its menu button and picks the item once it shows so, enabled. */
    private void chooseFromRowMenu(String row, String item) throws Exception {
        drawRow(row).findViewById(ViewIds.menuIconView).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertTrue("no menu item " + item, TidalStandIns.waitFor(() -> {
            for (int i = 0; i < menu.getCount(); i++) {
                MenuItem entry = (MenuItem) menu.getItemAtPosition(i);
                if (item.contentEquals(entry.getTitle()) && entry.isEnabled()) {
                    menu.performItemClick(null, i, i);
                    ShadowLooper.idleMainLooper();
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void anAlbumRowsMenuChangesTheFavouritesAndGoesToTheArtist() throws Exception {
        open();
        tap(activity.getString(StringResourceIds.tidalRising));
        assertTrue(TidalStandIns.waitFor(() -> shows(null, "Roads (Single)")));

        chooseFromRowMenu("Roads (Single)", activity.getString(StringResourceIds.add_to_favorites));
        assertTrue(TidalStandIns.waitFor(() -> api.isFavoriteAlbum(404)));
        // Opened again, the row's menu knows the album is a favourite and takes it out.
        chooseFromRowMenu("Roads (Single)", activity.getString(StringResourceIds.remove_from_favorites));
        assertTrue(TidalStandIns.waitFor(() -> !api.isFavoriteAlbum(404)));

        chooseFromRowMenu("Roads (Single)", "Go to artist");
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> top("ArtistContentsFragment") != null
                && top("ArtistContentsFragment").isResumed() && shows(null, "Glory Box", "Roads", "Dummy")));
        tap("Dummy");
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> top("AlbumContentsFragment") != null
                && top("AlbumContentsFragment").isResumed() && titles(null).equals(Arrays.asList("Glory Box", "Roads"))));
    }
    @Test
    public void aGenresPageLeadsToItsPlaylistAndATrackThatPlays() throws Exception {
        open();
        tap(activity.getString(StringResourceIds.tidalGenres));
        tap("Jazz");
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> top("GenresMainFragment") instanceof app.tidal.genre.GenresFragment
                && shows(null, "Jazz Essentials", "Kind of Blue", "Pastel Blues", "So What", "Freddie Freeloader", "Sinnerman")));
        assertFalse(titles(null).contains("Glory Box"));

        tap("Jazz Essentials");
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> top("PlaylistContentsFragment") != null
                && top("PlaylistContentsFragment").isResumed() && titles(null).equals(Arrays.asList("So What", "Sinnerman", "Blue in Green"))));
        activity.getSupportFragmentManager().popBackStackImmediate();

        tap("So What");
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", TidalStandIns.waitFor(() -> speaker.playing && "So What".equals(speaker.nowPlayingTitle)));
    }

    /** Picks the action bar's menu item once it shows enabled (and titled so, if a title is given). */
    private void chooseOption(int id, String title) throws Exception {
        MenuItem[] item = new MenuItem[1];
        assertTrue("no menu item " + title, TidalStandIns.waitFor(() -> {
            item[0] = toolbarItem(activity.getWindow().getDecorView(), id);
            return item[0] != null && item[0].isEnabled() && (title == null || title.contentEquals(item[0].getTitle()));
        }));
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item[0]);
        ShadowLooper.idleMainLooper();
    }

    private static MenuItem toolbarItem(View view, int id) {
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(id) != null) {
            return ((Toolbar) view).getMenu().findItem(id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MenuItem found = toolbarItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the tab titled so on the tabbed screen shown. */
    private void tapTab(String title) {
        View tab = find(activity.getWindow().getDecorView(), title);
        while (!tab.hasOnClickListeners()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equalsIgnoreCase(String.valueOf(((android.widget.TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void myMusicListsTheUsersPlaylistsArtistsAlbumsAndTracks() throws Exception {
        open();
        tap(activity.getString(StringResourceIds.tidalMyMusic));
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> top("MyMusicFragment") != null && shows(null, "Road Trip")));
        assertFalse(titles(null).contains("Jazz Essentials"));
        chooseOption(ViewIds.favoritePlaylistsItem, null);
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> shows(null, "Jazz Essentials") && !titles(null).contains("Road Trip")));

        tapTab(activity.getString(StringResourceIds.artists));
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> shows(null, "Portishead")));
        tapTab(activity.getString(StringResourceIds.albums));
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> shows(null, "Kind of Blue")));
        tapTab(activity.getString(StringResourceIds.tracks));
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> shows(null, "Sinnerman")));
        assertFalse(titles(null).contains("So What"));
    }

    @Test
    public void favouritesMadeFromNowPlayingAndARowShowInMyMusic() throws Exception {
        open();
        tap(activity.getString(StringResourceIds.tidalHome));
        tap("My Daily Discovery");
        tap("Freddie Freeloader");
        assertTrue("no now playing", TidalStandIns.waitFor(() -> top("NowPlayingFragment") != null
                && top("NowPlayingFragment").isResumed() && standIns.facade.isZonePlaying(ZoneId.ZONE_0)));
        chooseOption(ViewIds.menu_favorite, activity.getString(StringResourceIds.addLabel));
        assertTrue(TidalStandIns.waitFor(() -> api.isFavoriteTrack(1004)));

        backToMainMenu();
        tap(activity.getString(StringResourceIds.tidalRising));
        chooseFromRowMenu("Roads (Single)", activity.getString(StringResourceIds.add_to_favorites));
        assertTrue(TidalStandIns.waitFor(() -> api.isFavoriteAlbum(404)));

        backToMainMenu();
        tap(activity.getString(StringResourceIds.tidalMyMusic));
        assertTrue(TidalStandIns.waitFor(() -> top("MyMusicFragment") != null && top("MyMusicFragment").isResumed()));
        tapTab(activity.getString(StringResourceIds.albums));
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> shows(null, "Kind of Blue", "Roads (Single)")));
        tapTab(activity.getString(StringResourceIds.tracks));
        assertTrue(titles(null).toString(), TidalStandIns.waitFor(() -> shows(null, "Sinnerman", "Freddie Freeloader")));
    }
}
