/*
 * Gives callers one shared entry point to the local media store. Every public method forwards
 * straight to the MediaBrowserSingleton held in store, passing its arguments through unchanged and
 * returning that call's result as is, so playback, queue, playlist and browsing state all live in
 * the store rather than here. The only state this class keeps is the listener list, which is
 * seeded with the LocalPreviousNextHandler instance at construction and handed out by reference.
 * initialize(Context) forwards to the store's initialize, and isReady reports the store's
 * isInitialized.
 */
package app.localmedia;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.GarraBexErrorCallback;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalMediaRepository {

    /**
     * Shared store that every method below forwards to; it is fetched once in the constructor and
     * never reassigned.
     */
    private MediaBrowserSingleton store;
    /**
     * Raw list of listeners; nothing in this class adds or removes entries after the constructor.
     */
    private List sessionListeners;

    /**
     * Singleton; use {@link #getInstance()}.
     */
    private LocalMediaRepository() {
        store = MediaBrowserSingleton.getInstance();
        sessionListeners = new ArrayList<>();
        // LocalPreviousNextHandler.getInstance is package-private, so only code in this package
        // can seed the list this way.
        sessionListeners.add(LocalPreviousNextHandler.getInstance());
    }

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, which
     * builds the single instance exactly once.
     */
    private static abstract class SingletonHolder {
        private static final LocalMediaRepository instance = new LocalMediaRepository();
    }

    public static LocalMediaRepository getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Forwards to the store's getSongStatus and drops whatever it yields; the three-argument
     * overload below goes to queueSong instead.
     */
    public void addSong(SongInfo song, ZoneId zoneId) {
        store.getSongStatus(song, zoneId);
    }

    public void insertTrack(SongInfo song, int position, ZoneId zoneId) {
        store.insertSongIntoQueue(song, position, zoneId);
    }
    
    /**
     * Forwards to queueSong and passes startPlayback through, so the store decides whether
     * playback begins.
     */
    public void addSong(SongInfo song, ZoneId zoneId, boolean startPlayback) {
        store.queueSong(song, zoneId, startPlayback);
    }

    /**
     * Forwards to the store's reset for this zone.
     */
    public void releaseZone(ZoneId zoneId) {
        store.reset(zoneId);
    }

    public int getNumberOfAlbumsOfArtist(String artistName) {
        return store.getAlbumCountForArtist(artistName);
    }

    public ArrayList getAlbumTracks(String albumName) {
        return store.getAlbumTracks(albumName);
    }

    public ArrayList getAlbumsOfArtist(String artistName) {
        return store.getAlbumsForArtist(artistName);
    }

    /**
     * Forwards limit and offset in that order to getTopLevelSongs; count is handed over as the
     * same AtomicInteger object the caller passed.
     */
    public ArrayList getAlbumsPage(int limit, int offset, AtomicInteger count) {
        return store.getTopLevelSongs(limit, offset, count);
    }

    public String getAlbumArtUri(String artistName) {
        return store.getAlbumArtUri(artistName);
    }
    
    public int getNumberOfSongsOfArtist(String artistName) {
        return store.getArtistTrackCount(artistName);
    }
    
    public int getNumberOfSongsOfAlbum(String albumName) {
        return store.getAlbumTrackCount(albumName);
    }

    public ArrayList getArtists(boolean artistList) {
        return store.getTopLevelArtists(artistList);
    }

    public ArrayList getArtistTracks(String artistName) {
        return store.getArtistTracks(artistName);
    }

    public String getAllSongsLabel() {
        return store.getAllSongsKey();
    }

    public MediaCategory getCurrentCategory() {
        return store.getSelectedMediaType();
    }

    public int getCurrentIndex() {
        return store.getCurrentIndex();
    }

    /**
     * Returns the field itself, not a copy, so any entry a caller adds or removes is seen by every
     * later caller.
     */
    public List getListeners() {
        return sessionListeners;
    }

    public ArrayList getFolderTracks(String folderName) {
        return store.getFolderTracks(folderName);
    }

    /**
     * Forwards to getPlaybackState and returns its PlaybackError unchanged.
     */
    public PlaybackError playPreset(int index, ZoneId zoneId) {
        return store.getPlaybackState(index, zoneId);
    }

    /**
     * Forwards to getTrackInfo; the Pair comes back raw, so callers must cast its parts.
     */
    public androidx.core.util.Pair removeTrack(int index, ZoneId zoneId) {
        return store.getTrackInfo(index, zoneId);
    }

    public ArrayList getGenres(boolean genreSort) {
        return store.getTopLevelGenres(genreSort);
    }

    public int getNumberOfSongsOfGenre(String genreName) {
        return store.getGenreTrackCount(genreName);
    }

    public ArrayList getSongsOfGenre(String genreId, String genreName) {
        return store.getGenreTracks(genreId, genreName);
    }

    public int getIndexOfArtistTrack(String trackName) {
        return store.getIndexOfArtistTrack(trackName);
    }

    public int getPlaylistSongCount(Playlist Playlist){
        return store.getPlaylistSize(Playlist);
    }

    public int indexOfPlaylist(Playlist Playlist) {
        return store.indexOfPlaylist(Playlist);
    }

    /**
     * Returns whatever the store's getDebugListener yields; setGarraBexErrorCallback is the
     * matching setter, which goes through setDebugListener.
     */
    public GarraBexErrorCallback getSession() {
        return store.getDebugListener();
    }

    public RepeatMode getRepeatMode() {
        return store.getRepeatMode();
    }

    public ArrayList getAlbums(boolean f) {
        return store.getTopLevelAlbums(f);
    }

    /**
     * Forwards to getTopLevelPodcasts with the same limit, offset and count arguments that
     * getAlbumsPage takes.
     */
    public ArrayList getSongsPage(int limit, int offset, AtomicInteger count) {
        return store.getTopLevelPodcasts(limit, offset, count);
    }

    public List getQueue() {
        return store.getQueue();
    }

    public boolean moveSongInPlaylist(Playlist Playlist, int originIndex, int targetIndex) {
        return store.reorderPlaylistSong(Playlist, originIndex, targetIndex);
    }

    public List<Playlist> getPlaylists() {
        return store.getPlaylists();
    }

    public void initialize(Context context) {
        store.initialize(context);
    }

    public int removeFromPlaylist(Playlist Playlist, SongInfo track) {
        return store.removeSongFromPlaylist(Playlist, track);
    }

    public long addTrack(Playlist Playlist, SongInfo track) {
        return store.addSongToPlaylist(Playlist, track);
    }

    public int getNumberOfSongsOfFolder(String folderName) {
        return store.getFolderTrackCount(folderName);
    }

    public ArrayList getFolders(boolean folderSort) {
        return store.getTopLevelFolders(folderSort);
    }

    /**
     * Forwards to the store's renamePlaylist and returns its int.
     */
    public int findIndexByName(Playlist Playlist, String oldName) {
        return store.renamePlaylist(Playlist, oldName);
    }

    public ArrayList getSongsByNames(String songName, String songTag) {
        return store.getSongsByNames(songName, songTag);
    }

    public boolean isReady() {
        return store.isInitialized();
    }

    public List getItems(MediaCategory mediaCategory, String query, String songName) {
        return store.loadTracks(mediaCategory, query, songName);
    }

    /**
     * Reports the store's isShuffle flag.
     */
    public boolean hasCategory() {
        return store.isShuffle();
    }

    public List searchTracks(String query) {
        return store.searchTracks(query);
    }

    /**
     * Passes both flags to setShuffle; PlaybackController.stop calls the same setter with true as
     * the second argument.
     */
    public void setPlaybackFlags(boolean isShuffle, boolean last) {
        store.setShuffle(isShuffle, last);
    }

    public void setCategory(MediaCategory mediaCategory) {
        store.setMediaType(mediaCategory);
    }

    /**
     * Registers the callback through setPendingTask; PlaybackController.stopAll reaches the
     * store's cancelPendingTask.
     */
    public void setPagingListener(Releasable callback) {
        store.setPendingTask(callback);
    }

    public void setGarraBexErrorCallback(GarraBexErrorCallback errorCallback) {
        store.setDebugListener(errorCallback);
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        store.setRepeatMode(repeatMode);
    }

    public void cycleRepeatMode() {
        store.cycleRepeatMode();
    }

    /**
     * Forwards index and queueLength to reorderQueue in that order.
     */
    public void moveTrack(int index, int queueLength) {
        store.reorderQueue(index, queueLength);
    }

    /**
     * Forwards to startPlayback and passes the list, start index, smoothTransition and zone
     * through unchanged.
     */
    public PlaybackError buildPlaylist(List list, int index, boolean smoothTransition, ZoneId zoneId) {
        return store.startPlayback(list, index, smoothTransition, zoneId);
    }

    public void loadPlaylistSongs(Playlist Playlist) {
        store.refreshPlaylist(Playlist);
    }

    public int deletePlaylist(Playlist Playlist) {
        return store.deletePlaylist(Playlist);
    }

    public int createPlaylist(String name) {
        return store.createPlaylist(name);
    }

    public int addTracks(Playlist Playlist, List tracks) {
        return store.addSongsToPlaylist(Playlist, tracks);
    }

    public void removeSong(SongInfo song, ZoneId zoneId) {
        store.removeFromQueue(song, zoneId);
    }

    /**
     * Forwards tag and name to updateMetadata.
     */
    public void renamePlaylist(String tag, String name) {
        store.updateMetadata(tag, name);
    }
}
