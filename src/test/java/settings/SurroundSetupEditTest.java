package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.renvoro.SpeakerHelper;
import app.ui.ListScreens;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 11 for a surround setup the speakers already hold (Living Room fronts it, Bedroom plays its
 * rear channel), from Settings' rear channel row: its row opens the editor, which sets the rear's
 * level and then its distance (the level stays), and its row menu deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SurroundSetupEditTest {

    private MainActivity activity;
    private SimulatedSpeakers.Speaker front;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
        front = SimulatedSpeakers.byName("Living Room");
        SimulatedSpeakers.Speaker rear = SimulatedSpeakers.byName("Bedroom");
        for (SimulatedSpeakers.Speaker speaker : Arrays.asList(front, rear)) {
            speaker.capabilities.addAll(Arrays.asList("rear-channel", "surround"));
        }
        front.surround.add(new SimulatedSpeakers.SurroundChannel(front.id, "s", 3));
        front.surround.add(new SimulatedSpeakers.SurroundChannel(rear.id, "rs", 3));
        activity = StartScreens.walkToMainScreen();
        // The phone reads the setup from the speakers' announcements, which it repeats until it pairs.
        assertTrue(StartScreens.waitFor(() -> !GarraBexController.getInstance().getSetups().isEmpty()));
        pairLivingRoom();
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_SURROUND_SOUND"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoListFragment")));
        assertTrue(StartScreens.waitFor(() -> ListScreens.titles(screen("RenvoRoListFragment")).contains("Living Room")));
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    /** The setup's row opens its editor, which shows the rear's distance; the level row's button opens the levels, where +3 dB reaches the rear speaker; a distance set after it leaves that level. */
    @Test
    public void setupRowEditsTheRearLevel() throws Exception {
        StartScreens.tapListRow(activity, "RenvoRoListFragment", payload -> payload instanceof SpeakerLayout);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoEditIntroFragment")));
        // The distance row draws the rear's distance on its second line.
        TextView rearDistance = (TextView) lastRowOf(screen("RenvoRoEditIntroFragment"), ListItemType.LIST_ITEM_SUBTEXT_SUBTEXT_SUBTEXT_BUTTON, ViewIds.subtitleText1);
        assertEquals(activity.getString(StringResourceIds.stringIdRear) + ": " + SpeakerHelper.formatDistance(3, activity.getResources()), rearDistance.getText().toString());
        lastRowOf(screen("RenvoRoEditIntroFragment"), ListItemType.LIST_ITEM_SUBTEXT_SUBTEXT_BUTTON, ViewIds.actionButton).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoEditLevelFragment")));
        // The rear's level row is last; its counter picks from -10..10 dB.
        lastRowOf(screen("RenvoRoEditLevelFragment"), ListItemType.LIST_ITEM_TEXT_INC_DEC_COUNTERBOX, ViewIds.incDecCounterTextView).performClick();
        ShadowLooper.idleMainLooper();
        ListView levels = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        levels.performItemClick(null, 13, 13);
        assertTrue(StartScreens.waitFor(() -> front.surround.get(1).level == 3));

        // Back on the editor, the distance row's button opens the distances: the rear keeps its level.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoEditIntroFragment")));
        lastRowOf(screen("RenvoRoEditIntroFragment"), ListItemType.LIST_ITEM_SUBTEXT_SUBTEXT_SUBTEXT_BUTTON, ViewIds.actionButton).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoEditDistanceFragment")));
        lastRowOf(screen("RenvoRoEditDistanceFragment"), ListItemType.LIST_ITEM_TEXT_INC_DEC_COUNTERBOX, ViewIds.incDecCounterTextView).performClick();
        ShadowLooper.idleMainLooper();
        ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 6, 6);
        assertTrue(StartScreens.waitFor(() -> front.surround.get(1).distance != 3));
        assertEquals(3, front.surround.get(1).level);
    }

    /** The setup's row menu deletes it: the delete screen pairs with the setup and the speaker gives it up. */
    @Test
    public void setupRowMenuDeletesTheSetup() throws Exception {
        ListScreens.tapRowMenu(ListScreens.filledList(screen("RenvoRoListFragment")), 0, activity.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoDeleteProgressFragment")));
        assertTrue(StartScreens.waitFor(() -> front.surround.isEmpty()));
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

    private void pairLivingRoom() throws Exception {
        StartScreens.openSpeakerList(activity);
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains("Living Room")));
        View row = StartScreens.find(activity.findViewById(R.id.speaker_device_list), "Living Room");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(StartScreens.waitFor(() -> GarraBexController.getInstance().isZonePaired(ZoneId.ZONE_0)));
    }
}
