package com.solrovia.garrabex.mediabrowser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.localmedia.LocalMediaRepositoryTest.track;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.localmedia.LocalMediaRepository;
import app.localmedia2.AlbumsTabFragment;
import app.localmedia2.LocalMusicTabsFragment;
import app.ui.ListScreens;
import stubs.media.MediaStoreProvider;
import stubs.speakers.SimulatedSpeakers;

/**
 * The phone's own music (job 26) from the screen the source browser opens for a zone: the albums
 * tab lists the MediaStore's albums, an album's songs open, a tapped song plays on the zone, and its
 * queue holds the album; a song's row menu adds it to the zone's queue.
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

    /** Blue Train's songs, opened from the albums tab of the browser for the zone. */
    private Fragment blueTrainSongs() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        track(resolver, "Blue Train", "John Coltrane", 1, "Blue Train", 10, 1, "Jazz");
        track(resolver, "Moment's Notice", "John Coltrane", 1, "Blue Train", 10, 2, "Jazz");
        track(resolver, "So What", "Miles Davis", 2, "Kind of Blue", 20, 1, "Jazz");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ListScreens.bindTaskService();

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MediaBrowserActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0);
        controller = Robolectric.buildActivity(MediaBrowserActivity.class, launch).setup();
        MediaBrowserActivity activity = controller.get();

        // The albums tab, third of the tabs over the pager.
        LocalMusicTabsFragment tabs = (LocalMusicTabsFragment) shown(activity, "MusicTabsFragment");
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.getView().findViewById(ViewIds.slidingTabs)).getChildAt(0);
        strip.getChildAt(2).performClick();
        Fragment albums = tabs.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AlbumsTabFragment).findFirst().get();
        ListView albumList = ListScreens.filledList(albums);
        assertEquals(Arrays.asList("Blue Train", "Kind of Blue"), ListScreens.titles(albums));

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

    @Test
    public void addsASongToTheQueueFromItsRowMenu() throws Exception {
        ListView songList = ListScreens.filledList(blueTrainSongs());
        // The second song's row as the list's adapter draws it, and its menu button.
        View row = songList.getAdapter().getView(songList.getHeaderViewsCount() + 1, null, songList);
        row.findViewById(ViewIds.menuIconView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView menu = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Add to queue".contentEquals(((MenuItem) menu.getItemAtPosition(i)).getTitle())) {
                menu.performItemClick(null, i, i);
            }
        }
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Moment's Notice".equals(speaker.nowPlayingTitle)));
        assertEquals(1, LocalMediaRepository.getInstance().getQueue().size());
        assertEquals("Moment's Notice", ((SongInfo) LocalMediaRepository.getInstance().getQueue().get(0)).getSongName());
    }
}
