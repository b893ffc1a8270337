package com.solrovia.garrabex.speaker;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.speakers.SimulatedSpeakers;

/**
 * Pairing, adding and removing speakers from the main screen the start walk ends on, against the simulated speakers:
 * the speaker list of the first zone.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerScreensTest {

    private static final String LIVING_ROOM_ID = "00A0960A0001";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = StartScreens.startToMainScreen();
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    /**
     * Ticking a speaker in the list of an empty zone pairs it; ticking others adds them,
     * unticking one takes it out; the primary's row and then the action button make the other
     * speaker the zone's primary.
     */
    @Test
    public void speakerListPairsAddsRemovesAndSwitchesSpeakers() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = StartScreens.pairLivingRoom(activity);
        SimulatedSpeakers.Speaker bedroom = SimulatedSpeakers.byName("Bedroom");
        SimulatedSpeakers.Speaker den = SimulatedSpeakers.byName("Den");
        // Rows of speakers the list already shows are updated in place.
        int[] changed = {0};
        RecyclerView list = activity.findViewById(R.id.speaker_device_list).findViewById(R.id.device_list);
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed[0] += itemCount;
            }
        });
        StartScreens.tapSpeakerRow(activity, "Bedroom");
        assertTrue(StartScreens.waitFor(() -> LIVING_ROOM_ID.equals(bedroom.linkedTo)));
        StartScreens.tapSpeakerRow(activity, "Den");
        assertTrue(StartScreens.waitFor(() -> LIVING_ROOM_ID.equals(den.linkedTo)));
        // Unticked once its row shows it in the zone, it leaves the zone.
        assertTrue(StartScreens.waitFor(() -> shown(box("Den"), true)));
        assertTrue(changed[0] > 0);
        StartScreens.tapSpeakerRow(activity, "Den");
        assertTrue(StartScreens.waitFor(() -> den.linkedTo == null && shown(box("Den"), false)));

        StartScreens.tapSpeakerRow(activity, "Living Room");
        StartScreens.tap(activity, R.id.action_button);
        // The app has paired the zone's new primary too (its zone thread would pair the next start's zone otherwise).
        assertTrue(StartScreens.waitFor(() -> livingRoom.pairedWith == null && bedroom.pairedWith != null
                && GarraBexController.getInstance().isZonePaired(ZoneId.ZONE_0)));
    }

    /** The check box of the speaker list's row of that speaker. */
    private CheckBox box(String name) {
        View row = StartScreens.find(activity.findViewById(R.id.speaker_device_list), name);
        while (row.findViewById(R.id.checkBox) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.checkBox);
    }

    private static boolean shown(CheckBox box, boolean checked) {
        return box.isShown() && box.isChecked() == checked;
    }
}
