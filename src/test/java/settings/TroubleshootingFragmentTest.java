package settings;

import static org.junit.Assert.assertEquals;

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

/** Settings (job 19): troubleshooting opens the FAQ and restarts the speakers only when there are some. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingFragmentTest {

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
                .add(android.R.id.content, new TroubleshootingFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        list = find(activity.findViewById(android.R.id.content));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.solrovia.garrabex.settings.faq"));
    }

    static ListView find(View view) {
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
    private void tap(int payload) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && Integer.valueOf(payload).equals(((ListItemConfig) item).getPayload())) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + payload);
    }

    @Test
    public void faqRowOpensTheFaq() {
        tap(0);
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void restartWithoutSpeakersReportsFailure() throws InterruptedException {
        tap(1);
        String failed = RuntimeEnvironment.getApplication().getString(R.string.stringRebootFailed);
        for (int i = 0; i < 100 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }
}
