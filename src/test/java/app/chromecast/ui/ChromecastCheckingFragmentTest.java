package app.chromecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.discovered;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import app.ui.ListScreens;

/**
 * Casting: the checking screen asks each new speaker for its cast state; a speaker that
 * supports casting but has it off sends the user on to the terms of service.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastCheckingFragmentTest {

    private GarraBexController controller;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationSingleton.getInstance().init(context);
        controller = SpeakerTestSetup.start();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.solrovia.garrabex.chromecast.launch_chromecast_terms_of_service_action"));
    }

    @After
    public void tearDown() {
        SpeakerTestSetup.stop(controller);
    }

    @Test
    public void aSpeakerWithCastingOffLeadsToTheTermsOfService() throws Exception {
        assertTrue(waitFor(() -> discovered(controller, "Kitchen") != null));
        check(discovered(controller, "Kitchen"));
        assertTrue(broadcasts.get(0).getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false));
    }

    @Test
    public void aSpeakerThatDoesNotAnswerIsPolledWhileTheNextLeadsToTheTermsOfService() throws Exception {
        assertTrue(waitFor(() -> discovered(controller, "Kitchen") != null && discovered(controller, "Bedroom") != null));
        // The Bedroom has no casting built in, so it gives no cast state.
        check(discovered(controller, "Bedroom"), discovered(controller, "Kitchen"));
    }

    /** Checks the speakers and waits for the terms of service to be asked for with all of them. */
    private void check(DeviceGroup... speakers) throws Exception {
        ArrayList<DeviceGroup> devices = new ArrayList<>(Arrays.asList(speakers));
        ChromecastCheckingFragment checking = new ChromecastCheckingFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.chromecast.entered_garrabex_list_supporting_new_cast", devices);
        checking.setArguments(args);

        ListScreens.show(checking);

        assertTrue(waitFor(() -> broadcasts.size() == 1));
        assertEquals(devices, broadcasts.get(0).getSerializableExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list"));
    }
}
