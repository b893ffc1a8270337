package com.solrovia.garrabex.pandora.ui;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.pandora.ui.nowplaying.PandoraNowPlayingActivity;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.pandora.PandoraSignInServer;
import stubs.pandora.ShadowGarraBexPandoraSDKJNI;
import stubs.speakers.SimulatedSpeakers;

/**
 * Pandora's station jobs, tapped in the zone's source browser and signed in on its sign-in page: rename and
 * delete a station from its row menu, the genres and a genre's stations from the list's menu, and
 * a search for a new station from create station, whose tapped result plays on the zone and is on
 * the station list when the user comes back to it, there renamed and deleted from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class PandoraStationJobsTest {

    @Rule
    public SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private ActivityController<PandoraActivity> screen;

    private PandoraSignInServer signInPage;

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexPandoraSDKJNI.reset();
        signInPage = new PandoraSignInServer();
        System.setProperty("garrabex.pandora.authorize_url", signInPage.getBaseUrl());
        screen = PandoraScreens.openSignedIn();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        PandoraApi.getInstance().logoutUser();
        signInPage.stop();
    }

    private Fragment shown(String tag) throws Exception {
        assertTrue("no " + tag, waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag(tag) != null
                && screen.get().getSupportFragmentManager().findFragmentByTag(tag).isResumed()));
        return screen.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private boolean lists(Fragment fragment, String title) {
        return ListScreens.titles(fragment).contains(title);
    }

    /** Opens the row menu of the station so titled and picks the menu item with that id. */
    private void pickFromRowMenu(Fragment stations, String title, int itemId) throws Exception {
        ListView list = ListScreens.filledList(stations);
        int position = ListScreens.titles(stations).indexOf(title) + list.getHeaderViewsCount();
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(ViewIds.menuIconView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such menu item for " + title);
    }

    private AlertDialog dialog(String tag) throws Exception {
        assertTrue("no dialog " + tag, waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag(tag) != null));
        Dialog dialog = ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        return (AlertDialog) dialog;
    }

    /** Renames the station so titled from its row menu's rename dialog. */
    private void rename(Fragment stations, String title, String newTitle) throws Exception {
        pickFromRowMenu(stations, title, ViewIds.menuRenameStation);
        AlertDialog rename = dialog("com.solrovia.garrabex.pandora.rename_station_dialog_fragment");
        ((EditText) rename.findViewById(ViewIds.rename_station_edit_text)).setText(newTitle);
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Deletes the station so titled from its row menu, confirmed in the delete dialog. */
    private void delete(Fragment stations, String title) throws Exception {
        pickFromRowMenu(stations, title, ViewIds.menuDeleteStation);
        dialog("com.solrovia.garrabex.pandora.delete_station_dialog_fragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aStationIsRenamedThenDeletedFromItsRowMenu() throws Exception {
        Fragment stations = shown("PandoraStationListFragment");
        assertTrue(waitFor(() -> lists(stations, "Indie Folk Radio") && lists(stations, "Jazz Classics Radio")));

        rename(stations, "Indie Folk Radio", "Folk Evenings");
        assertTrue(ListScreens.titles(stations).toString(), waitFor(() -> lists(stations, "Folk Evenings") && !lists(stations, "Indie Folk Radio")));

        delete(stations, "Jazz Classics Radio");
        assertTrue(waitFor(() -> !lists(stations, "Jazz Classics Radio") && lists(stations, "Folk Evenings")));
    }

    @Test
    public void theGenresListTheirStations() throws Exception {
        shown("PandoraStationListFragment");
        shadowOf(screen.get()).clickMenuItem(ViewIds.menuGenreStations);
        Fragment genres = shown("PandoraBrowseGenresFragment");
        assertTrue(waitFor(() -> lists(genres, "Jazz") && lists(genres, "Rock")));

        assertTrue(ListScreens.tap(genres, "Jazz"));
        Fragment jazz = shown("PandoraGenreStationsFragment");
        assertTrue(waitFor(() -> lists(jazz, "Bebop Radio") && lists(jazz, "Smooth Jazz Radio")));
        assertFalse(lists(jazz, "Classic Rock Radio"));

        // a genre with a single station lists it too
        screen.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ListScreens.tap(shown("PandoraBrowseGenresFragment"), "Rock"));
        Fragment rock = shown("PandoraGenreStationsFragment");
        assertTrue(ListScreens.titles(rock).toString(), waitFor(() -> lists(rock, "Classic Rock Radio")));
    }

    @Test
    public void createStationFindsStationsByName() throws Exception {
        shown("PandoraStationListFragment");
        shadowOf(screen.get()).clickMenuItem(ViewIds.menuCreateStation);
        shown("PandoraSearchFragment");
        assertTrue(waitFor(() -> searchField() != null));
        searchField().setQuery("parker", true);
        assertTrue(searchResults().toString(), waitFor(() -> searchResults().toString().contains("Bebop Radio")));
        assertFalse(searchResults().toString().contains("Classic Rock Radio"));

        // tapping the result creates the listener's own station from it and plays it on the zone
        assertTrue(tapSearchResult("Bebop Radio"));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && PandoraApi.getInstance().getCurrentCollection() != null
                && PandoraApi.getInstance().getCurrentCollection().getId().startsWith("ST-")));
        // now playing opens once the play task has reported back on the main thread
        assertTrue(waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null));
        Intent nowPlaying = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PandoraNowPlayingActivity.class.getName(), nowPlaying.getComponent().getClassName());

        // back from now playing and from the search, the new station is on the list, renamed and deleted from its row
        screen.pause().stop().restart().resume();
        screen.get().onBackPressed();
        Fragment stations = shown("PandoraStationListFragment");
        assertTrue(ListScreens.titles(stations).toString(), waitFor(() -> lists(stations, "Bebop Radio")));
        rename(stations, "Bebop Radio", "Bebop Evenings");
        assertTrue(ListScreens.titles(stations).toString(), waitFor(() -> lists(stations, "Bebop Evenings") && !lists(stations, "Bebop Radio")));
        assertTrue(ShadowGarraBexPandoraSDKJNI.getStationNames().contains("Bebop Evenings"));
        delete(stations, "Bebop Evenings");
        assertTrue(waitFor(() -> !lists(stations, "Bebop Evenings") && lists(stations, "Jazz Classics Radio")));
        assertFalse(ShadowGarraBexPandoraSDKJNI.getStationNames().toString(), ShadowGarraBexPandoraSDKJNI.getStationNames().contains("Bebop Evenings"));
    }

    private boolean tapSearchResult(String title) {
        for (Fragment shown : screen.get().getSupportFragmentManager().findFragmentByTag("PandoraSearchFragment").getChildFragmentManager().getFragments()) {
            ListView list = shown.getView() == null ? null : ListScreens.findList(shown.getView());
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object row = list.getAdapter().getItem(i);
                if (row instanceof ListItemConfig && String.valueOf(((ListItemConfig) row).getTitle()).startsWith(title)) {
                    list.performItemClick(null, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        return false;
    }

    /** The rows of the lists the search screen shows. */
    private List<String> searchResults() {
        List<String> rows = new ArrayList<>();
        for (Fragment shown : screen.get().getSupportFragmentManager().findFragmentByTag("PandoraSearchFragment").getChildFragmentManager().getFragments()) {
            rows.addAll(ListScreens.titles(shown));
        }
        return rows;
    }

    private SearchView searchField() {
        List<SearchView> fields = new ArrayList<>();
        collect(screen.get().getWindow().getDecorView(), fields);
        return fields.isEmpty() ? null : fields.get(0);
    }

    private static void collect(View view, List<SearchView> found) {
        if (view instanceof SearchView) {
            found.add((SearchView) view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), found);
        }
    }
}
