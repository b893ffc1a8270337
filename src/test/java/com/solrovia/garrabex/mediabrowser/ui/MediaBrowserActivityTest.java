package com.solrovia.garrabex.mediabrowser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.localmedia.LocalMediaRepositoryTest.track;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.mediabrowser.ui.tabs.SongsFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.localmedia.LocalMediaRepository;
import app.localmedia2.AlbumsTabFragment;
import app.localmedia2.ArtistsTabFragment;
import app.localmedia2.FoldersTabFragment;
import app.localmedia2.GenresTabFragment;
import app.localmedia2.PlaylistsFragment;
import app.localmedia2.LocalMusicTabsFragment;
import app.ui.ListScreens;
import stubs.media.MediaStoreProvider;
import stubs.speakers.SimulatedSpeakers;

/**
 * The phone's own music from the screen the source browser opens for a zone: the albums
 * tab lists the MediaStore's albums, an album's songs open, a tapped song plays on the zone, and its
 * queue holds the album; the songs of an album, artist, genre and folder queue from their row menus;
 * a playlist is made, filled, opened and a song removed on its edit screen; search finds and plays a song.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private ActivityController<MediaBrowserActivity> controller;

    @After
    public void tearDown() {
        controller.pause().destroy();
    }

    private static Fragment shown(MediaBrowserActivity activity, String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The browser for the zone, over four tracks of three albums, two artists and two genres. */
    private MediaBrowserActivity open() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        track(resolver, "Blue Train", "John Coltrane", 1, "Blue Train", 10, 1, "Jazz");
        track(resolver, "Moment's Notice", "John Coltrane", 1, "Blue Train", 10, 2, "Jazz");
        track(resolver, "Giant Steps", "John Coltrane", 1, "Giant Steps", 11, 1, "Bop");
        track(resolver, "So What", "Miles Davis", 2, "Kind of Blue", 20, 1, "Jazz");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ListScreens.bindTaskService();

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MediaBrowserActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0);
        controller = Robolectric.buildActivity(MediaBrowserActivity.class, launch).setup();
        return controller.get();
    }

    /** The tab of that index over the pager (songs 0, artists 1, albums 2, playlists 3, genres 4, folders 6), once its list fills. */
    private static Fragment tab(MediaBrowserActivity activity, int index, Class<?> kind) throws Exception {
        LocalMusicTabsFragment tabs = (LocalMusicTabsFragment) shown(activity, "MusicTabsFragment");
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.getView().findViewById(ViewIds.slidingTabs)).getChildAt(0);
        strip.getChildAt(index).performClick();
        Fragment page = tabs.getChildFragmentManager().getFragments().stream().filter(kind::isInstance).findFirst().get();
        ListScreens.filledList(page);
        return page;
    }

    private static EditText edit(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /** Blue Train's songs, opened from the albums tab of the browser for the zone. */
    private Fragment blueTrainSongs() throws Exception {
        MediaBrowserActivity activity = open();
        Fragment albums = tab(activity, 2, AlbumsTabFragment.class);
        ListView albumList = ListScreens.filledList(albums);
        assertEquals(Arrays.asList("Blue Train", "Giant Steps", "Kind of Blue"), ListScreens.titles(albums));

        albumList.performItemClick(null, albumList.getHeaderViewsCount(), 0);
        Fragment songs = shown(activity, "SongsOfAnAlbumFragment");
        ListScreens.filledList(songs);
        assertEquals(Arrays.asList("Blue Train", "Moment's Notice"), ListScreens.titles(songs));
        return songs;
    }

    @Test
    public void browsesAnAlbumAndPlaysASongOnTheZone() throws Exception {
        Fragment songs = blueTrainSongs();
        MediaBrowserActivity activity = controller.get();
        ListView songList = ListScreens.filledList(songs);
        songList.performItemClick(null, songList.getHeaderViewsCount() + 1, 0);
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Moment's Notice".equals(speaker.nowPlayingTitle)));
        Fragment nowPlaying = shown(activity, "NowPlayingFragment");
        assertTrue(waitFor(() -> shows(nowPlaying.getView(), "Moment's Notice")));
        // Now playing open, the zone's speaker still plays the song.
        assertTrue(speaker.playing);

        // The queue holds the album from the tapped song's album; back leaves it, then now playing
        // and its loading screen, for the album's songs again.
        shadowOf(activity).clickMenuItem(ViewIds.actionNowPlayingQueue);
        Fragment queue = shown(activity, "NowPlayingQueueFragment");
        ListScreens.filledList(queue);
        assertEquals(Arrays.asList("Blue Train", "Moment's Notice"), ListScreens.titles(queue));
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(waitFor(() -> songs.isVisible()));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** The queue's header shows the playing song's album art, not an address made of its title; these songs have none. */
    @Test
    public void theQueueHeaderLoadsNoArtFromTheSongTitle() throws Exception {
        ListView songList = ListScreens.filledList(blueTrainSongs());
        songList.performItemClick(null, songList.getHeaderViewsCount() + 1, 0);
        MediaBrowserActivity activity = controller.get();
        shown(activity, "NowPlayingFragment");
        shadowOf(activity).clickMenuItem(ViewIds.actionNowPlayingQueue);
        View queue = shown(activity, "NowPlayingQueueFragment").getView();
        assertTrue(waitFor(() -> shows(queue, "Moment's Notice")));
        assertEquals(null, queue.findViewById(ViewIds.header_image).getTag());
    }

    @Test
    public void addsASongToTheQueueFromItsRowMenu() throws Exception {
        ListScreens.tapRowMenu(ListScreens.filledList(blueTrainSongs()), 1, "Add to queue");
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Moment's Notice".equals(speaker.nowPlayingTitle)));
        assertEquals(1, LocalMediaRepository.getInstance().getQueue().size());
        assertEquals("Moment's Notice", ((SongInfo) LocalMediaRepository.getInstance().getQueue().get(0)).getSongName());
    }

    /** An artist's, a genre's and a folder's songs each queue a song on the zone from the song's row menu. */
    @Test
    public void artistGenreAndFolderSongsQueueFromTheirRowMenus() throws Exception {
        MediaBrowserActivity activity = open();
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        // An artist of two albums lists them under "all songs", which opens the artist's songs.
        assertTrue(ListScreens.tap(tab(activity, 1, ArtistsTabFragment.class), "John Coltrane"));
        Fragment albums = shown(activity, "AlbumsOfAnArtistFragment");
        ListView albumList = ListScreens.filledList(albums);
        assertEquals(Arrays.asList("Blue Train", "Giant Steps"), ListScreens.titles(albums).subList(1, 3));
        albumList.performItemClick(null, albumList.getHeaderViewsCount(), 0);
        Fragment artistSongs = shown(activity, "SongsOfAnArtistFragment");
        ListScreens.tapRowMenu(ListScreens.filledList(artistSongs), 1, "Add to queue");
        assertTrue(waitFor(() -> speaker.playing && "Giant Steps".equals(speaker.nowPlayingTitle)));

        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(ListScreens.tap(tab(activity, 4, GenresTabFragment.class), "Jazz"));
        Fragment jazz = shown(activity, "SongsOfAGenreFragment");
        ListView jazzList = ListScreens.filledList(jazz);
        assertEquals(Arrays.asList("Blue Train", "Moment's Notice", "So What"), ListScreens.titles(jazz));
        ListScreens.tapRowMenu(jazzList, 2, "Play next");

        activity.onBackPressed();
        assertTrue(ListScreens.tap(tab(activity, 6, FoldersTabFragment.class), "Kind of Blue"));
        Fragment folder = shown(activity, "SongsOfAFolderFragment");
        ListView folderList = ListScreens.filledList(folder);
        assertEquals(Arrays.asList("So What"), ListScreens.titles(folder));
        ListScreens.tapRowMenu(folderList, 0, "Add to queue");
        assertTrue(waitFor(() -> LocalMediaRepository.getInstance().getQueue().size() == 3));
        List<String> queue = new ArrayList<>();
        for (Object song : LocalMediaRepository.getInstance().getQueue()) {
            queue.add(((SongInfo) song).getSongName());
        }
        assertEquals(Arrays.asList("Giant Steps", "So What", "So What"), queue);
    }

    /** A song's row menu on the songs tab makes a new playlist and adds to it; the playlists tab opens it and its edit screen. */
    @Test
    public void createsAPlaylistFromTheSongsTabAndOpensItsEditScreen() throws Exception {
        MediaBrowserActivity activity = open();
        // The user has let the app write to the phone's storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ApplicationSingleton.getInstance().putBooleanPref("ManageStoragePermission", true);
        Fragment songsTab = tab(activity, 0, SongsFragment.class);
        ListView songs = ListScreens.filledList(songsTab);
        assertEquals(Arrays.asList("Blue Train", "Giant Steps", "Moment's Notice", "So What"), ListScreens.titles(songsTab));

        ListScreens.tapRowMenu(songs, 3, "Add to playlist");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(name.getWindow().getDecorView()).setText("Road Trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListScreens.tapRowMenu(songs, 0, "Add to playlist");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ListScreens.tap(tab(activity, 3, PlaylistsFragment.class), "Road Trip"));
        Fragment playlist = shown(activity, "SongsOfAPlaylistFragment");
        ListScreens.filledList(playlist);
        assertEquals(Arrays.asList("So What", "Blue Train"), ListScreens.titles(playlist));
        shadowOf(activity).clickMenuItem(ViewIds.playlist_edit);
        Fragment edit = shown(activity, "PlaylistEditFragment");
        ListView editList = ListScreens.filledList(edit);
        assertEquals(Arrays.asList("So What", "Blue Train"), ListScreens.titles(edit));
        editList.getAdapter().getView(editList.getHeaderViewsCount() + 1, null, editList).findViewById(ViewIds.resIconView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> Arrays.asList("So What").equals(ListScreens.titles(edit))));
    }

    /** A song's remove confirmation left open on the playlist's edit screen while the screen is recreated removes that song on OK. */
    @Test
    public void theRemoveConfirmationKeepsItsSongOverARecreate() throws Exception {
        MediaBrowserActivity activity = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ApplicationSingleton.getInstance().putBooleanPref("ManageStoragePermission", true);
        ListView songs = ListScreens.filledList(tab(activity, 0, SongsFragment.class));
        ListScreens.tapRowMenu(songs, 3, "Add to playlist");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(name.getWindow().getDecorView()).setText("Road Trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListScreens.tapRowMenu(songs, 0, "Add to playlist");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ListScreens.tap(tab(activity, 3, PlaylistsFragment.class), "Road Trip"));
        shown(activity, "SongsOfAPlaylistFragment");
        shadowOf(activity).clickMenuItem(ViewIds.playlist_edit);
        ListView editList = ListScreens.filledList(shown(activity, "PlaylistEditFragment"));
        editList.getAdapter().getView(editList.getHeaderViewsCount() + 1, null, editList).findViewById(ViewIds.resIconView).performClick();

        controller.recreate();
        Fragment edit = shown(controller.get(), "PlaylistEditFragment");
        ListScreens.filledList(edit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> Arrays.asList("So What").equals(ListScreens.titles(edit))));
    }

    /** Search from the browser's menu finds the songs whose title, artist or album match, and a found song plays on the zone. */
    @Test
    public void searchFindsSongsAndPlaysOne() throws Exception {
        MediaBrowserActivity activity = open();
        shown(activity, "MusicTabsFragment");
        shadowOf(activity).clickMenuItem(ViewIds.searchItem);
        Fragment search = shown(activity, "SearchFragment");
        ((SearchView) activity.findViewById(ViewIds.search_view)).setQuery("blue", true);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment results = search.getChildFragmentManager().findFragmentByTag("media_browser_search_fragment_tag");
        ListView found = ListScreens.filledList(results);
        assertEquals(Arrays.asList("Blue Train", "Moment's Notice", "So What"), ListScreens.titles(results));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        ListScreens.tapRowMenu(found, 0, "Add to queue");
        assertTrue(waitFor(() -> speaker.playing && "Blue Train".equals(speaker.nowPlayingTitle)));
        assertTrue(ListScreens.tap(results, "So What"));
        assertTrue(waitFor(() -> speaker.playing && "So What".equals(speaker.nowPlayingTitle)));
    }
}
