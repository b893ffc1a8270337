package app.alleren.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.ui.ListItemConfig;
import app.ui.ListScreens;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 12 from the main screen the start walk ends on: the Settings row for home theaters lists the
 * home theater the Den soundbar fronts (Kitchen and Bedroom its surrounds, Living Room its
 * subwoofer); its edit screen changes a surround's trim and distance on the speakers.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTheaterSettingsTest {

    private MainActivity activity;
    private SimulatedSpeakers.Speaker den;

    @Before
    public void setUp() throws Exception {
        activity = StartScreens.startToMainScreen();
        den = SimulatedSpeakers.byName("Den");
        // Den, which can take rear channels, fronts the home theater.
        den.capabilities.add("rear-channel");
        den.surround.add(new SimulatedSpeakers.SurroundChannel(den.id, "s", 10));
        den.surround.add(new SimulatedSpeakers.SurroundChannel(SimulatedSpeakers.byName("Kitchen").id, "rl", 10));
        den.surround.add(new SimulatedSpeakers.SurroundChannel(SimulatedSpeakers.byName("Bedroom").id, "rr", 10));
        den.surround.add(new SimulatedSpeakers.SurroundChannel(SimulatedSpeakers.byName("Living Room").id, "lfe", 10));
        assertTrue(StartScreens.waitFor(() -> !GarraBexController.getInstance().getAlleRenSetups().isEmpty()));
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    @Test
    public void homeTheaterRowChangesTrimAndDistance() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_HOME_THEATER"));
        StartScreens.tapListRow(activity, "AlleRenListFragmentTag", payload -> payload instanceof SpeakerLayout);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditAlleRenSetupFragment")));

        // The level header opens the trim screen; the rear left trim set to 1 reaches the speaker.
        tapRow("EditAlleRenSetupFragment", "ITEM_TYPE_LEVEL");
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditVolumeTrimFragment")));
        // The trim list runs from -10, so its twelfth place is 1.
        choose("EditVolumeTrimFragment", activity.getString(StringResourceIds.rearLeft) + ":", 11);
        assertTrue(StartScreens.waitFor(() -> den.surround.get(1).level == 1));
        assertTrue(StartScreens.waitFor(() -> "1".equals(rearLeft().getGroupName())));

        // The distance header opens the distance screen; the rear left moved to 11 reaches the speaker.
        activity.getSupportFragmentManager().popBackStack();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditAlleRenSetupFragment")));
        tapRow("EditAlleRenSetupFragment", "ITEM_TYPE_DISTANCE");
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("EditDistanceToSpeakerFragment")));
        // The distance list runs from 2, so its tenth place is 11.
        choose("EditDistanceToSpeakerFragment", activity.getString(StringResourceIds.rearLeft) + ":", 9);
        assertTrue(StartScreens.waitFor(() -> den.surround.get(1).distance == 11));
        assertTrue(den.surround.get(1).level == 1);
        // The trim and distance screens never resent the soundbar's own level.
        assertEquals(0, den.surround.get(0).level);
    }

    /** Taps the row of the screen's list whose extra is so named. */
    private void tapRow(String tag, String extra) throws Exception {
        ListView list = ListScreens.filledList(screen(tag));
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && extra.equals(String.valueOf(((ListItemConfig) item).getExtra()))) {
                list.performItemClick(null, position, position);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + extra + " on " + tag);
    }

    /** Opens the level list of the row so titled from its value, picks the level at that place and lets the screen send it. */
    private void choose(String tag, String title, int place) throws Exception {
        ListView list = ListScreens.filledList(screen(tag));
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof ListItemConfig)
                || !title.equals(String.valueOf(((ListItemConfig) list.getItemAtPosition(position)).getTitle()))) {
            position++;
        }
        list.getAdapter().getView(position, null, list).findViewById(ViewIds.incDecCounterTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView levels = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        levels.performItemClick(null, place, place);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The rear left channel of the home theater as the app last heard the soundbar announce it. */
    private static ChannelInfo rearLeft() {
        for (Object channel : GarraBexController.getInstance().getSetups().get(0).getDevices()) {
            if ("rl".equals(((ChannelInfo) channel).getRoleText())) {
                return (ChannelInfo) channel;
            }
        }
        return null;
    }

    private Fragment screen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
