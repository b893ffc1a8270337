package com.solrovia.garrabex.dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import app.dlna.adapter.DlnaMediaSource;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Job 27 from its activity, opened by the source browser's intent against the stand-in media
 * servers: the server used last time is reconnected and a folder of it browsed.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaMainActivityTest {

    private ActivityController<DlnaMainActivity> controller;
    private GarraBexController zone;

    @Before
    public void setUp() {
        // The DLNA manager outlives a test; it takes this run's application, and so its stored
        // last server, as after the app's own cleanup.
        ReflectionHelpers.setField(DlnaManager.getInstance(), "context", null);
        // The app's DLNA provider starts the DLNA library, as at the app's start.
        assertTrue(new DlnaMediaSource().ensureSignedIn(RuntimeEnvironment.getApplication(), null, null));
    }

    @After
    public void tearDown() {
        controller.pause().destroy();
        // The screen started the speaker controller; stop it as the app's exit does.
        GarraBexController.getInstance().shutdown();
        if (zone != null) {
            SpeakerTestSetup.stopZone(zone);
        }
    }

    private DlnaMainActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DlnaMainActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0);
        controller = Robolectric.buildActivity(DlnaMainActivity.class, intent).setup();
        return controller.get();
    }

    private static Fragment shown(DlnaMainActivity activity, String tag, String contentId) throws Exception {
        Fragment[] found = new Fragment[1];
        ListScreens.waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            found[0] = f != null && f.getView() != null && (contentId == null
                    || contentId.equals(f.getArguments().getString("com.solrovia.garrabex.dlna.extras.content_id"))) ? f : null;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void reconnectsTheLastServerAndBrowsesAFolder() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastKnownMediaServer", "uuid:4d696e69-444c-164e-9d41-b827eb000001").commit();
        DlnaMainActivity activity = open();

        Fragment root = shown(activity, "ContentFragment", "0");
        assertEquals("Study NAS", DlnaManager.getInstance().getSelectedServer().getDeviceName());
        ListView list = ListScreens.filledList(root);
        assertEquals(Arrays.asList("Music", "Photos"), ListScreens.titles(root));

        list.performItemClick(null, ListScreens.titles(root).indexOf("Music") + list.getHeaderViewsCount(), 0);
        Fragment music = shown(activity, "ContentFragment", "1");
        ListScreens.filledList(music);
        assertEquals(Arrays.asList("Blue Train", "Kind of Blue"), ListScreens.titles(music));
    }

    /**
     * With no server used before, the search for servers lists both stand-in servers; a track
     * tapped in the chosen server's album plays on the zone, now playing opens, and its queue
     * lists the album; a track row's menu adds the track to that queue.
     */
    @Test
    public void findsAServerPlaysATrackAndShowsTheQueue() throws Exception {
        zone = SpeakerTestSetup.startZone();
        ListScreens.bindTaskService();
        DlnaMainActivity activity = open();
        Fragment servers = shown(activity, "ServerSelectioFragment", null);
        ListScreens.filledList(servers);
        assertEquals(Arrays.asList("Study NAS", "Kitchen Media Server"), ListScreens.titles(servers));
        assertTrue(ListScreens.tap(servers, "Study NAS"));
        ListScreens.filledList(shown(activity, "ContentFragment", "0"));
        assertTrue(ListScreens.tap(shown(activity, "ContentFragment", "0"), "Music"));
        ListScreens.filledList(shown(activity, "ContentFragment", "1"));
        assertTrue(ListScreens.tap(shown(activity, "ContentFragment", "1"), "Blue Train"));
        Fragment album = shown(activity, "ContentFragment", "1$1");
        ListScreens.filledList(album);
        assertEquals(Arrays.asList("Blue Train", "Moment's Notice", "Locomotion"), ListScreens.titles(album));
        assertTrue(ListScreens.tap(album, "Moment's Notice"));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(SpeakerTestSetup.waitFor(() -> speaker.playing && "Moment's Notice".equals(speaker.nowPlayingTitle)));
        shown(activity, "NowPlayingFragment", null);
        Shadows.shadowOf(activity).clickMenuItem(ViewIds.dlna_play_queue);
        Fragment queue = shown(activity, "NowPlayingPlayQueueFragment", null);
        ListScreens.filledList(queue);
        assertEquals(Arrays.asList("Blue Train", "Moment's Notice", "Locomotion"), ListScreens.titles(queue));

        // Back from the queue passes now playing too, to the album.
        activity.onBackPressed();
        FragmentManager screens = activity.getSupportFragmentManager();
        assertEquals("ContentFragment", screens.getBackStackEntryAt(screens.getBackStackEntryCount() - 1).getName());
        assertTrue(speaker.playing);

        // A track row's menu adds it last in the play queue that the queue screen lists.
        ListScreens.tapRowMenu(ListScreens.filledList(album), 0, "Add to last in queue");
        assertTrue(SpeakerTestSetup.waitFor(() -> DlnaManager.getInstance().getPlayQueueItems().size() == 4));
        assertEquals("Blue Train", ((ItemId) DlnaManager.getInstance().getPlayQueueItems().get(3)).getTitleName());
    }
}
