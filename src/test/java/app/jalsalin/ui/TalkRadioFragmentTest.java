package app.jalsalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import app.ui.ListItemConfig;
import app.ui.ListScreens;

import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.jalsalin.JalsaLinApiServer;

/**
 * JalsaLin browse: the talk radio screen loads the genre list from the service (the HTTP
 * stand-in) and lists each genre.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkRadioFragmentTest {

    private JalsaLinApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new JalsaLinApiServer();
        System.setProperty("garrabex.jalsalin.api_url", server.getBaseUrl());
        JalsaLinManager.getInstance().clearSessionData();
        JalsaLinManager.getInstance().initialize(RuntimeEnvironment.getApplication(), "client-1", "Phone", "Robolectric");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void talkRadioListsTheGenresOfTheService() throws Exception {
        TalkRadioFragment screen = new TalkRadioFragment();
        ListScreens.show(screen);

        ListView list = ListScreens.filledList(screen);
        assertNotNull(list);
        assertEquals(3, ListScreens.rows(list));
        assertEquals("Rock", ((ListItemConfig) list.getItemAtPosition(list.getHeaderViewsCount())).getTitle().toString());
    }
}
