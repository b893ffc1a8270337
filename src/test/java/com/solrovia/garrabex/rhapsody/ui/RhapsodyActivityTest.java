package com.solrovia.garrabex.rhapsody.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.rhapsody.ShadowGarraBexRhapsodySDKJNI;
import stubs.speakers.SimulatedSpeakers;

/**
 * Rhapsody (job 30) from its screen: the source browser opens RhapsodyActivity, the user signs in
 * with the catalog's account (made a paying one by the test), browses the genres, opens Rock's
 * tracks and taps one; it plays on the zone's speaker and the now-playing screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private ActivityController<RhapsodyActivity> screen;
    private RhapsodyActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexRhapsodySDKJNI.reset();
        ShadowGarraBexRhapsodySDKJNI.setPaid(true);
        RhapsodyService.getInstance().logout();
        screen = ServiceScreens.open(RhapsodyActivity.class, speakers);
        activity = screen.get();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
    }

    private Fragment top(String tag) {
        return ServiceScreens.top(activity, tag);
    }

    @Test
    public void aRockTrackPlaysOnTheZonesSpeaker() throws Exception {
        ServiceScreens.signIn(activity, "listener@rhapsody.test", "opensesame");

        String browse = activity.getString(StringResourceIds.browse);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), browse)));
        assertTrue("no genres", waitFor(() -> ListScreens.titles(top("BrowseFragment")).size() > 0));
        assertEquals(Arrays.asList("Rock", "Indie", "Jazz"), ListScreens.titles(top("BrowseFragment")));
        ListScreens.tap(top("BrowseFragment"), "Rock");
        String tracks = activity.getString(StringResourceIds.tracks);
        assertTrue("no genre page", waitFor(() -> ListScreens.tap(top("BrowseContentsFragment"), tracks)));
        assertTrue("no tracks", waitFor(() -> ListScreens.tap(top("BrowseTracksFragment"), "Cold River")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("Cold River", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", waitFor(() -> top("NowPlayingFragment") != null && "Cold River".equals(
                String.valueOf(((TextView) top("NowPlayingFragment").getView().findViewById(R.id.shared_np_line1)).getText()))));
    }
}
