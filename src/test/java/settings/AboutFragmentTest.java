package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.ui.ListScreens;

/** Settings: the About screen shows the app version and opens licences, privacy policy and terms. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    private ListView list;
    private List<String> broadcasts;

    @Before
    public void setUp() {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        AppCompatActivity activity = ListScreens.show(new AboutFragment());
        ShadowLooper.idleMainLooper();
        list = ListScreens.findList(activity.findViewById(android.R.id.content));
        IntentFilter filter = new IntentFilter("com.solrovia.garrabex.settings.licenses_fragment");
        filter.addAction("com.solrovia.garrabex.settings.privacy_policy");
        filter.addAction("com.solrovia.garrabex.settings.terms_and_conditions");
        broadcasts = ListScreens.recordBroadcasts(filter);
    }

    @Test
    public void versionRowAndLinks() {
        String version = RuntimeEnvironment.getApplication().getString(R.string.appVersionTitle) + ": ";
        assertEquals(version + "8.7.1.1491", String.valueOf(ListScreens.tap(list, 1).getTitle()));
        assertTrue(broadcasts.isEmpty());

        ListScreens.tap(list, 2);
        ListScreens.tap(list, 3);
        ListScreens.tap(list, 4);
        assertEquals("com.solrovia.garrabex.settings.licenses_fragment", broadcasts.get(0));
        assertEquals("com.solrovia.garrabex.settings.privacy_policy", broadcasts.get(1));
        assertEquals("com.solrovia.garrabex.settings.terms_and_conditions", broadcasts.get(2));
    }
}
