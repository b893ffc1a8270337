package com.solrovia.garrabex.rhapsody.ui;

import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.rhapsody.ShadowGarraBexRhapsodySDKJNI;

/**
 * Rhapsody My Music (job 30) from its screens: a library track is made a favourite and added to a
 * new playlist from its row menu; a playlist is renamed, reordered and deleted from its page's
 * action bar and a track removed from its row menu. The changes stay with the service's stand-in
 * and show when the screens are opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyMyMusicTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private ActivityController<RhapsodyActivity> screen;
    private RhapsodyActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexRhapsodySDKJNI.reset();
        ShadowGarraBexRhapsodySDKJNI.setPaid(true);
        RhapsodyService.getInstance().logout();
        screen = ServiceScreens.open(RhapsodyActivity.class, speakers);
        activity = screen.get();
        // a session the service kept from an earlier test signs in by itself
        assertTrue(waitFor(() -> top("LoginFragment") != null || top("MainMenuFragment") != null));
        if (top("LoginFragment") != null) {
            ServiceScreens.signIn(activity, "listener@rhapsody.test", "opensesame");
        }
        String myMusic = activity.getString(StringResourceIds.myMusic);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), myMusic)));
        assertTrue("no my music", waitFor(() -> top("MyMusicFragment") != null));
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    private Fragment top(String tag) {
        return ServiceScreens.top(activity, tag);
    }

    private boolean shows(String tag, String... titles) {
        return top(tag) != null && ListScreens.titles(top(tag)).equals(Arrays.asList(titles));
    }

    private void back(String tag) throws Exception {
        activity.onBackPressed();
        assertTrue("not back on " + tag, waitFor(() -> top(tag) != null));
    }

    @Test
    public void aTrackMadeAFavouriteIsListedAmongTheFavourites() throws Exception {
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.tracks));
        assertTrue("no library tracks", waitFor(() -> shows("MyMusicTracksFragment", "Aurora")));
        String adds = activity.getString(StringResourceIds.addToFavorites);
        PopupMenu menu = ServiceScreens.rowMenu(top("MyMusicTracksFragment"), "Aurora");
        assertTrue("no favourite state", waitFor(() -> adds.equals(String.valueOf(menu.getMenu().findItem(ViewIds.toggleFavorite).getTitle()))));
        ServiceScreens.pick(menu, ViewIds.toggleFavorite);
        assertTrue("not a favourite", waitFor(() -> ShadowGarraBexRhapsodySDKJNI.favorites().contains("tra.1")));

        back("MyMusicFragment");
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.favoriteTracks));
        assertTrue("favourite not listed", waitFor(() -> top("MyMusicFavoriteTrackSFragment") != null
                && ListScreens.titles(top("MyMusicFavoriteTrackSFragment")).containsAll(Arrays.asList("Harbor Lights", "Aurora"))));
    }

    @Test
    public void aTrackAddedToANewPlaylistIsListedInIt() throws Exception {
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.tracks));
        assertTrue("no library tracks", waitFor(() -> shows("MyMusicTracksFragment", "Aurora")));
        ServiceScreens.pick(ServiceScreens.rowMenu(top("MyMusicTracksFragment"), "Aurora"), ViewIds.addToPlaylist);
        String newPlaylist = activity.getString(StringResourceIds.new_playlist_item);
        assertTrue("no playlist picker", waitFor(() -> ListScreens.tap(top("addToPlaylist"), newPlaylist)));
        assertTrue("no name dialog", ServiceScreens.confirmDialog("Morning Mix"));

        back("MyMusicFragment");
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.playlists));
        assertTrue("new playlist not listed", waitFor(() -> ListScreens.tap(top("MyMusicPlaylistsFragment"), "Morning Mix")));
        assertTrue("track not in it", waitFor(() -> shows("PlaylistContentsFragment", "Aurora")));
    }

    @Test
    public void aPlaylistIsRenamedReorderedTrimmedAndDeleted() throws Exception {
        ListScreens.tap(top("MyMusicFragment"), activity.getString(StringResourceIds.playlists));
        assertTrue("no playlists", waitFor(() -> ListScreens.tap(top("MyMusicPlaylistsFragment"), "Road Trip")));
        assertTrue(waitFor(() -> shows("PlaylistContentsFragment", "Aurora", "Late Train")));
        assertTrue("no rename item", ServiceScreens.optionsMenu(activity, ViewIds.menu_create_playlist));
        assertTrue("no rename dialog", ServiceScreens.confirmDialog("Night Drive"));

        assertTrue("not renamed", waitFor(() -> ListScreens.tap(top("MyMusicPlaylistsFragment"), "Night Drive")));
        assertTrue(waitFor(() -> shows("PlaylistContentsFragment", "Aurora", "Late Train")));
        assertTrue("no edit item", ServiceScreens.optionsMenu(activity, ViewIds.menu_edit_tracks));
        assertTrue("no edit page", waitFor(() -> shows("PlaylistContentsEditFragment", "Aurora", "Late Train")));
        DragSortListView tracks = (DragSortListView) ListScreens.findList(top("PlaylistContentsEditFragment").getView());
        ((DragSortListView.DropListener) ReflectionHelpers.getField(tracks, "mDropListener")).drop(0, 1);
        assertTrue("not reordered", waitFor(() -> ShadowGarraBexRhapsodySDKJNI.userPlaylistTracks("mp.1").equals(Arrays.asList("tra.5", "tra.1"))));

        back("PlaylistContentsFragment");
        assertTrue(waitFor(() -> shows("PlaylistContentsFragment", "Late Train", "Aurora")));
        ServiceScreens.pick(ServiceScreens.rowMenu(top("PlaylistContentsFragment"), "Aurora"), ViewIds.removeFromPlaylist);
        assertTrue("no remove dialog", ServiceScreens.confirmDialog(null));
        assertTrue("not removed", waitFor(() -> ShadowGarraBexRhapsodySDKJNI.userPlaylistTracks("mp.1").equals(Arrays.asList("tra.5"))));
        assertTrue("still listed", waitFor(() -> shows("PlaylistContentsFragment", "Late Train")));
        assertTrue("no delete item", ServiceScreens.optionsMenu(activity, ViewIds.menu_edit_playlist));
        assertTrue("no delete dialog", ServiceScreens.confirmDialog(null));
        assertTrue("not deleted", waitFor(() -> top("MyMusicPlaylistsFragment") != null
                && ListScreens.titles(top("MyMusicPlaylistsFragment")).isEmpty()));
    }
}
