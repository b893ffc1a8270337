package com.solrovia.garrabex.amazon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.identity.auth.device.SignInPage;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.amazon.AmazonConstants;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.StreamingQualityEnum;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import app.music.auth.ServiceAuthenticator;
import app.preset2.Preset;
import app.ui.ListScreens;
import app.ui.ScreenTexts;
import app.ui.ServiceScreens;
import stubs.amazon.AmazonMusicServer;
import stubs.amazon.TimeServer;
import stubs.speakers.SimulatedSpeakers;
import static org.robolectric.Shadows.shadowOf;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.solrovia.garrabex.GarraBexApplication;
import com.solrovia.garrabex.amazon.ui.login.AmazonCapricaLoginActivity;
import com.solrovia.garrabex.preset.PresetFactory;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Amazon Music from its screen: the source browser opens AmazonActivity for a signed-out
 * user, who taps sign in and answers the Login with Amazon page, then taps a playlist's track in
 * the menu; it plays on the zone's speaker and the now-playing screen shows it. Scrolled to their
 * ends, the menu and its All Playlists list show their next pages, whose playlist plays too; back
 * on the main menu its sections and its settings row are there, which leads to streaming quality,
 * where a tap sets the quality the service is asked for. A wrong password on the page brings the
 * launch screen back. Signed in, the main menu's search item finds a track. A station row plays as
 * radio, and thumbs up and then down on its now-playing screen rate the playing track with the service. Now
 * playing saves a preset that plays again through the app's Amazon preset handler; an endpoint the
 * user enters is where sign-in and browsing go; and a speaker's code sign-in shows its code until Done.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AmazonActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private AmazonMusicServer server;
    private TimeServer time;
    private ActivityController<AmazonActivity> screen;
    private AmazonActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AmazonMusicServer();
        time = new TimeServer();
        // the time server setting the playback reports ask, on this machine
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("amazon_ntp_server", "127.0.0.1").commit();
        screen = ServiceScreens.open(AmazonActivity.class);
        activity = screen.get();
        // the endpoint setting the app offers for a user-entered service address
        AmazonManager.getInstance().setEndpoint(AmazonConstants.EndpointType.USER_ENTERED_ENDPOINT, server.getBaseUrl());
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.destroy();
        }
        AmazonManager.getInstance().clearSession();
        SignInPage.signOut();
        server.stop();
        time.stop();
    }

    private Fragment top(String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isResumed() ? fragment : null;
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

    /** The view under view that the screen describes so (now playing's controls), or null. */
    private static View described(View view, String description) {
        if (view == null || description.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps sign in on the launch screen and answers the sign-in page. */
    private void signIn(String password) throws Exception {
        assertTrue("no launch screen", waitFor(() -> top("LaunchFragment") != null));
        top("LaunchFragment").getView().findViewById(R.id.amazon_sign_in_button).performClick();
        assertTrue("no sign-in page", waitFor(() -> top("LoginFragment") != null && SignInPage.isOpen()));
        SignInPage.submit("amazon.listener@example.com", password);
    }

    @Test
    public void aPlaylistPlaysOnTheZonesSpeaker() throws Exception {
        signIn("amazon-pass");
        // the main menu shows each playlist's first track under the playlists heading
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Rain Over Fifth")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("Rain Over Fifth", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && "Rain Over Fifth".equals(
                String.valueOf(((TextView) top("NowPlayingFragment").getView().findViewById(R.id.shared_np_line1)).getText()))));
    }

    @Test
    public void aStationsTrackIsRatedFromRadioNowPlaying() throws Exception {
        signIn("amazon-pass");
        assertTrue("no station row", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Jazz Radio")));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the station never played", waitFor(() -> speaker.playing && "Umbrella Walk".equals(speaker.nowPlayingTitle)));
        String up = activity.getString(R.string.shared_np_thumbs_up);
        assertTrue("no radio now playing", waitFor(() -> top("NowPlayingRadioFragment") != null
                && described(top("NowPlayingRadioFragment").getView(), up) != null));

        described(top("NowPlayingRadioFragment").getView(), up).performClick();
        assertTrue("the rating never reached the service", waitFor(() -> "thumbs_up".equals(server.getRatings().get("tr4"))));
        // thumbs down on the same track is recorded in its place
        described(top("NowPlayingRadioFragment").getView(), activity.getString(R.string.shared_np_thumbs_down)).performClick();
        assertTrue("the thumbs-down never reached the service", waitFor(() -> "thumbs_down".equals(server.getRatings().get("tr4"))));
    }

    @Test
    public void aPlaylistBelowTheMenuPlaysAndTheMenuComesBackWhole() throws Exception {
        signIn("amazon-pass");
        assertTrue("no main menu", waitFor(() -> ListScreens.titles(top("MainMenuFragment")).contains("Rain Over Fifth")));
        // the user scrolls each list to its end, which asks for its next page
        ListView menu = ListScreens.findList(top("MainMenuFragment").getView());
        menu.smoothScrollToPosition(menu.getCount() - 1);
        assertTrue("the menu's next page never showed", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "All Playlists")));
        // the first page at the top; it fits on the screen, whose end asks for the next page, which may follow at once
        assertTrue("no playlists", waitFor(() -> {
            List<String> titles = ListScreens.titles(top("MainMenuFragment"));
            return titles.size() >= 2 && titles.subList(0, 2).equals(List.of("Deep Work", "Rain Over Fifth"));
        }));
        ListView playlists = ListScreens.findList(top("MainMenuFragment").getView());
        playlists.smoothScrollToPosition(playlists.getCount() - 1);
        // the third playlist, shown by its first track
        assertTrue("the third playlist never showed", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Sunrise Strings")));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the playlist never played", waitFor(() -> speaker.playing && "Sunrise Strings".equals(speaker.nowPlayingTitle)));
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && "Sunrise Strings".equals(
                String.valueOf(((TextView) top("NowPlayingFragment").getView().findViewById(R.id.shared_np_line1)).getText()))));

        // Back past the playlists to the main menu: its sections and its settings row are there
        String settings = activity.getString(StringResourceIds.settingsLabel);
        activity.onBackPressed();
        assertTrue("no playlists", waitFor(() -> ListScreens.titles(top("MainMenuFragment")).contains("Sunrise Strings")));
        activity.onBackPressed();
        assertTrue("no whole main menu", waitFor(() -> {
            List<String> titles = ListScreens.titles(top("MainMenuFragment"));
            return titles.containsAll(List.of("Deep Work", "Jazz Radio")) && titles.indexOf(settings) == titles.size() - 1;
        }));
        StartScreens.savePicture(activity, new File("target/pictures/amazon-menu-after-nowplaying.png"));
        assertTrue("no settings row", ListScreens.tap(top("MainMenuFragment"), settings));
        assertTrue("no settings", waitFor(() -> ListScreens.tap(top("SettingsFragment"), activity.getString(StringResourceIds.streaming_quality))));
        assertTrue("no qualities", waitFor(() -> ListScreens.tap(top("StreamingQualitySettingsFragment"), activity.getString(StringResourceIds.quality_hd))));
        assertTrue(waitFor(() -> AmazonManager.getInstance().getStreamingQuality() == StreamingQualityEnum.HD));
    }

    @Test
    public void aWrongPasswordBringsTheLaunchScreenBack() throws Exception {
        signIn("guess");
        assertTrue("no launch screen after the refusal", waitFor(() -> top("LaunchFragment") != null));
        assertFalse(AmazonManager.getInstance().isLinked());
    }

    @Test
    public void searchFromTheMainMenu() throws Exception {
        signIn("amazon-pass");
        assertTrue("no main menu", waitFor(() -> top("MainMenuFragment") != null && ListScreens.titles(top("MainMenuFragment")).contains("Rain Over Fifth")));

        top("MainMenuFragment").onOptionsItemSelected(new RoboMenuItem(ViewIds.action_item));
        assertTrue("no search", waitFor(() -> top("SearchFragment") != null));
        SearchView search = activity.getSupportActionBar().getCustomView().findViewById(ViewIds.search_view);
        // a track's title finds the playlist that holds it
        search.setQuery("Sunrise", true);
        assertTrue("no results", waitFor(() -> shows(top("SearchFragment"), "Sunrise Strings")));
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void nowPlayingSavesAPresetThatPlaysBackThroughThePresetHandler() throws Exception {
        signIn("amazon-pass");
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Rain Over Fifth")));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && speaker.playing));
        assertTrue("no save-preset item", ServiceScreens.optionsMenu(activity, R.id.shared_np_save_preset));
        assertTrue("no preset dialog", waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("amazon.SavePresetDialogFragment") != null));
        // the preset is named after the list the track was played from, here the main menu
        assertEquals("Amazon Music", activity.getSupportFragmentManager().findFragmentByTag("amazon.SavePresetDialogFragment")
                .getArguments().getString("title_text_string"));
        // the preset as the preset list holds it
        Preset preset = ServiceScreens.takeSavedPreset(activity);

        // another playlist plays, then the preset brings the saved one back
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("amazon.SavePresetDialogFragment")).dismiss();
        while (top("MainMenuFragment") == null && activity.getSupportFragmentManager().popBackStackImmediate()) {
        }
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), "Deep Work")));
        assertTrue(waitFor(() -> "Deep Work".equals(speaker.nowPlayingTitle)));
        // what StartPresetPlaybackNotificationService does on its own thread
        ServiceAuthenticator handler = PresetFactory.getAuthenticator(MediaSource.AMAZON_TRACK);
        FutureTask<PlaybackError> playback = new FutureTask<>(() -> {
            handler.setSessionListener(ZoneId.ZONE_0);
            return handler.createPlayer(preset, ZoneId.ZONE_0);
        });
        new Thread(playback).start();
        assertTrue("the preset never played", waitFor(playback::isDone));
        assertEquals(PlaybackError.NO_ERROR, playback.get());
        assertTrue(waitFor(() -> speaker.playing && "Rain Over Fifth".equals(speaker.nowPlayingTitle)));
    }

    @Test
    public void anEnteredEndpointIsWhereSignInAndBrowsingGo() throws Exception {
        // a service address nothing answers at, until the user enters the stand-in's
        AmazonManager.getInstance().setEndpoint(AmazonConstants.EndpointType.USER_ENTERED_ENDPOINT, "http://127.0.0.1:1/");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.solrovia.garrabex.amazon.user_entered_endpoint"));
        assertTrue("no endpoint screen", waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("userEnteredEndpoint") != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("userEnteredEndpoint")).getDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(server.getBaseUrl());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue("no sign-in page", waitFor(() -> top("LoginFragment") != null && SignInPage.isOpen()));
        SignInPage.submit("amazon.listener@example.com", "amazon-pass");
        assertTrue("nothing browsed", waitFor(() -> ListScreens.titles(top("MainMenuFragment")).contains("Rain Over Fifth")));
    }

    @Test
    public void theSpeakersCodeSignInShowsItsCodeUntilDone() throws Exception {
        GarraBexApplication app = (GarraBexApplication) RuntimeEnvironment.getApplication();
        screen.pause();
        // what moving an Amazon session to a speaker asks for (TransferPlaybackFragment.validateSession)
        app.launchAmazonLogin("amazon.listener@example.com", ZoneId.ZONE_0, MediaSource.AMAZON_TRACK,
                "{\"uri\":\"amazon.example.com/code\",\"deviceCode\":\"dc-81\",\"userCode\":\"AMZ-42\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && !AmazonCapricaLoginActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertTrue("no code sign-in screen", started != null);

        ActivityController<AmazonCapricaLoginActivity> login = Robolectric.buildActivity(AmazonCapricaLoginActivity.class, started).setup();
        try {
            AmazonCapricaLoginActivity codeScreen = login.get();
            assertTrue("no code shown", waitFor(() -> codeScreen.findViewById(R.id.amazon_code_login_code) != null
                    && "AMZ-42".equals(String.valueOf(((TextView) codeScreen.findViewById(R.id.amazon_code_login_code)).getText()))));
            codeScreen.findViewById(R.id.amazon_code_login_open).performClick();
            assertEquals("https://amazon.example.com/code", shadowOf(app).getNextStartedActivity().getDataString());
            codeScreen.findViewById(R.id.amazon_code_login_done).performClick();
            assertTrue("the code screen stayed", waitFor(codeScreen::isFinishing));
        } finally {
            login.pause().stop().destroy();
        }
    }
}
