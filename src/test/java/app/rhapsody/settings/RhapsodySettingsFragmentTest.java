package app.rhapsody.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import app.ui.ListItemConfig;
import app.ui.ListScreens;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.rhapsody.ShadowGarraBexRhapsodySDKJNI;

/**
 * Rhapsody settings: the settings screen loads the signed-in account from the service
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
        RhapsodySettingsFragment screen = new RhapsodySettingsFragment();
        ListScreens.show(screen);

        ListView list = ListScreens.filledList(screen);
        assertNotNull(list);
        assertEquals(3, ListScreens.rows(list));
        assertEquals("listener@rhapsody.test", ((ListItemConfig) list.getItemAtPosition(list.getHeaderViewsCount())).getKey());
    }
}
