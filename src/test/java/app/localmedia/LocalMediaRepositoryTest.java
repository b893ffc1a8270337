package app.localmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.After;
import org.robolectric.annotation.Config;

import stubs.speakers.SimulatedSpeakers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog2.MediaBrowser;

import stubs.media.MediaStoreProvider;

/**
 * The phone's own music through the app's repository, read from the tracks the test puts into the
 * MediaStore stand-in, and queued for a zone through the app's play queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalMediaRepositoryTest {

    private LocalMediaRepository repository;

    public static void track(ContentResolver resolver, String title, String artist, long artistId, String album, long albumId, int number, String genre) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ARTIST_ID, artistId);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        values.put(MediaStore.Audio.Media.TRACK, number);
        values.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + album + "/" + title + ".mp3");
        values.put("genre", genre);
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private GarraBexController controller;

    /** The simulated "Living Room" speaker paired into zone 0, as the speaker link does it. */
    private void pairLivingRoom() throws Exception {
        controller = SpeakerTestSetup.startZone();
    }

    @After
    public void tearDown() {
        PlayerFacade.getInstance().releaseZone(ZoneId.ZONE_0);
        if (controller != null) {
            controller.shutdown();
        }
        SimulatedSpeakers.stopDiscoveryService();
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        track(resolver, "Moment's Notice", "John Coltrane", 1, "Blue Train", 10, 2, "Jazz");
        track(resolver, "Blue Train", "John Coltrane", 1, "Blue Train", 10, 1, "Jazz");
        track(resolver, "So What", "Miles Davis", 2, "Kind of Blue", 20, 1, "Jazz");
        repository = LocalMediaRepository.getInstance();
        repository.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void browseAlbumsAndPlayAnAlbumOnAZone() throws Exception {
        pairLivingRoom();
        List albums = repository.getAlbums(true);
        assertEquals(2, albums.size());
        assertEquals("Blue Train", ((SongInfo) albums.get(0)).getAlbumName());
        assertEquals("Kind of Blue", ((SongInfo) albums.get(1)).getAlbumName());

        List tracks = repository.getAlbumTracks("10");
        assertEquals("Blue Train", ((SongInfo) tracks.get(0)).getSongName());
        assertEquals("Moment's Notice", ((SongInfo) tracks.get(1)).getSongName());

        assertEquals(PlaybackError.NO_ERROR, repository.buildPlaylist(tracks, 1, false, ZoneId.ZONE_0));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Moment's Notice".equals(speaker.nowPlayingTitle)));
        assertEquals(2, repository.getQueue().size());
        assertEquals("Moment's Notice", ((SongInfo) repository.getQueue().get(repository.getCurrentIndex())).getSongName());
    }

    @Test
    public void artistsCountTheirTracksAndSearchMatchesTitleArtistOrAlbum() {
        List artists = repository.getArtists(true);
        assertEquals(2, artists.size());
        assertEquals(2, repository.getNumberOfSongsOfArtist("1"));
        assertEquals(1, repository.getNumberOfAlbumsOfArtist("1"));
        assertEquals("Blue Train", ((SongInfo) repository.getAlbumsOfArtist("1").get(0)).getAlbumName());
        assertEquals(3, repository.searchTracks("blue").size());
        assertEquals(1, repository.searchTracks("what").size());
    }

    @Test
    public void aNewPlaylistKeepsTheTracksAddedToIt() {
        assertTrue(repository.createPlaylist("Road Trip") > 0);
        Playlist playlist = (Playlist) repository.getPlaylists().get(0);
        SongInfo song = (SongInfo) repository.searchTracks("So What").get(0);
        repository.addTrack(playlist, song);
        assertEquals(1, repository.getPlaylistSongCount(playlist));
    }

    /** The album screen's tap: the media browser plays from the tapped track and keeps it for a preset. */
    @Test
    public void aTappedAlbumTrackPlaysThroughTheMediaBrowser() throws Exception {
        pairLivingRoom();
        java.util.ArrayList tracks = repository.getAlbumTracks("10");
        MediaBrowser browser = MediaBrowser.getInstance();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(browser.startLoadWithoutCallback(tracks, 1, false, MediaCategory.ALBUMS, false, broadcasts, ZoneId.ZONE_0, true, "Blue Train", "", MediaCategory.ALBUMS.getLabel(), "10"));
        // A second tap while the first load runs starts nothing.
        assertTrue(!browser.startLoadWithoutCallback(tracks, 0, false, MediaCategory.ALBUMS, false, broadcasts, ZoneId.ZONE_0, true, "Blue Train", "", MediaCategory.ALBUMS.getLabel(), "10"));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Moment's Notice".equals(speaker.nowPlayingTitle)));
        assertTrue(waitFor(() -> "Blue Train".equals(browser.getPresetName()) && "10".equals(browser.getPresetAlbum())));
    }
}
