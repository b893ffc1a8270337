package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;

/** Settings (job 19): the advanced settings list toggles what its rows say and guards the speaker screens. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsFragmentTest {

    private ListView list;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationSingleton.getInstance().init(context);
        ApplicationSingleton.getInstance().reset();
        // Settings rows live under an action bar, as in the main screen's toolbar.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity activity = host.setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AdvancedSettingsFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        list = find(activity.findViewById(android.R.id.content));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.solrovia.garrabex.settings.power_sleep_mode_fragment"));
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

    /** Taps the row whose payload is given, as a user would. */
    private ListItemConfig tap(int payload) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && Integer.valueOf(payload).equals(((ListItemConfig) item).getPayload())) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return row(payload);
            }
        }
        throw new AssertionError("no row " + payload);
    }

    private ListItemConfig row(int payload) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && Integer.valueOf(payload).equals(((ListItemConfig) item).getPayload())) {
                return (ListItemConfig) item;
            }
        }
        throw new AssertionError("no row " + payload);
    }

    @Test
    public void rowsToggleTheSettingTheyShow() {
        boolean help = GarraBexController.getInstance().isHelpSequenceEnabled();
        assertEquals(!help, tap(6).isChecked());
        assertEquals(!help, GarraBexController.getInstance().isHelpSequenceEnabled());

        assertFalse(ApplicationSingleton.getInstance().isConnectSpeakerScreenRemoved());
        assertTrue(tap(12).isChecked());
        assertTrue(ApplicationSingleton.getInstance().isConnectSpeakerScreenRemoved());
    }

    @Test
    public void powerSleepModeNeedsAConnectedSpeaker() {
        tap(14);
        assertTrue(broadcasts.isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notConnectedMessage), ShadowToast.getTextOfLatestToast());
    }
}
