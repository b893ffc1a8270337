package app.chromecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;

/**
 * Casting (job 23): the checking screen asks each new speaker for its cast state; a speaker that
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
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(context, null, false, -1, -1, -1);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.solrovia.garrabex.chromecast.launch_chromecast_terms_of_service_action"));
    }

    @After
    public void tearDown() {
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private DeviceGroup discovered(String name) {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if (name.equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    @Test
    public void aSpeakerWithCastingOffLeadsToTheTermsOfService() throws Exception {
        assertTrue(waitFor(() -> discovered("Kitchen") != null));
        ArrayList<DeviceGroup> devices = new ArrayList<>();
        devices.add(discovered("Kitchen"));
        ChromecastCheckingFragment checking = new ChromecastCheckingFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.chromecast.entered_garrabex_list_supporting_new_cast", devices);
        checking.setArguments(args);

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity activity = host.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, checking).commitNow();

        assertTrue(waitFor(() -> broadcasts.size() == 1));
        assertEquals(devices, broadcasts.get(0).getSerializableExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list"));
        assertTrue(broadcasts.get(0).getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false));
    }
}
