package app.speaker.stereo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.tidal.state.ControllerState;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Job 10 (stereo pair with subwoofer layouts): on the subwoofer layout screen the user steps the count up to one and
 * goes on; the one subwoofer on the network is taken, the confirm screen starts the setup, and the speakers end up
 * with the left speaker fronting the layout of left, right and subwoofer. The layout screen counts only subwoofers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StereoSubwooferSetupTest {

    private static final String SETUP_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra";

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    private final List<Intent> sent = new ArrayList<>();
    private final List<ActivityController<AppCompatActivity>> hosts = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @After
    public void closeScreens() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        for (ActivityController<AppCompatActivity> host : hosts) {
            host.pause().stop().destroy();
        }
    }

    private void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.solrovia.garrabex.speaker.ui.stereo." + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
    }

    private Intent awaitSent(String action) throws Exception {
        String full = "com.solrovia.garrabex.speaker.ui.stereo." + action;
        assertTrue(action, SpeakerTestSetup.waitFor(() -> sent.stream().anyMatch(i -> full.equals(i.getAction()))));
        return sent.stream().filter(i -> full.equals(i.getAction())).findFirst().get();
    }

    private <F extends Fragment> F show(F screen, ControllerState setup) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(SETUP_EXTRA, setup);
        screen.setArguments(arguments);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        hosts.add(host.setup());
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static void press(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aStereoPairWithOneSubwooferIsSetUpOnTheSpeakers() throws Exception {
        ControllerState setup = new ControllerState();
        setup.setZone(speakers.awaitDiscovered("Living Room"));
        setup.setSource(speakers.awaitDiscovered("Bedroom"));
        assertNotNull(speakers.awaitDiscovered("Subwoofer"));
        record("stereo_confirm_speaker_fragment", "stereo_mode_three_setup_fragment", "stereo_choose_name_fragment");

        SelectSubwooferLayoutFragment layouts = show(new SelectSubwooferLayoutFragment(), setup);
        ListView list = ListScreens.findList(layouts.getView());
        press(list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(ViewIds.rightButtonView));
        layouts.getView().findViewById(ViewIds.actionButton).performClick();
        ControllerState chosen = (ControllerState) awaitSent("stereo_confirm_speaker_fragment").getSerializableExtra(SETUP_EXTRA);
        assertEquals(1, chosen.getMode());
        assertEquals("Subwoofer", chosen.getDevice().getName());

        ConfirmStereoSetupFragment confirm = show(new ConfirmStereoSetupFragment(), chosen);
        confirm.getView().findViewById(ViewIds.actionButton).performClick();
        show(new StereoPairModeThreeSetupFragment(),
                (ControllerState) awaitSent("stereo_mode_three_setup_fragment").getSerializableExtra(SETUP_EXTRA));

        awaitSent("stereo_choose_name_fragment");
        List<SimulatedSpeakers.SurroundChannel> layout = SimulatedSpeakers.byName("Living Room").surround;
        assertEquals(3, layout.size());
        assertEquals(SimulatedSpeakers.byName("Bedroom").id, layout.get(1).speakerId);
        assertEquals("lfe", layout.get(2).role);
        assertEquals(SimulatedSpeakers.byName("Subwoofer").id, layout.get(2).speakerId);
    }

    @Test
    public void onlySubwoofersCountForTheSubwooferSlot() throws Exception {
        assertNotNull(speakers.awaitDiscovered("Subwoofer"));
        List eligible = speakers.controller().getEligibleDevices();
        assertEquals(1, eligible.size());
        assertEquals("Subwoofer", ((DeviceGroup) eligible.get(0)).getName());
    }
}
