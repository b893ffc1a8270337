package app.rhapsody.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ListItemConfig;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.rhapsody.ShadowGarraBexRhapsodySDKJNI;

/**
 * Rhapsody settings (job 30): the settings screen loads the signed-in account from the service
 * (the stand-in of the native SDK) and offers sign-out for that account, privacy and terms.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodySettingsFragmentTest {

    @Before
    public void setUp() {
        ShadowGarraBexRhapsodySDKJNI.reset();
        RhapsodyService.getInstance().initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
        RhapsodyService.getInstance().login("listener@rhapsody.test", "opensesame");
    }

    @Test
    public void settingsShowTheSignedInAccount() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity host = controller.setup().get();
        RhapsodySettingsFragment screen = new RhapsodySettingsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();

        ListView list = null;
        for (int i = 0; i < 200 && (list == null || rows(list) <= 0); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            list = findList(screen.getView());
        }
        assertNotNull(list);
        assertEquals(3, rows(list));
        assertEquals("listener@rhapsody.test", ((ListItemConfig) list.getItemAtPosition(list.getHeaderViewsCount())).getKey());
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
