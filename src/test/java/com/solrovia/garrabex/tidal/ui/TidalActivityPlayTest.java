package com.solrovia.garrabex.tidal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.TidalStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Tidal: the source browser opens the Tidal screen for a signed-in user; a track picked
 * from a genre's page plays on the zone's speaker and the now-playing screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalActivityPlayTest {

    private TidalStandIns standIns;
    private ActivityController<TidalActivity> screen;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        standIns = new TidalStandIns();
        standIns.signInOnPage();
        ListScreens.bindTaskService();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        standIns.stop();
    }

    private static Fragment top(TidalActivity activity, String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of the screen's list titled so, as a user would. */
    private static boolean tap(Fragment screen, String title) throws Exception {
        ListView list = screen == null || screen.getView() == null ? null : ListScreens.findList(screen.getView());
        for (int position = 0; list != null && position < list.getCount(); position++) {
            Object row = list.getItemAtPosition(position);
            if (row instanceof ListItemConfig && title.equals(String.valueOf(((ListItemConfig) row).getTitle()))) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTrackOfAGenrePlaysOnTheZonesSpeaker() throws Exception {
        screen = ServiceScreens.open(TidalActivity.class);
        TidalActivity activity = screen.get();

        String genres = activity.getString(StringResourceIds.tidalGenres);
        assertTrue("no main menu", TidalStandIns.waitFor(() -> tap(top(activity, "MainMenuFragment"), genres)));
        assertTrue("no genre list", TidalStandIns.waitFor(() -> tap(top(activity, "GenresMainFragment"), "Jazz")));
        assertTrue("no genre page", TidalStandIns.waitFor(() -> tap(top(activity, "GenresMainFragment"), "So What")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", TidalStandIns.waitFor(() -> speaker.playing));
        assertEquals("So What", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", TidalStandIns.waitFor(() -> top(activity, "NowPlayingFragment") != null
                && top(activity, "NowPlayingFragment").isResumed()));
    }
}
