package com.solrovia.garrabex.pandora.ui.nowplaying;

import static com.solrovia.garrabex.StartScreens.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.pandora.PandoraInteractionTimer;
import com.solrovia.garrabex.pandora.PandoraPlaybackTimeoutDialogActivity;
import com.solrovia.garrabex.pandora.ui.PandoraActivity;
import com.solrovia.garrabex.pandora.ui.PandoraScreens;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ui.ListScreens;
import stubs.pandora.PandoraSignInServer;
import stubs.pandora.ShadowGarraBexPandoraSDKJNI;
import stubs.speakers.SimulatedSpeakers;

/**
 * Pandora's now playing: with a station tapped in the signed-in station list playing on the
 * living room and its now playing opened as the station list opens it, thumbs up and thumbs
 * down rate the playing track at Pandora, next plays the station's next track up to the skip
 * limit, and after 8 hours without the user's interaction playback stops and the timeout dialog
 * asks to continue; back on the main screen, the zone card pauses the station.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PandoraNowPlayingTest {

    private PandoraSignInServer signInPage;
    private ActivityController<PandoraActivity> pandora;
    private ActivityController<PandoraNowPlayingActivity> screen;
    private ActivityController<PandoraActivity> stations;
    private ActivityController<PandoraPlaybackTimeoutDialogActivity> timeout;
    /** The timer thread that found the idle hours; the dialog's close starts another. */
    private Thread firedTimer;

    @After
    public void tearDown() {
        if (timeout != null) {
            timeout.pause().stop().destroy();
        }
        if (stations != null) {
            stations.pause().stop().destroy();
        }
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (pandora != null) {
            pandora.pause().stop().destroy();
        }
        PandoraApi.getInstance().logoutUser();
        if (signInPage != null) {
            signInPage.stop();
        }
        StartScreens.stop();
        // now playing started the process's idle timer; it ends here rather than in a later test
        Thread timer = ReflectionHelpers.getStaticField(PandoraInteractionTimer.class, "timerThread");
        ReflectionHelpers.callStaticMethod(PandoraInteractionTimer.class, "stopTimer");
        if (timer != null) {
            timer.interrupt();
        }
        if (firedTimer != null) {
            firedTimer.interrupt();
        }
    }

    /**
     * From the main screen with the Living Room paired, signs in, taps the jazz station in the list
     * and opens the now playing it starts; the living room plays its first track.
     */
    private SimulatedSpeakers.Speaker playJazz() throws Exception {
        StartScreens.pairLivingRoom(StartScreens.startToMainScreen());
        StartScreens.mainScreen().pause().stop();
        ShadowGarraBexPandoraSDKJNI.reset();
        signInPage = new PandoraSignInServer();
        System.setProperty("garrabex.pandora.authorize_url", signInPage.getBaseUrl());
        pandora = PandoraScreens.openSignedIn();
        Fragment stations = PandoraScreens.shown(pandora, "PandoraStationListFragment");
        assertTrue(waitFor(() -> ListScreens.tap(stations, "Jazz Classics Radio")));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Blue Train".equals(speaker.nowPlayingTitle)));
        Intent[] open = new Intent[1];
        assertTrue(waitFor(() -> (open[0] = shadowOf(pandora.get()).getNextStartedActivity()) != null));
        assertEquals(PandoraNowPlayingActivity.class.getName(), open[0].getComponent().getClassName());
        screen = Robolectric.buildActivity(PandoraNowPlayingActivity.class, open[0]).setup();
        return speaker;
    }

    private boolean shows(String text) {
        return StartScreens.find(screen.get().getWindow().getDecorView(), text) != null;
    }

    /** The now-playing control the screen describes so. */
    private View control(int description) {
        return find(screen.get().getWindow().getDecorView(), screen.get().getString(description));
    }

    private static View find(View view, String description) {
        if (description.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void thumbsUpAndDownRateThePlayingTrack() throws Exception {
        playJazz();
        assertTrue(waitFor(() -> control(R.string.shared_np_thumbs_up) != null && control(R.string.shared_np_thumbs_up).isEnabled()));
        control(R.string.shared_np_thumbs_up).performClick();
        assertTrue(waitFor(() -> "UP".equals(ShadowGarraBexPandoraSDKJNI.getFeedback("TR-1"))));

        assertTrue(waitFor(() -> control(R.string.shared_np_thumbs_down).isEnabled()));
        control(R.string.shared_np_thumbs_down).performClick();
        assertTrue(waitFor(() -> "DOWN".equals(ShadowGarraBexPandoraSDKJNI.getFeedback("TR-1"))));
    }

    @Test
    public void nextPlaysTheStationsNextTrack() throws Exception {
        SimulatedSpeakers.Speaker speaker = playJazz();
        assertTrue(waitFor(() -> shows("Blue Train") && control(R.string.shared_np_next).isEnabled()));

        control(R.string.shared_np_next).performClick();
        assertTrue(waitFor(() -> speaker.playing && "So What".equals(speaker.nowPlayingTitle)));
        assertTrue(waitFor(() -> shows("So What")));
    }

    @Test
    public void pastTheSkipLimitNextKeepsTheTrackAndAsksForTheSkipLimitDialog() throws Exception {
        SimulatedSpeakers.Speaker speaker = playJazz();
        List<PlayerEvent> events = new CopyOnWriteArrayList<>();
        PlayerEventListener listener = (zone, source, event) -> events.add(event);
        PlayerFacade.getInstance().addMetadataListenerForZone(listener, ZoneId.ZONE_0);
        List<Intent> asked = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(screen.get()).registerReceiver(receiver, new IntentFilter("com.solrovia.garrabex.pandora.skip_limit_dialog_fragment"));
        try {
            assertTrue(waitFor(() -> shows("Blue Train") && control(R.string.shared_np_next).isEnabled()));
            // the catalog allows six skips a station: the jazz station's three tracks twice round
            String[] after = {"So What", "Take Five", "Blue Train", "So What", "Take Five", "Blue Train"};
            for (String title : after) {
                control(R.string.shared_np_next).performClick();
                assertTrue(waitFor(() -> title.equals(speaker.nowPlayingTitle)));
            }
            events.clear();
            control(R.string.shared_np_next).performClick();
            assertTrue(waitFor(() -> events.contains(PlayerEvent.EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL)));
            control(R.string.shared_np_next).performClick();
            assertTrue(waitFor(() -> events.contains(PlayerEvent.EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_NEXT_TRACK) && asked.size() == 1));
            assertEquals("Blue Train", speaker.nowPlayingTitle);
        } finally {
            LocalBroadcastManager.getInstance(screen.get()).unregisterReceiver(receiver);
            PlayerFacade.getInstance().removeMetadataListenerForZone(listener, ZoneId.ZONE_0);
        }
    }

    /** With a station playing: back on the main screen, a tap on the zone card's artwork pauses it. */
    @Test
    public void theZoneCardsArtworkPausesTheStation() throws Exception {
        SimulatedSpeakers.Speaker speaker = playJazz();
        screen.pause().stop();
        pandora.pause().stop();
        MainActivity main = StartScreens.mainScreen().restart().start().resume().get();
        // Back closes the speaker list, which covers the cards.
        main.onBackPressed();
        View art = StartScreens.addZoneCard(main).findViewById(R.id.album_art);
        assertTrue(waitFor(art::hasOnClickListeners));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        art.performClick();
        assertTrue(waitFor(() -> speaker.paused));
    }

    /** Now playing's control words read whole (no line breaks inside a word); back leaves it for the station list. */
    @Test
    public void theControlsReadWholeAndBackShowsTheStations() throws Exception {
        playJazz();
        assertTrue(waitFor(() -> shows("Blue Train")));
        StartScreens.savePicture(screen.get(), new File("target/pictures/pandora-now-playing.png"));
        for (int words : new int[] {R.string.shared_np_thumbs_down, R.string.shared_np_play_pause, R.string.shared_np_next, R.string.shared_np_thumbs_up}) {
            TextView button = (TextView) control(words);
            // each line of the button ends at a space or at its last word's end
            for (int line = 0; line + 1 < button.getLineCount(); line++) {
                assertEquals(button.getText().toString(), ' ', button.getText().charAt(button.getLayout().getLineEnd(line) - 1));
            }
        }

        screen.get().onBackPressed();
        Intent back = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PandoraActivity.class.getName(), back.getComponent().getClassName());
        screen.pause().stop();
        stations = Robolectric.buildActivity(PandoraActivity.class, back).setup();
        assertTrue(PandoraScreens.shown(stations, "PandoraStationListFragment") != null);
        StartScreens.savePicture(stations.get(), new File("target/pictures/pandora-stations-after-now-playing.png"));
    }


    @Test
    public void eightIdleHoursStopPlaybackAndAskToContinue() throws Exception {
        SimulatedSpeakers.Speaker speaker = playJazz();
        assertTrue(waitFor(() -> shows("Blue Train")));
        assertNull(shadowOf(screen.get()).peekNextStartedActivity());

        // 8 hours pass without a touch; the timer's next look comes at once instead of 30 s on
        ShadowSystemClock.advanceBy(Duration.ofHours(8).plusMinutes(1));
        firedTimer = ReflectionHelpers.getStaticField(PandoraInteractionTimer.class, "timerThread");
        firedTimer.interrupt();
        assertTrue(waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null));
        Intent asked = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PandoraPlaybackTimeoutDialogActivity.class.getName(), asked.getComponent().getClassName());
        assertTrue(waitFor(() -> !speaker.playing));
        timeout = Robolectric.buildActivity(PandoraPlaybackTimeoutDialogActivity.class, asked).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(StartScreens.find(dialog.getWindow().getDecorView(), timeout.get().getString(R.string.pandora_playback_timeout_title)) != null);
    }
}
