package search2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.tidal.TidalStandIns;
import com.solrovia.garrabex.tidal.ui.TidalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListScreens;

/**
 * Tidal search (job 28): a query typed and submitted in the Tidal screen's search field lists the
 * catalog's matching tracks, and no others.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalSearchTest {

    private TidalStandIns standIns;
    private ActivityController<TidalActivity> controller;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        standIns = new TidalStandIns();
        standIns.signInOnPage();
        ListScreens.bindTaskService();
    }

    @After
    public void tearDown() {
        controller.pause().destroy();
        standIns.stop();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The titles of the rows the screen shows now. */
    private static List<String> rows(TidalActivity activity) {
        List<ListView> lists = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), ListView.class, lists);
        List<String> titles = new ArrayList<>();
        for (ListView list : lists) {
            for (int position = 0; position < list.getCount(); position++) {
                Object row = list.getItemAtPosition(position);
                if (row instanceof ListItemConfig) {
                    titles.add(String.valueOf(((ListItemConfig) row).getTitle()));
                }
            }
        }
        return titles;
    }

    private static SearchView searchField(TidalActivity activity) {
        List<SearchView> fields = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), SearchView.class, fields);
        return fields.isEmpty() ? null : fields.get(0);
    }

    @Test
    public void aSubmittedQueryListsTheMatchingTracks() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), TidalActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)
                .putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", standIns.livingRoom());
        controller = Robolectric.buildActivity(TidalActivity.class, launch).setup();
        TidalActivity activity = controller.get();
        assertTrue("no main menu", TidalStandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MainMenuFragment") != null));

        // the search button of the Tidal screens sends this
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.solrovia.garrabex.tidal.search_fragment"));
        assertTrue("no search field", TidalStandIns.waitFor(() -> searchField(activity) != null));

        searchField(activity).setQuery("blue", true);

        assertTrue("no results: " + rows(activity), TidalStandIns.waitFor(() -> rows(activity).contains("Blue in Green")));
        assertFalse(rows(activity).contains("So What"));
    }
}
