package com.solrovia.garrabex.brivalor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

import app.ui.ListScreens;
import app.ui.ScreenTexts;
import app.ui.ServiceScreens;
import stubs.brivalor.BrivalorServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Brivalor as a user taps it: the source browser opens the Brivalor screen and the user
 * signs in on the sign-in page, which returns to the screen. An unpaid account ends on the expired
 * screen and gets no menu; with a paid one a chart playlist's track plays on the zone's speaker and
 * now playing shows it, search finds the matching track, and My Library (with its Collected
 * Playlists) and My Playlists open from the menu. A sign-in page that returns to a screen no longer
 * open starts it signed in; one whose code cannot be traded goes back to the introduction.
 */
@RunWith(RobolectricTestRunner.class)
public class BrivaLorScreensTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private BrivalorServer server;
    private ActivityController<BrivaLorActivity> screen;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        server = new BrivalorServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("brivalor_api_base_url", server.getBaseUrl())
                .putString(BrivaLorActivity.PREF_AUTHORIZE_URL, server.getAuthorizeUrl()).commit();
        ListScreens.bindTaskService();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ReflectionHelpers.getField(
                BrivalorManager.getInstance(), "service"), "controller"), "release");
        server.stop();
    }

    private Fragment top(String tag) {
        screen.get().getSupportFragmentManager().executePendingTransactions();
        return screen.get().getSupportFragmentManager().findFragmentByTag(tag);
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

    /** The sign-in page the screen opened, filled in and sent as the browser would; its redirect. */
    private static Uri signInPage(Uri page) throws Exception {
        HttpURLConnection form = (HttpURLConnection) new URL(page.buildUpon()
                .appendQueryParameter("username", "listener@example.com")
                .appendQueryParameter("password", "brivalor-pass").build().toString()).openConnection();
        form.setInstanceFollowRedirects(false);
        try {
            return Uri.parse(form.getHeaderField("Location"));
        } finally {
            form.disconnect();
        }
    }

    /** Opens the screen as the source browser does and signs in on the sign-in page. */
    private void signIn() throws Exception {
        Uri redirect = openSignInPage();
        screen.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
    }

    /** Opens the screen as the source browser does and taps sign in; the sign-in page's redirect. */
    private Uri openSignInPage() throws Exception {
        screen = ServiceScreens.open(BrivaLorActivity.class);
        assertTrue("no intro", ListScreens.waitFor(() -> top("BrivalorIntroFragment") != null));
        top("BrivalorIntroFragment").getView().findViewById(ViewIds.loginButton).performClick();
        assertTrue(SpeakerTestSetup.waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null));
        return signInPage(shadowOf(screen.get()).getNextStartedActivity().getData());
    }

    @Test
    public void aChartTrackPlaysOnTheZonesSpeakerAfterSignIn() throws Exception {
        // the stand-in's account is unpaid; this test pays for it
        server.setAccountStatus("BRIVALOR_PREMIUM");
        signIn();

        String charts = screen.get().getString(StringResourceIds.charts);
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), charts)));
        assertTrue("no charts", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("ChartsFragment"), "Top 100 Taiwan")));
        assertTrue("no playlist", SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("PlaylistTracksFragment"), "Lantern")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        assertEquals("Lantern", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", SpeakerTestSetup.waitFor(() -> ScreenTexts.shows(top("NowPlayingFragment"), "Lantern")));
        assertFalse(ScreenTexts.shows(top("NowPlayingFragment"), screen.get().getString(StringIds.brivalor_track_preset_placeholder_title)));
    }

    @Test
    public void aSignInRedirectThatStartsTheScreenSignsIn() throws Exception {
        server.setAccountStatus("BRIVALOR_PREMIUM");
        // the screen was gone when the sign-in page returned: its redirect is the first intent
        Uri page = Uri.parse(server.getAuthorizeUrl()).buildUpon()
                .appendQueryParameter("redirect_uri", BrivaLorActivity.REDIRECT_URI).build();
        screen = Robolectric.buildActivity(BrivaLorActivity.class, new Intent(Intent.ACTION_VIEW, signInPage(page))).setup();

        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> top("MainMenuFragment") != null));
    }

    @Test
    public void anUnpaidAccountEndsOnTheExpiredScreen() throws Exception {
        signIn();

        assertTrue("no expired screen", SpeakerTestSetup.waitFor(() -> top("BrivalorAccountExpiredFragment") != null));
        assertNull(top("MainMenuFragment"));
    }

    @Test
    public void aSignInWhoseCodeCannotBeTradedGoesBackToTheIntro() throws Exception {
        Uri redirect = openSignInPage();
        // the network drops before the screen trades the code for a sign-in
        server.stop();
        screen.newIntent(new Intent(Intent.ACTION_VIEW, redirect));

        assertTrue("no intro to sign in again", SpeakerTestSetup.waitFor(() -> top("BrivalorIntroFragment") != null));
    }

    @Test
    public void searchMyLibraryAndMyPlaylistsFromTheMainMenu() throws Exception {
        server.setAccountStatus("BRIVALOR_PREMIUM");
        signIn();
        assertTrue("no main menu", SpeakerTestSetup.waitFor(() -> top("MainMenuFragment") != null));

        top("MainMenuFragment").onOptionsItemSelected(new RoboMenuItem(ViewIds.action_item));
        assertTrue("no search", SpeakerTestSetup.waitFor(() -> top("BrivaLorSearchFragment") != null));
        SearchView search = screen.get().getSupportActionBar().getCustomView().findViewById(ViewIds.search_view);
        search.setQuery("Lantern", true);
        assertTrue("no results", SpeakerTestSetup.waitFor(() -> shows(top("BrivaLorSearchFragment"), "Lantern")));

        screen.get().getSupportFragmentManager().popBackStackImmediate();
        String myLibrary = screen.get().getString(StringResourceIds.myLibrary);
        assertTrue(SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), myLibrary)));
        assertTrue("no library", SpeakerTestSetup.waitFor(() -> top("MyLibraryFragment") != null && top("MyLibraryFragment").isResumed()));
        // Collected Playlists lists the account's playlists, not the top ones
        String collected = screen.get().getString(StringResourceIds.collectedPlaylists);
        assertTrue(SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MyLibraryFragment"), collected)));
        assertTrue("no collected playlists", SpeakerTestSetup.waitFor(() -> shows(top("CollectedPlaylistFragment"), "Quiet River")));
        assertFalse(shows(top("CollectedPlaylistFragment"), "Top 100 Taiwan"));
        screen.get().getSupportFragmentManager().popBackStackImmediate();

        // My Playlists lists the account's own playlists only
        screen.get().getSupportFragmentManager().popBackStackImmediate();
        String myPlaylists = screen.get().getString(StringResourceIds.myPlaylists);
        assertTrue(SpeakerTestSetup.waitFor(() -> ListScreens.tap(top("MainMenuFragment"), myPlaylists)));
        assertTrue("no playlists", SpeakerTestSetup.waitFor(() -> shows(top("MyPlaylistsFragment"), "Quiet River")));
        assertFalse(shows(top("MyPlaylistsFragment"), "Top 100 Taiwan"));
    }
}
