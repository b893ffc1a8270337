package app.jalsalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ListItemConfig;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.jalsalin.JalsaLinApiServer;

/**
 * JalsaLin browse (job 33): the talk radio screen loads the genre list from the service (the HTTP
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
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity host = controller.setup().get();
        TalkRadioFragment screen = new TalkRadioFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();

        ListView list = null;
        for (int i = 0; i < 200 && (list == null || rows(list) <= 0); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            list = findList(screen.getView());
        }
        assertNotNull(list);
        assertEquals(3, rows(list));
        assertEquals("Rock", ((ListItemConfig) list.getItemAtPosition(list.getHeaderViewsCount())).getTitle().toString());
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
