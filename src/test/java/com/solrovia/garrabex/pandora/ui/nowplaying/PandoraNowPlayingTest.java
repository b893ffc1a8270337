package com.solrovia.garrabex.pandora.ui.nowplaying;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCredentials;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.pandora.ShadowGarraBexPandoraSDKJNI;
import stubs.speakers.SimulatedSpeakers;

/**
 * Pandora's now playing (job 31): with a station playing on the living room, thumbs up and thumbs
 * down rate the playing track at Pandora.
 */
@RunWith(RobolectricTestRunner.class)
public class PandoraNowPlayingTest {

    @Rule
    public SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private ActivityController<PandoraNowPlayingActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        PandoraApi.getInstance().logoutUser();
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
        ShadowGarraBexPandoraSDKJNI.reset();
        PandoraApi pandora = PandoraApi.getInstance();
        pandora.start(RuntimeEnvironment.getApplication(), new PandoraCredentials("client", "secret", "garrabex://pandora"), null);
        pandora.logoutUser();
        pandora.login("listener@example.org", "stand-in-pass-1");
        PandoraCollection jazz = pandora.getCollectionDataSet(new int[]{0}, 0, 10, 0, 0, new PandoraException()).getCollections()[0];
        assertEquals(PlaybackError.NO_ERROR, pandora.fetchCollectionStream(jazz, ZoneId.ZONE_0));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Blue Train".equals(speaker.nowPlayingTitle)));

        // the extras PandoraActivity opens now playing with once a station starts
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PandoraNowPlayingActivity.class)
                .putExtra("com.solrovia.garrabex.pandora.is_new_playback", true);
        screen = Robolectric.buildActivity(PandoraNowPlayingActivity.class, open).setup();
        assertTrue(waitFor(() -> control(R.string.shared_np_thumbs_up) != null && control(R.string.shared_np_thumbs_up).isEnabled()));
        control(R.string.shared_np_thumbs_up).performClick();
        assertTrue(waitFor(() -> "UP".equals(ShadowGarraBexPandoraSDKJNI.getFeedback("TR-1"))));

        assertTrue(waitFor(() -> control(R.string.shared_np_thumbs_down).isEnabled()));
        control(R.string.shared_np_thumbs_down).performClick();
        assertTrue(waitFor(() -> "DOWN".equals(ShadowGarraBexPandoraSDKJNI.getFeedback("TR-1"))));
    }
}
