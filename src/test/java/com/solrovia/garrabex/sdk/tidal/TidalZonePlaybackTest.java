package com.solrovia.garrabex.sdk.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import menu.TrackMenuCallbacks;
import playback.PlayTrackTask;
import stubs.speakers.SimulatedSpeakers;

/**
 * Tidal: after the web sign-in, a searched track plays on the zone's speaker through
 * TidalApi, the Tidal session and the shared play queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TidalZonePlaybackTest {

    private TidalStandIns standIns;
    private TidalApi api;

    @Before
    public void setUp() throws Exception {
        standIns = new TidalStandIns();
        api = standIns.api;
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return TidalStandIns.waitFor(condition);
    }

    private void signInOnPage() throws Exception {
        standIns.signInOnPage();
    }

    @Test
    public void aSearchedTrackPlaysOnTheZonesSpeaker() throws Exception {
        signInOnPage();
        TrackResultSet found = api.searchTracks("portishead", 0, 20);
        assertEquals(PlaybackError.NO_ERROR, api.playTracks(new ArrayList<>(Arrays.asList(found.getTracks())), 1, ZoneId.ZONE_0));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals(found.getTracks()[1].getTitle(), speaker.nowPlayingTitle);
    }

    @Test
    public void aTappedTrackPlaysThroughThePlayTask() throws Exception {
        signInOnPage();
        TrackResultSet found = api.searchTracks("portishead", 0, 20);
        final boolean[] finished = {false};
        new PlayTrackTask(new ArrayList<>(Arrays.asList(found.getTracks())), "portishead", "portishead", "",
                PlayerContentType.SEARCH, false, LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()),
                new TrackMenuCallbacks() {
                    @Override
                    public void onPlayTaskFinished() {
                        finished[0] = true;
                    }

                    @Override
                    public void onRefreshRequested() {
                    }
                }).execute(0);

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && finished[0]));
        assertEquals(found.getTracks()[0].getTitle(), speaker.nowPlayingTitle);
    }
}
