package settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ListScreens;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 12 for a home theater the speakers already hold (Living Room's soundbar with Bedroom and Kitchen
 * as rear left and right), from Settings' home theater row: its row opens the editor, whose level
 * "Edit" opens the channel levels, where +3 dB reaches the rear right speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTheaterEditTest {

    private MainActivity activity;
    private SimulatedSpeakers.Speaker front;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
        front = SimulatedSpeakers.byName("Living Room");
        SimulatedSpeakers.Speaker left = SimulatedSpeakers.byName("Bedroom");
        SimulatedSpeakers.Speaker right = SimulatedSpeakers.byName("Kitchen");
        for (SimulatedSpeakers.Speaker speaker : Arrays.asList(front, left, right)) {
            speaker.capabilities.addAll(Arrays.asList("rear-channel", "surround"));
            // Software the home-theater screens take as current.
            speaker.version = "8.3.0.045";
        }
        front.surround.add(new SimulatedSpeakers.SurroundChannel(front.id, "sb2ch", 3));
        front.surround.add(new SimulatedSpeakers.SurroundChannel(left.id, "rl", 3));
        front.surround.add(new SimulatedSpeakers.SurroundChannel(right.id, "rr", 3));
        activity = StartScreens.walkToMainScreen();
        assertTrue(StartScreens.waitFor(() -> !GarraBexController.getInstance().getAlleRenSetups().isEmpty()));
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    @Test
    public void levelEditReachesTheRearSpeaker() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_HOME_THEATER"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AlleRenListFragmentTag")));
        StartScreens.tapListRow(activity, "AlleRenListFragmentTag", payload -> payload instanceof SpeakerLayout);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditAlleRenSetupFragment")));
        // The level header is the last header; its "Edit" opens the channel levels.
        lastRowOf(screen("EditAlleRenSetupFragment"), ListItemType.LIST_ITEM_HEADER_WITH_TEXT, ViewIds.headerSubtitle).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditVolumeTrimFragment")));
        // The rear right's row is last; its counter picks from -10..10 dB.
        lastRowOf(screen("EditVolumeTrimFragment"), ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX, ViewIds.incDecCounterTextView).performClick();
        ShadowLooper.idleMainLooper();
        ListView levels = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        levels.performItemClick(null, 13, 13);
        assertTrue(StartScreens.waitFor(() -> front.surround.get(2).level == 3));
    }

    /** That view of the last row of that type the screen's list draws. */
    private static View lastRowOf(androidx.fragment.app.Fragment screen, ListItemType type, int viewId) throws Exception {
        ListView list = ListScreens.filledList(screen);
        int last = -1;
        for (int position = 0; position < list.getCount(); position++) {
            Object row = list.getItemAtPosition(position);
            if (row instanceof ListItemConfig && ((ListItemConfig) row).getType() == type) {
                last = position;
            }
        }
        assertTrue("no " + type + " row", last >= 0);
        return list.getAdapter().getView(last, null, list).findViewById(viewId);
    }

    private androidx.fragment.app.Fragment screen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
