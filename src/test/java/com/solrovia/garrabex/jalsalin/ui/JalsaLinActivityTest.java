package com.solrovia.garrabex.jalsalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.player.GarraBexPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.briraria.JalsaLinHelper;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.jalsalin.JalsaLinApiServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * JalsaLin from its screen: the source browser opens JalsaLinActivity for a signed-out
 * user, who signs in with the catalog's free account (its main menu has no My Playlists row),
 * goes Live Radio, Music and Entertainment, Rock and taps a station; it plays on the zone's
 * speaker and the live radio now-playing screen shows it. Create station: a search for an artist
 * lists it, a tap creates its station, which plays on the zone and is then listed in My Stations.
 * Also: a city's stations by location, a talk station, a podcast episode, the search's top hit,
 * signing out in Settings, a paid account's playlist track played while a station plays, a favourite from a station's row menu,
 * the save-preset dialog from now playing, and a thumb up on the track a live station names.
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
        JalsaLinManager.getInstance().clearSessionData();
        // an earlier test's stored account (or signed-in device) would skip the sign-in page
        com.solrovia.garrabex.sdk.controller.EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication()).remove("jalsalin_username");
        com.solrovia.garrabex.sdk.controller.EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication()).remove("jalsalin_device_external_id");
        com.solrovia.garrabex.sdk.controller.EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication()).remove("jalsalin_activation_code");
        screen = ServiceScreens.open(JalsaLinActivity.class);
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
        assertTrue("the password is shown", ((TextView) login.getView().findViewById(ViewIds.sign_in_password)).getTransformationMethod()
                instanceof PasswordTransformationMethod);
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

    @Test
    public void aDeviceSignsInByTheActivationCodeEnteredOnTheWeb() throws Exception {
        // the page first tries the device's own sign-in, which the service refuses while the device is not linked
        assertTrue("no sign-in page", waitFor(() -> top("login_fragment") != null && server.getRequests().toString().contains("loginThirdParty")));
        top("login_fragment").getView().findViewById(ViewIds.sign_in_forgot_password).performClick();
        // the page the code is entered on opens in the browser; the user enters it there and comes back
        assertTrue("no activation page", waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        server.activate(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getQueryParameter("code"));
        screen.pause().resume();
        assertTrue("no main menu", waitFor(() -> top("JalsaLinMainMenuFragment") != null));
        assertTrue(JalsaLinManager.getInstance().isAuthenticated());
    }

    /** Main menu, Live Radio, then the Live Radio row titled so. */
    private void liveRadio(String row) throws Exception {
        assertTrue(ListScreens.tap(top("JalsaLinMainMenuFragment"), activity.getString(R.string.JALSALIN_LIVE_RADIO)));
        assertTrue("no live radio", waitFor(() -> ListScreens.tap(top("live_radio_fragment"), row)));
    }

    @Test
    public void aCitysStationsAreListedUnderBrowseByLocation() throws Exception {
        signIn();
        liveRadio(activity.getString(StringResourceIds.browseByLocation));
        assertTrue("no cities", waitFor(() -> ListScreens.tap(top("browse_by_location_fragment"), "Buffalo")));
        assertTrue("no city stations", waitFor(() -> top("city_contents_fragment") != null
                && ListScreens.titles(top("city_contents_fragment")).equals(Arrays.asList("Lake Rock"))));
    }

    @Test
    public void aTalkStationPlaysFromTalkRadio() throws Exception {
        signIn();
        liveRadio(activity.getString(StringResourceIds.talkRadio));
        assertTrue("no talk genres", waitFor(() -> ListScreens.tap(top("talk_radio_fragment"), "News & Talk")));
        assertTrue("no talk stations", waitFor(() -> ListScreens.tap(top("genre_contents_fragment"), "City Talk")));
        assertTrue("the zone's speaker never started", waitFor(() -> SimulatedSpeakers.byName("Living Room").playing));
        assertTrue("no now-playing screen", waitFor(() -> top("now_playing_live_radio_fragment") != null));
    }

    @Test
    public void aPodcastEpisodePlaysFromItsShowsPage() throws Exception {
        signIn();
        assertTrue(ListScreens.tap(top("JalsaLinMainMenuFragment"), activity.getString(R.string.JALSALIN_PODCASTS)));
        assertTrue("no categories", waitFor(() -> ListScreens.tap(top("podcasts_fragment"), "Comedy")));
        assertTrue("no shows", waitFor(() -> ListScreens.tap(top("podcasts_contents_fragment"), "Laugh Track")));
        assertTrue("no episodes", waitFor(() -> top("podcasts_details_fragment") != null
                && ListScreens.titles(top("podcasts_details_fragment")).containsAll(Arrays.asList("Pilot", "Second Take", "Third Act"))));
        assertTrue(ListScreens.tap(top("podcasts_details_fragment"), "Second Take"));
        assertTrue("the zone's speaker never started", waitFor(() -> SimulatedSpeakers.byName("Living Room").playing));
        assertTrue("no now-playing screen", waitFor(() -> top("now_playing_custom_talk_fragment") != null));
        // the favourite control follows the show, and a second tap unfollows it
        control(top("now_playing_custom_talk_fragment"), R.string.shared_np_favorite).performClick();
        assertTrue("not followed", waitFor(() -> activity.getString(StringResourceIds.favoriteMessage).equals(ShadowToast.getTextOfLatestToast())));
        control(top("now_playing_custom_talk_fragment"), R.string.shared_np_favorite).performClick();
        assertTrue("not unfollowed", waitFor(() -> activity.getString(StringResourceIds.unfavoriteMessage).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theSearchsTopHitStationPlays() throws Exception {
        signIn();
        assertTrue("no search item", ServiceScreens.optionsMenu(activity, ViewIds.action_item));
        assertTrue("no search page", waitFor(() -> top("search_fragment") != null));
        // an editors' playlist, which has no owner id, is found too
        ((SearchView) activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view)).setQuery("classics", false);
        assertTrue("no playlist", waitFor(() -> ListScreens.titles(top("search_fragment").getChildFragmentManager()
                .findFragmentByTag("PredictiveSearchResultFragment")).contains("Sunday Classics")));
        ((SearchView) activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view)).setQuery("rock", false);
        assertTrue("no results", waitFor(() -> ListScreens.titles(top("search_fragment").getChildFragmentManager()
                .findFragmentByTag("PredictiveSearchResultFragment")).containsAll(Arrays.asList("Rock 101", "Lake Rock", "Hill Country Rock"))));
        assertTrue(ListScreens.tap(top("search_fragment").getChildFragmentManager().findFragmentByTag("PredictiveSearchResultFragment"), "Rock 101"));
        assertTrue("the zone's speaker never started", waitFor(() -> SimulatedSpeakers.byName("Living Room").playing));
        assertTrue("no now-playing screen", waitFor(() -> top("now_playing_live_radio_fragment") != null));
    }

    @Test
    public void signingOutInSettingsReturnsToTheSignInPage() throws Exception {
        signIn();
        assertTrue(ListScreens.tap(top("JalsaLinMainMenuFragment"), activity.getString(R.string.SETTINGS_SETTINGS_LABEL)));
        assertTrue("no account row", waitFor(() -> ListScreens.tap(top("settings_fragment"), activity.getString(StringResourceIds.jalsalinAccount))));
        assertTrue("no sign-out dialog", waitFor(() -> ServiceScreens.confirmDialog(null)));
        assertTrue("no sign-in page", waitFor(() -> top("login_fragment") != null));
        assertFalse(JalsaLinHelper.hasCredentials(activity));
        assertFalse(JalsaLinManager.getInstance().isAuthenticated());
        // and the account signs in again
        signIn();
    }

    @Test
    public void aPaidAccountPlaysATrackOfItsPlaylist() throws Exception {
        // only this call makes the account a subscriber; the playlist checks stay in force
        server.setSubscribed(true);
        signIn();
        // while a station plays
        liveRadio(activity.getString(StringResourceIds.musicAndEntertainment));
        assertTrue("no genres", waitFor(() -> ListScreens.tap(top("music_and_entertainment_fragment"), "Rock")));
        assertTrue("no stations", waitFor(() -> ListScreens.tap(top("genre_contents_fragment"), "Rock 101")));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("no station playing", waitFor(() -> speaker.playing && top("now_playing_live_radio_fragment") != null));
        assertTrue("never back at the main menu", waitFor(() -> {
            if (top("JalsaLinMainMenuFragment") == null) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            }
            return top("JalsaLinMainMenuFragment") != null;
        }));

        assertTrue(waitFor(() -> ListScreens.tap(top("JalsaLinMainMenuFragment"), activity.getString(R.string.JALSALIN_MY_PLAYLISTS))));
        assertTrue("no playlists", waitFor(() -> ListScreens.tap(top("my_playlists_fragment"), "Road Songs")));
        assertTrue("no tracks", waitFor(() -> ListScreens.tap(top("my_playlist_details_fragment"), "Midnight Exit")));
        assertTrue("the track never played", waitFor(() -> speaker.playing && "Midnight Exit".equals(speaker.nowPlayingTitle)));
        assertTrue("no now-playing screen", waitFor(() -> top("now_playing_tracks_fragment") != null && "Midnight Exit".equals(String.valueOf(
                ((TextView) top("now_playing_tracks_fragment").getView().findViewById(R.id.shared_np_line1)).getText()))));
    }

    @Test
    public void aStationFavouritedFromItsRowMenuStaysFavourite() throws Exception {
        signIn();
        liveRadio(activity.getString(StringResourceIds.musicAndEntertainment));
        assertTrue("no genres", waitFor(() -> ListScreens.tap(top("music_and_entertainment_fragment"), "Rock")));
        assertTrue("no stations", waitFor(() -> top("genre_contents_fragment") != null
                && ListScreens.titles(top("genre_contents_fragment")).contains("Lake Rock")));
        PopupMenu menu = ServiceScreens.rowMenu(top("genre_contents_fragment"), "Lake Rock");
        // the item is enabled once the service has said whether the station is a favourite
        assertTrue("no favourite item", waitFor(() -> menu.getMenu().findItem(ViewIds.favoriteMenuId).isEnabled()));
        ServiceScreens.pick(menu, ViewIds.favoriteMenuId);
        assertTrue("never saved", waitFor(() -> server.getRequests().toString().contains("addFavoriteStation")));
        // opened again, the station's menu offers to remove it: the service kept the favourite
        PopupMenu again = ServiceScreens.rowMenu(top("genre_contents_fragment"), "Lake Rock");
        assertTrue(waitFor(() -> again.getMenu().findItem(ViewIds.favoriteMenuId).isEnabled()));
        assertEquals(activity.getString(StringResourceIds.remove_from_favorites), String.valueOf(again.getMenu().findItem(ViewIds.favoriteMenuId).getTitle()));
    }

    @Test
    public void nowPlayingOffersToSaveTheStationAsAPreset() throws Exception {
        signIn();
        liveRadio(activity.getString(StringResourceIds.musicAndEntertainment));
        assertTrue("no genres", waitFor(() -> ListScreens.tap(top("music_and_entertainment_fragment"), "Rock")));
        assertTrue("no stations", waitFor(() -> ListScreens.tap(top("genre_contents_fragment"), "Rock 101")));
        assertTrue("no now-playing screen", waitFor(() -> top("now_playing_live_radio_fragment") != null && SimulatedSpeakers.byName("Living Room").playing));
        assertTrue("no save-preset item", waitFor(() -> ServiceScreens.optionsMenu(activity, R.id.shared_np_save_preset)));
        assertTrue("no preset dialog", waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("jalsalin.SavePresetDialogFragment") != null));
        assertEquals(MediaSource.JALSALIN_LIVE_RADIO, activity.getSupportFragmentManager().findFragmentByTag("jalsalin.SavePresetDialogFragment")
                .getArguments().getSerializable("audio_content_source_enum"));
        assertNotNull("no saved preset", ServiceScreens.takeSavedPreset(activity));
    }

    /** The now-playing control described so, or null. */
    private static View control(Fragment nowPlaying, int description) {
        ViewGroup row = nowPlaying.getView().findViewById(R.id.shared_np_controls);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (nowPlaying.getString(description).equals(String.valueOf(row.getChildAt(i).getContentDescription()))) {
                return row.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aThumbUpOnTheTrackALiveStationNamesReachesTheService() throws Exception {
        signIn();
        liveRadio(activity.getString(StringResourceIds.musicAndEntertainment));
        assertTrue("no genres", waitFor(() -> ListScreens.tap(top("music_and_entertainment_fragment"), "Rock")));
        assertTrue("no stations", waitFor(() -> ListScreens.tap(top("genre_contents_fragment"), "Rock 101")));
        assertTrue("no now-playing screen", waitFor(() -> top("now_playing_live_radio_fragment") != null && SimulatedSpeakers.byName("Living Room").playing));
        // what the station's stream carries, as the player hears it: a song spot ("M") naming track 401
        GarraBexPlayer.getInstance().updateNowPlaying(ZoneId.ZONE_0, "Open Road", "M", "1", "401", "");
        assertTrue("thumbs never enabled", waitFor(() -> top("now_playing_live_radio_fragment") != null
                && control(top("now_playing_live_radio_fragment"), R.string.shared_np_thumbs_up).isEnabled()));
        control(top("now_playing_live_radio_fragment"), R.string.shared_np_thumbs_up).performClick();
        assertTrue("the vote never reached the service", waitFor(() -> "THUMBS_UP".equals(server.getVote("5001", 401))));
        // a tap in the moment the station has moved on to talk, before the screen shows it, votes on nothing;
        // the thumbs still work for the next song
        GarraBexPlayer.getInstance().updateNowPlaying(ZoneId.ZONE_0, "News", "T", "1", "0", "");
        for (int i = 0; i < 100 && JalsaLinManager.getInstance().getTrack() != null; i++) {
            Thread.sleep(50);
        }
        control(top("now_playing_live_radio_fragment"), R.string.shared_np_thumbs_up).performClick();
        GarraBexPlayer.getInstance().updateNowPlaying(ZoneId.ZONE_0, "Midnight Exit", "M", "1", "402", "");
        assertTrue("thumbs never enabled again", waitFor(() -> JalsaLinManager.getInstance().getTrack() != null
                && control(top("now_playing_live_radio_fragment"), R.string.shared_np_thumbs_up).isEnabled()));
        control(top("now_playing_live_radio_fragment"), R.string.shared_np_thumbs_up).performClick();
        assertTrue("the next vote never reached the service", waitFor(() -> "THUMBS_UP".equals(server.getVote("5001", 402))));
    }
}
