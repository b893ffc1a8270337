package alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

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

import java.util.concurrent.Callable;

import app.ui.ListItemConfig;
import stubs.speakers.SimulatedSpeakers;

/**
 * Voice-assistant setup (job 24), sounds: tapping "notification sounds" on the sounds screen turns them on
 * on the speaker, and the row then shows them on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaSoundsFragmentTest {

    private GarraBexController controller;

    @Before
    public void setUp() {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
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
        for (int i = 0; i < 300; i++) {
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

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int row(ListView list, String payload) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && payload.equals(((ListItemConfig) item).getPayload())) {
                return position;
            }
        }
        return -1;
    }

    @Test
    public void notificationSoundsTurnOnOnTheSpeaker() throws Exception {
        assertTrue(waitFor(() -> discovered("Kitchen") != null));
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity activity = host.setup().get();
        AlexaSoundsFragment fragment = new AlexaSoundsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", discovered("Kitchen"));
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = find(activity.findViewById(android.R.id.content));
        int position = row(list, "list_item_notification_sounds");
        assertTrue(position >= 0);
        list.performItemClick(null, position, position);

        assertTrue(waitFor(() -> "true".equals(SimulatedSpeakers.byName("Kitchen").settings.get("notificationSounds"))));
        assertTrue(waitFor(() -> ((ListItemConfig) list.getItemAtPosition(row(list, "list_item_notification_sounds"))).isSticky()));
        assertEquals(Boolean.TRUE, controller.isNotificationSoundsEnabled(discovered("Kitchen")));
    }

    @Test
    public void theChosenLocaleIsKeptByTheSpeaker() throws Exception {
        assertTrue(waitFor(() -> discovered("Kitchen") != null));
        DeviceGroup kitchen = discovered("Kitchen");
        assertEquals(Boolean.TRUE, new alexa.loader.AlexaSetLocaleAsyncTaskLoader(RuntimeEnvironment.getApplication(), kitchen, -1, "de-DE").loadInBackground());
        assertEquals("de-DE", SimulatedSpeakers.byName("Kitchen").settings.get("locale"));
        assertEquals("de-DE", new alexa.loader.AlexaGetLocaleAsyncTaskLoader(RuntimeEnvironment.getApplication(), kitchen, -1).loadInBackground());
    }
}
