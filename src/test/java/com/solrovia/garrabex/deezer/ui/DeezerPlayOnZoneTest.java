package com.solrovia.garrabex.deezer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.deezer.browse.TrackParameter;
import app.deezer.menu.LibraryItemType;
import app.deezer.task.AddToPlaylistTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.deezer.DeezerApiServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Deezer: a signed-in user's tracks and Flow play on the zone's speaker through the
 * loader tasks DeezerSingleton starts; a track goes into a playlist the user creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeezerPlayOnZoneTest {

    private DeezerApiServer server;
    private GarraBexController controller;
    private final DeezerServiceFacade deezer = DeezerServiceFacade.getInstance();
    private LocalBroadcastManager broadcasts;
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new DeezerApiServer();
        System.setProperty("garrabex.deezer.api_url", server.getBaseUrl());
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        controller = SpeakerTestSetup.startZone();
        deezer.initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
        deezer.login("deezer.listener@example.org", "stand-in-deezer-1");
        broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        IntentFilter screens = new IntentFilter("com.solrovia.garrabex.deezer.now_playing_tracks_fragment");
        screens.addAction("com.solrovia.garrabex.deezer.now_playing_radio_fragment");
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(intent.getAction());
            }
        }, screens);
        // Android would start the declared task service for the binding DeezerSingleton makes.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AsyncTaskExecutorService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.setupService(AsyncTaskExecutorService.class).onBind(bind));
    }

    @After
    public void tearDown() {
        SpeakerTestSetup.stopZone(controller);
        server.stop();
    }

    @Test
    public void aTappedSearchResultPlaysOnTheZonesSpeaker() throws Exception {
        TrackDataSet found = deezer.searchTracks("love", 0);
        TrackParameter parameter = new TrackParameter();
        parameter.setTracksProvider(LibraryItemType.SEARCH);
        parameter.setParameter("love");
        parameter.setQueueMode(false);
        parameter.setWithMenu(true);
        assertTrue(DeezerSingleton.getInstance().playTrack(found.getTracks(),
                new ContainerInfo("love", "love", "", "search"), broadcasts, null, parameter));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("Digital Love", speaker.nowPlayingTitle);
        assertTrue(waitFor(() -> shown.contains("com.solrovia.garrabex.deezer.now_playing_tracks_fragment")));
    }

    @Test
    public void aTrackGoesIntoANewPlaylist() throws Exception {
        new AddToPlaylistTask("Road Trip", -1, "Lisztomania", 37, true, broadcasts).execute();
        assertTrue(waitFor(() -> server.getLibrary("playlists").size() == 4));
        long created = 0;
        for (long id : server.getLibrary("playlists")) {
            created = Math.max(created, id);
        }
        final long playlist = created;
        assertTrue(waitFor(() -> server.getPlaylistTracks(playlist).contains(37L)));
    }
}
