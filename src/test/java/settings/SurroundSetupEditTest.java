package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ListScreens;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import stubs.speakers.SimulatedSpeakers;

/**
 * Surround rear channels from Settings' rear channel row: a surround setup made on its screens (Den fronts it,
 * Bedroom plays its rear channel) opens its editor from its row, which sets the rear's level and then
 * its distance (the level stays), and its row menu deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SurroundSetupEditTest {

    private MainActivity activity;
    private SimulatedSpeakers.Speaker front;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
        // Den (no TV input, no speaker linked to it) can front a surround setup, Bedroom can play its rear channel.
        front = SimulatedSpeakers.byName("Den");
        front.capabilities.remove("tv-multiroom");
        for (SimulatedSpeakers.Speaker speaker : Arrays.asList(front, SimulatedSpeakers.byName("Bedroom"))) {
            speaker.capabilities.addAll(Arrays.asList("rear-channel", "surround"));
        }
        activity = StartScreens.walkToMainScreen();
        StartScreens.pairLivingRoom(activity);
        // Back closes the speaker list, which covers the toolbar.
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_SURROUND_SOUND"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoListFragment")));
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    /**
     * The add button, the speaker choice and the one-rear choice open the setup's front and rear slots; Den
     * as the front and Bedroom as the rear, set up, make Bedroom play Den's rear channel. Its row then opens
     * the editor: +3 dB set on the rear's level row reaches the rear speaker, a distance set after it leaves that
     * level, and the row menu's delete makes the speaker give the setup up.
     */
    @Test
    public void rearChannelSetUpKeepsItsLevelAndDistanceAndIsDeleted() throws Exception {
        StartScreens.tap(activity, R.id.fab);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoSetupFragment")));
        tapText(activity.getString(R.string.speakerSetupLabel));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoSpeakerSetupFragment")));
        tapText(activity.getString(R.string.rear_setup_one_rear));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoRearSetupFragment")));
        chooseSpeaker(activity.getString(R.string.stringFrontSpeakerName), "Den");
        chooseSpeaker(activity.getString(R.string.stringRearSpeakerName), "Bedroom");
        StartScreens.tap(activity, R.id.setupButtonId);
        assertTrue(StartScreens.waitFor(() -> front.surround.size() == 2));
        assertEquals("rs", front.surround.get(1).role);
        assertEquals(SimulatedSpeakers.byName("Bedroom").id, front.surround.get(1).speakerId);
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains(activity.getString(R.string.setupCompleteTitle))));

        // Done leads back to the setups, where the new one's row opens its editor.
        StartScreens.tap(activity, ViewIds.setupActionButton);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoListFragment")));
        assertTrue(StartScreens.waitFor(() -> ListScreens.titles(screen("RenvoRoListFragment")).contains("Den")));
        StartScreens.tapListRow(activity, "RenvoRoListFragment", payload -> payload instanceof SpeakerLayout);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoEditIntroFragment")));
        lastRowOf(screen("RenvoRoEditIntroFragment"), ListItemType.LIST_ITEM_SUBTEXT_SUBTEXT_BUTTON, ViewIds.actionButton).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoEditLevelFragment")));
        // The rear's level row is last; its counter picks from -10..10 dB.
        lastRowOf(screen("RenvoRoEditLevelFragment"), ListItemType.LIST_ITEM_TEXT_INC_DEC_COUNTERBOX, ViewIds.incDecCounterTextView).performClick();
        ShadowLooper.idleMainLooper();
        ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 13, 13);
        // The screen sends the level half a second after the last change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(StartScreens.waitFor(() -> front.surround.get(1).level == 3));

        // Back on the editor, the distance row's button opens the distances: the rear keeps its level.
        int distance = front.surround.get(1).distance;
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoEditIntroFragment")));
        lastRowOf(screen("RenvoRoEditIntroFragment"), ListItemType.LIST_ITEM_SUBTEXT_SUBTEXT_SUBTEXT_BUTTON, ViewIds.actionButton).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoEditDistanceFragment")));
        lastRowOf(screen("RenvoRoEditDistanceFragment"), ListItemType.LIST_ITEM_TEXT_INC_DEC_COUNTERBOX, ViewIds.incDecCounterTextView).performClick();
        ShadowLooper.idleMainLooper();
        ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 6, 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(StartScreens.waitFor(() -> front.surround.get(1).distance != distance));
        assertEquals(3, front.surround.get(1).level);

        // Back on the setups, the row menu's delete: the delete screen pairs with the setup and the speaker gives it up.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoEditIntroFragment")));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoListFragment")));
        ListScreens.tapRowMenu(ListScreens.filledList(screen("RenvoRoListFragment")), 0, activity.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoDeleteProgressFragment")));
        assertTrue(StartScreens.waitFor(() -> front.surround.isEmpty()));
    }

    /** Picks the speaker for the setup's slot so titled and keeps the distance shown. */
    private void chooseSpeaker(String slot, String speaker) throws Exception {
        assertTrue(ListScreens.tap(screen("RenvoRoRearSetupFragment"), slot));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoSelectSpeakerFragment")));
        assertTrue(StartScreens.waitFor(() -> ListScreens.titles(screen("RenvoRoSelectSpeakerFragment")).contains(speaker)));
        assertTrue(ListScreens.tap(screen("RenvoRoSelectSpeakerFragment"), speaker));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoSelectDistanceFragment")));
        StartScreens.tap(activity, R.id.bottom_button);
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("RenvoRoRearSetupFragment")));
    }

    private void tapText(String text) {
        View row = StartScreens.find(activity.getWindow().getDecorView(), text);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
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
