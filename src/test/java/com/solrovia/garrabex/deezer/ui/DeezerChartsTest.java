package com.solrovia.garrabex.deezer.ui;

import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.deezer.DeezerApiServer;

/**
 * Deezer explore and charts (job 29) from the main menu: the explore page lists an editorial
 * section's albums; the tabbed charts page opens and its first tab lists the service's chart tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class DeezerChartsTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private DeezerApiServer server;
    private ActivityController<DeezerActivity> screen;
    private DeezerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new DeezerApiServer();
        System.setProperty("garrabex.deezer.api_url", server.getBaseUrl());
        try {
            // an earlier test's session would skip the sign-in page: a refused sign-in ends it
            DeezerServiceFacade.getInstance().initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
            DeezerServiceFacade.getInstance().login("deezer.listener@example.org", "");
        } catch (DeezerException signedOut) {
        }
        screen = ServiceScreens.open(DeezerActivity.class, speakers);
        activity = screen.get();
    }

    @After
    public void tearDown() {
        screen.destroy();
        server.stop();
    }

    private Fragment top(String tag) {
        return ServiceScreens.top(activity, tag);
    }

    private void openFromMainMenu(int item) throws Exception {
        ServiceScreens.signIn(activity, "deezer.listener@example.org", "stand-in-deezer-1");
        assertTrue("no upgrade page", waitFor(() -> top("TimeLimitWarningFragment") != null));
        top("TimeLimitWarningFragment").getView().findViewById(ViewIds.launch_main_menu_button).performClick();
        String title = activity.getString(item);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), title)));
    }

    @Test
    public void theExplorePageListsTheEditorsAlbums() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_explore);
        assertTrue("no explore albums", waitFor(() -> top("ExploreFragment") != null
                && ListScreens.titles(top("ExploreFragment")).contains("Moon Safari")));
    }

    @Test
    public void theChartsPageListsTheChartTracks() throws Exception {
        openFromMainMenu(StringResourceIds.deezer_charts);
        assertTrue("no chart tracks", waitFor(() -> top("ChartsFragment") != null
                && ListScreens.titles(top("ChartsFragment")).contains("One More Time")));
    }
}
