package app.teldavia.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.teldavia.TeldaViaManager;
import com.solrovia.garrabex.sdk.teldavia.models.Episode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.speakers.SimulatedSpeakers;

/**
 * TeldaVia now playing: an episode playing on the zone's speaker shows with its show and
 * partner, and the screen's play/pause pauses the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeNowPlayingFragmentTest {

    private GarraBexController controller;
    private final PlayerFacade facade = PlayerFacade.getInstance();

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        controller = SpeakerTestSetup.startZone();
    }

    @After
    public void tearDown() {
        TeldaViaManager.getInstance().clear();
        SpeakerTestSetup.stopZone(controller);
    }

    @Test
    public void thePlayingEpisodeShowsAndPausesOnTheSpeaker() throws Exception {
        Episode episode = new Episode();
        episode.setId("ep-7");
        episode.setShowTitle("Morning Show");
        episode.setLongTitle("Episode 7: Tides");
        episode.setStreamUrl("http://127.0.0.1/teldavia/ep-7.mp3");
        assertEquals(PlaybackError.NO_ERROR, facade.playStream(episode.getStreamUrl(), episode.getShowTitle(), episode.getId(), "",
                episode.getLongTitle(), episode.getShowTitle(), "", "", MediaSource.TELDAVIA_EPISODE, ZoneId.ZONE_0));
        TeldaViaManager.getInstance().setEpisode(episode, "Partner FM", null);
        facade.setAlbumArt(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, ZoneId.ZONE_0);
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EpisodeNowPlayingFragment screen = new EpisodeNowPlayingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ShadowLooper.idleMainLooper();

        assertEquals("Morning Show", ((TextView) screen.getView().findViewById(R.id.shared_np_line1)).getText().toString());
        assertEquals("Partner FM - http://127.0.0.1/teldavia/ep-7.mp3",
                ((TextView) screen.getView().findViewById(R.id.shared_np_line2)).getText().toString());

        LinearLayout controls = screen.getView().findViewById(R.id.shared_np_controls);
        controls.getChildAt(0).performClick();
        assertTrue("the speaker did not pause", waitFor(() -> speaker.paused));
    }
}
