package com.solrovia.garrabex.dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import app.dlna.adapter.DlnaMediaSource;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * DLNA media servers from the program's start: the Living Room paired, Media Servers tapped in the zone's
 * source browser, a server picked among the stand-in media servers, the root listing's menu
 * switches to the other server, a track of it plays on the zone, its queue opens and a row menu
 * adds to it; opened again, the screen reconnects the server used last.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaMainActivityTest {

    private ActivityController<DlnaMainActivity> controller;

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
        if (controller != null) {
            controller.pause().destroy();
        }
        StartScreens.stop();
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
    public void switchesToTheOtherServerPlaysFromItAndReconnectsIt() throws Exception {
        MainActivity main = StartScreens.startToMainScreen();
        SimulatedSpeakers.Speaker speaker = StartScreens.pairLivingRoom(main);
        controller = ServiceScreens.open(DlnaMainActivity.class);
        DlnaMainActivity activity = controller.get();
        Fragment servers = shown(activity, "ServerSelectioFragment", null);
        ListScreens.filledList(servers);
        assertEquals(Arrays.asList("Study NAS", "Kitchen Media Server"), ListScreens.titles(servers));
        assertTrue(ListScreens.tap(servers, "Study NAS"));
        ListScreens.filledList(shown(activity, "ContentFragment", "0"));
        assertEquals(Arrays.asList("Music", "Photos"), ListScreens.titles(shown(activity, "ContentFragment", "0")));

        // The root listing's menu offers the server list again; the other server is picked (nothing plays, so no confirmation is asked).
        assertTrue("no switch-server item", ServiceScreens.optionsMenu(activity, ViewIds.switchServer));
        assertTrue(ListScreens.waitFor(() -> ListScreens.tap(ServiceScreens.top(activity, "ServerSelectioFragment"), "Kitchen Media Server")));
        assertTrue(ListScreens.waitFor(() -> "Kitchen Media Server".equals(DlnaManager.getInstance().getSelectedServer().getDeviceName())
                && ServiceScreens.top(activity, "ContentFragment") != null
                && ListScreens.tap(ServiceScreens.top(activity, "ContentFragment"), "Podcasts")));
        Fragment podcasts = shown(activity, "ContentFragment", "10");
        ListScreens.filledList(podcasts);
        assertEquals(Arrays.asList("Morning News"), ListScreens.titles(podcasts));
        assertTrue(ListScreens.tap(podcasts, "Morning News"));
        assertTrue(ListScreens.waitFor(() -> speaker.playing && "Morning News".equals(speaker.nowPlayingTitle)));

        shown(activity, "NowPlayingFragment", null);
        Shadows.shadowOf(activity).clickMenuItem(ViewIds.dlna_play_queue);
        Fragment queue = shown(activity, "NowPlayingPlayQueueFragment", null);
        ListScreens.filledList(queue);
        assertEquals(Arrays.asList("Morning News"), ListScreens.titles(queue));
        // The queue hears the zone's player while it shows, and no longer once left.
        assertTrue(StartScreens.zoneListeners().contains(queue));
        // Back from the queue passes now playing too, to the folder.
        activity.onBackPressed();
        FragmentManager screens = activity.getSupportFragmentManager();
        assertEquals("ContentFragment", screens.getBackStackEntryAt(screens.getBackStackEntryCount() - 1).getName());
        assertFalse(StartScreens.zoneListeners().contains(queue));
        // A track row's menu adds it last in the play queue that the queue screen lists.
        ListScreens.tapRowMenu(ListScreens.filledList(podcasts), 0, "Add to last in queue");
        assertTrue(ListScreens.waitFor(() -> DlnaManager.getInstance().getPlayQueueItems().size() == 2));
        assertEquals("Morning News", ((ItemId) DlnaManager.getInstance().getPlayQueueItems().get(1)).getTitleName());

        // Opened again from the source browser, the screen reconnects the server used last.
        controller.pause().destroy();
        controller = ServiceScreens.open(DlnaMainActivity.class);
        Fragment root = shown(controller.get(), "ContentFragment", "0");
        ListScreens.filledList(root);
        assertEquals("Kitchen Media Server", DlnaManager.getInstance().getSelectedServer().getDeviceName());
        assertEquals(Arrays.asList("Podcasts"), ListScreens.titles(root));
    }
}
