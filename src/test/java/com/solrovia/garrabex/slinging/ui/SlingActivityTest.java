package com.solrovia.garrabex.slinging.ui;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.dlna.ui.DLNASingleton;
import com.solrovia.garrabex.dlna.ui.DlnaMainActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;
import com.solrovia.garrabex.sdk.dlna.MediaServer;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.speakers.SimulatedSpeakers;

/**
 * Moving playback (job 22) from the service screen: with a DLNA track playing on the zone, a long
 * press on the zone artwork offers the transfer, and its confirm opens the sling screen, which hands
 * the track to the zone's speaker so that the speaker plays it from the service itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlingActivityTest {

    private GarraBexController controller;
    private ActivityController<DlnaMainActivity> screen;
    private ActivityController<SlingActivity> sling;

    @After
    public void tearDown() {
        if (sling != null) {
            sling.pause().destroy();
        }
        if (screen != null) {
            screen.pause().destroy();
        }
        if (controller != null) {
            SpeakerTestSetup.stopZone(controller);
        }
    }

    @Test
    public void longPressOnTheZoneArtworkHandsTheTrackToTheSpeaker() throws Exception {
        controller = SpeakerTestSetup.startZone();
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        DlnaManager dlna = DlnaManager.getInstance();
        dlna.initialize(RuntimeEnvironment.getApplication());
        assertTrue(dlna.initializeSdk());
        for (Object server : dlna.getMediaServerList(true)) {
            if ("Study NAS".equals(((MediaServer) server).getDeviceName())) {
                dlna.connectServer((MediaServer) server);
            }
        }
        ItemId[] album = dlna.browse("1$1", 0, 10).getBrowseResponse().getItemIds();

        // The app binds its task service for the pages it opens; Robolectric hands out its binder.
        AsyncTaskExecutorService service = Robolectric.buildService(AsyncTaskExecutorService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AsyncTaskExecutorService.class), service.onBind(new Intent()));
        screen = Robolectric.buildActivity(DlnaMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), DlnaMainActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)).setup();
        assertTrue(DLNASingleton.getInstance().startPlayback(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()),
                album, 1, 0, null, false, false, false));
        SimulatedSpeakers.Speaker livingRoom = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> livingRoom.playing && "Moment's Notice".equals(livingRoom.nowPlayingTitle)));
        // The phone streams the track; the speaker does not play it from the service yet.
        assertNotEquals(MediaSource.DLNA_MEDIA.getDisplayName(), livingRoom.source);

        // The user long-presses the zone artwork of the service screen and confirms the transfer.
        View artwork = screen.get().findViewById(ViewIds.artworkView);
        assertTrue(waitFor(() -> {
            return artwork.performLongClick() && ShadowDialog.getLatestDialog() instanceof AlertDialog;
        }));
        AlertDialog transfer = (AlertDialog) ShadowDialog.getLatestDialog();
        transfer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(screen.get()).getNextStartedActivity()) != null));
        assertEquals(SlingActivity.class.getName(), started[0].getComponent().getClassName());
        sling = Robolectric.buildActivity(SlingActivity.class, started[0]).setup();
        assertNotNull(sling.get().getSupportFragmentManager().findFragmentByTag("TransferPlaybackFragment"));

        // The speaker now plays the track from the service itself, no longer from the phone's stream.
        assertTrue(waitFor(() -> MediaSource.DLNA_MEDIA.getDisplayName().equals(livingRoom.source)));
        assertTrue(livingRoom.playing);
        assertEquals("Moment's Notice", livingRoom.nowPlayingTitle);
        assertEquals("John Coltrane", livingRoom.nowPlayingArtist);
        assertEquals("Blue Train", livingRoom.nowPlayingAlbum);
        // Speakers outside the zone are left as they were.
        assertFalse(SimulatedSpeakers.byName("Bedroom").playing);
    }
}
