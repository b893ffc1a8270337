package app.group.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import app.speaker.group.GroupMembershipLoader;
import stubs.speakers.SimulatedSpeakers;

/**
 * Job 13 (speaker groups, from the screen): the groups screen lists the group the speakers carry with its members,
 * and tapping it opens the group's speaker selection for editing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GroupsScreenTest {

    private GarraBexController controller;

    @Before
    public void setUp() {
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), null, false, -1, -1, -1);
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
    public void listsTheGroupAndTapOpensItForEditing() throws Exception {
        assertTrue(waitFor(() -> discovered("Kitchen") != null && discovered("Den") != null));
        new GroupMembershipLoader(RuntimeEnvironment.getApplication(), "Downstairs",
                Arrays.asList(discovered("Kitchen"), discovered("Den")), null).loadInBackground();
        assertTrue(waitFor(() -> !controller.getGroups().isEmpty()));

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity activity = host.setup().get();
        GroupsFragment fragment = new GroupsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = fragment.getView().findViewById(android.R.id.list);
        assertNotNull(list);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));

        final Intent[] opened = new Intent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened[0] = intent;
            }
        }, new IntentFilter("com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment"));
        int position = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();

        assertNotNull(opened[0]);
        assertEquals("Downstairs", opened[0].getStringExtra("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg"));
    }
}
