package com.solrovia.garrabex.tunein.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.tunein.models.FavoritesDataSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.tunein.TuneInManager;
import app.ui.ListItemConfig;
import app.ui.ListScreens;
import nowplaying.NowPlayingStationsFragment;
import stubs.speakers.SimulatedSpeakers;
import stubs.tunein.ShadowGarraBexTuneInSDKJNI;

/**
 * TuneIn (job 32): the source browser opens TuneIn for a signed-in listener; a station tapped in a
 * category plays on the zone's speaker and the stations now-playing screen shows its title; Follow in a
 * station's row menu adds it to the listener's favourites; the directory's search entry lists the
 * stations it finds, keeps the query among the recent searches and plays the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class TuneInStationNowPlayingTest {

    @Rule
    public SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private static Fragment top(TuneInActivity activity, String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of the screen's list titled so, as a user would. */
    private static boolean tap(Fragment screen, String title) {
        ListView list = screen == null || screen.getView() == null ? null : ListScreens.findList(screen.getView());
        for (int position = 0; list != null && position < list.getCount(); position++) {
            Object row = list.getItemAtPosition(position);
            // a header row above a result bears its title too and carries nothing to open
            if (row instanceof ListItemConfig && title.equals(String.valueOf(((ListItemConfig) row).getTitle()))
                    && ((ListItemConfig) row).getPayload() != null) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }

    /** Opens TuneIn for a signed-in listener on the living room's zone, as the source browser does. */
    private TuneInActivity openTuneIn() throws Exception {
        ShadowGarraBexTuneInSDKJNI.reset();
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        ListScreens.bindTaskService();
        DeviceGroup livingRoom = speakers.discovered("Living Room");
        TuneInManager manager = TuneInManager.Companion.getInstance();
        manager.restore(RuntimeEnvironment.getApplication(), livingRoom);
        manager.initialize("51.5,-0.1", "1.0", "serial-1", "garrabex-partner");
        manager.authorize("code-listener");

        // the extras SourceBrowserActivity.launchMusicServiceActivity starts the service root with
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), TuneInActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", livingRoom)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);
        return Robolectric.buildActivity(TuneInActivity.class, launch).setup().get();
    }

    @Test
    public void aStationTappedInACategoryShowsOnTheStationsNowPlayingScreen() throws Exception {
        TuneInActivity activity = openTuneIn();
        String menu = "com.solrovia.garrabex.tunein.main_menu_fragment";
        assertTrue("no categories", SpeakerTestSetup.waitFor(() -> tap(top(activity, menu), "Jazz")));
        assertTrue("no stations", SpeakerTestSetup.waitFor(() -> tap(top(activity, menu), "River Jazz")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        String stations = "com.solrovia.garrabex.tunein.now_playing_stations_fragment";
        assertTrue("no stations now-playing screen", SpeakerTestSetup.waitFor(() -> top(activity, stations) instanceof NowPlayingStationsFragment
                && top(activity, stations).isResumed()));
        View screen = top(activity, stations).getView();
        assertEquals("River Jazz", ((TextView) screen.findViewById(R.id.shared_np_line1)).getText().toString());

        // a tap on the art shows the station's details beside it
        screen.findViewById(R.id.shared_np_album_art).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("River Jazz", ((TextView) screen.findViewById(R.id.I8)).getText().toString());
    }

    @Test
    public void followFromAStationsRowMenuAddsItToTheFavourites() throws Exception {
        TuneInActivity activity = openTuneIn();
        String menu = "com.solrovia.garrabex.tunein.main_menu_fragment";
        assertTrue("no categories", SpeakerTestSetup.waitFor(() -> tap(top(activity, menu), "Jazz")));
        assertTrue("no stations", SpeakerTestSetup.waitFor(() -> top(activity, menu) != null
                && ListScreens.titles(top(activity, menu)).contains("River Jazz")));

        ListView list = ListScreens.findList(top(activity, menu).getView());
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof ListItemConfig)
                || !"River Jazz".equals(String.valueOf(((ListItemConfig) list.getItemAtPosition(position)).getTitle()))) {
            position++;
        }
        list.getAdapter().getView(position, null, list).findViewById(ViewIds.menuIconView).performClick();
        ShadowLooper.idleMainLooper();
        ListView rowMenu = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int follow = 0;
        while (((MenuItem) rowMenu.getItemAtPosition(follow)).getItemId() != R.id.follow) {
            follow++;
        }
        MenuItem followItem = (MenuItem) rowMenu.getItemAtPosition(follow);
        // the menu asks the directory whether the station is followed before it offers Follow
        assertTrue(SpeakerTestSetup.waitFor(() -> activity.getString(R.string.tunein_follow_menu_item_string).equals(String.valueOf(followItem.getTitle()))));
        rowMenu.performItemClick(null, follow, follow);

        assertTrue("not among the favourites", SpeakerTestSetup.waitFor(() -> {
            FavoritesDataSet favourites = TuneInManager.Companion.getInstance().getFavorites();
            return favourites != null && favourites.getItemsCount() == 1 && "s1003".equals(favourites.getItems()[0].getGuideId());
        }));
    }

    @Test
    public void aSearchEntryOfTheDirectoryFindsStationsAndPlaysOne() throws Exception {
        TuneInActivity activity = openTuneIn();
        // the directory's search entry searches for its own title
        assertTrue("no search entry", SpeakerTestSetup.waitFor(() -> tap(top(activity, "com.solrovia.garrabex.tunein.main_menu_fragment"), "Talk")));
        String search = "com.solrovia.garrabex.tunein.search_fragment";
        assertTrue("no results", SpeakerTestSetup.waitFor(() -> top(activity, search) != null
                && ListScreens.titles(top(activity, search).getChildFragmentManager().findFragmentByTag("SearchResultFragment")).contains("Garden Talk")));
        Fragment results = top(activity, search).getChildFragmentManager().findFragmentByTag("SearchResultFragment");
        assertTrue("the query was not kept", TuneInManager.Companion.getInstance().getRecentSearches().contains("Talk"));
        assertTrue(tap(results, "City Talk"));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", SpeakerTestSetup.waitFor(() -> speaker.playing));
        assertEquals("City Talk", speaker.nowPlayingTitle);
    }
}
