package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;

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

import app.ui.ListItemConfig;

/** Settings (job 19): the About screen shows the app version and opens licences, privacy policy and terms. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    private ListView list;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationSingleton.getInstance().init(context);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity activity = host.setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AboutFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        list = TroubleshootingFragmentTest.find(activity.findViewById(android.R.id.content));
        IntentFilter filter = new IntentFilter("com.solrovia.garrabex.settings.licenses_fragment");
        filter.addAction("com.solrovia.garrabex.settings.privacy_policy");
        filter.addAction("com.solrovia.garrabex.settings.terms_and_conditions");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private ListItemConfig row(int payload) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && Integer.valueOf(payload).equals(((ListItemConfig) item).getPayload())) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return (ListItemConfig) item;
            }
        }
        throw new AssertionError("no row " + payload);
    }

    @Test
    public void versionRowAndLinks() {
        String version = RuntimeEnvironment.getApplication().getString(R.string.appVersionTitle) + ": ";
        assertTrue(String.valueOf(row(1).getTitle()).startsWith(version));
        assertTrue(broadcasts.isEmpty());

        row(2);
        row(3);
        row(4);
        assertEquals("com.solrovia.garrabex.settings.licenses_fragment", broadcasts.get(0));
        assertEquals("com.solrovia.garrabex.settings.privacy_policy", broadcasts.get(1));
        assertEquals("com.solrovia.garrabex.settings.terms_and_conditions", broadcasts.get(2));
    }
}
