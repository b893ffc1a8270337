package app.rhapsody.browse;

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
 * Rhapsody browse (job 30): after sign-in the browse screen lists the service's genres, read
 * through RhapsodyService from the stand-in of the native SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyBrowseFragmentTest {

    @Before
    public void setUp() {
        ShadowGarraBexRhapsodySDKJNI.reset();
        RhapsodyService.getInstance().initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
        RhapsodyService.getInstance().login("listener@rhapsody.test", "opensesame");
    }

    @Test
    public void browseListsTheGenres() throws Exception {
        RhapsodyBrowseFragment screen = new RhapsodyBrowseFragment();
        ListScreens.show(screen);

        ListView list = ListScreens.filledList(screen);
        assertNotNull(list);
        assertEquals(3, ListScreens.rows(list));
        assertEquals("Rock", ((ListItemConfig) list.getItemAtPosition(list.getHeaderViewsCount())).getTitle().toString());
    }
}
