package com.solrovia.garrabex.pandora.ui;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.slinging.ui.SlingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ListScreens;
import stubs.pandora.PandoraSignInServer;
import stubs.pandora.ShadowGarraBexPandoraSDKJNI;
import stubs.speakers.SimulatedSpeakers;

/**
 * Moving a Pandora station's playback to the speaker: with the station tapped in the
 * signed-in station list playing, a long press on the zone artwork offers the transfer, whose
 * confirm hands the station the zone plays to the speaker, which then plays it from the service.
 */
@RunWith(RobolectricTestRunner.class)
public class PandoraSlingTest {

    @Rule
    public SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private PandoraSignInServer signInPage;
    private ActivityController<PandoraActivity> screen;
    private ActivityController<SlingActivity> sling;

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexPandoraSDKJNI.reset();
        signInPage = new PandoraSignInServer();
        System.setProperty("garrabex.pandora.authorize_url", signInPage.getBaseUrl());
    }

    @After
    public void tearDown() {
        if (sling != null) {
            sling.pause().stop().destroy();
        }
        screen.pause().stop().destroy();
        PandoraApi.getInstance().logoutUser();
        signInPage.stop();
    }

    @Test
    public void thePlayingStationIsHandedToTheSpeaker() throws Exception {
        screen = PandoraScreens.openSignedIn();
        Fragment stations = PandoraScreens.shown(screen, "PandoraStationListFragment");
        assertTrue(waitFor(() -> ListScreens.tap(stations, "Jazz Classics Radio")));
        SimulatedSpeakers.Speaker livingRoom = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> livingRoom.playing && "Blue Train".equals(livingRoom.nowPlayingTitle)));
        // now playing opens over the list; the user comes back from it
        assertTrue(waitFor(() -> shadowOf(screen.get()).getNextStartedActivity() != null));
        screen.pause().resume();
        assertNotEquals(MediaSource.PANDORA_MEDIA.getDisplayName(), livingRoom.source);

        View artwork = screen.get().findViewById(ViewIds.artworkView);
        assertTrue(waitFor(() -> artwork.performLongClick() && ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(screen.get()).getNextStartedActivity()) != null));
        assertEquals(SlingActivity.class.getName(), started[0].getComponent().getClassName());
        sling = Robolectric.buildActivity(SlingActivity.class, started[0]).setup();
        // The user is signed in: the sling screen's dialog goes on from the sign-in status to the track it hands over.
        DialogFragment[] shown = new DialogFragment[1];
        assertTrue(waitFor(() -> (shown[0] = (DialogFragment) sling.get().getSupportFragmentManager().findFragmentByTag("SlingDialogFragment")) != null
                && shown[0].getDialog().isShowing()));
        assertEquals("Blue Train", ((TextView) shown[0].getDialog().findViewById(ViewIds.titleText)).getText().toString());
        assertEquals("Living Room", ((TextView) shown[0].getDialog().findViewById(ViewIds.subText)).getText().toString());

        assertTrue(waitFor(() -> MediaSource.PANDORA_MEDIA.getDisplayName().equals(livingRoom.source)));
        assertTrue(livingRoom.playing);
        assertEquals("Blue Train", livingRoom.nowPlayingTitle);
        assertEquals("John Coltrane", livingRoom.nowPlayingArtist);
    }
}
