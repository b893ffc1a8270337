/*
 * Connects the local audio library to playback. It reads songs, podcasts, albums, artists, genres,
 * folders and playlists from MediaStore through the ContentResolver, turns each row into a
 * SongInfo, and passes queue and transport commands to a GarraBexPlayQueue and a PlayerFacade. One
 * shared instance is used, and initialize must run before browsing: it stores the Context, fetches
 * the player and creates the four list caches, which release empties again. Playlists are changed
 * by writing rows to the MediaStore playlist tables and then reloading the Playlist object. The
 * play queue holds this instance as its TrackChecker, whose callbacks forward to the player per
 * zone and map results between PlaybackError and CheckResult by ordinal position.
 */
package app.localmedia;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.text.TextUtils;
import android.util.Size;

import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;
import app.playback.TrackChecker;

import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GarraBexErrorCallback;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A singleton class that browses the local audio library through MediaStore and forwards
 * playback commands to the play queue and the player.
 */
class MediaBrowserSingleton implements TrackChecker {
    /**
     * Optional sink for diagnostic messages and failures raised while building the folder list;
     * release sets it back to null.
     */
    private GarraBexErrorCallback debugListener;
    /**
     * Holds the play queue, shuffle and repeat state; it is built in the constructor with this
     * instance as its TrackChecker, so it exists even before initialize.
     */
    private final GarraBexPlayQueue controller;
    /**
     * Null until initialize fetches the shared PlayerFacade; setShuffle, setRepeatMode,
     * registerListener and the TrackChecker callbacks all dereference it.
     */
    private PlayerFacade player;
    /**
     * Created on the first getPlaylists call and then reused: every call clears and refills this
     * same list, so a list returned earlier changes as well.
     */
    private List playlists;
    /**
     * Set by initialize; every MediaStore query goes through its ContentResolver, so browsing
     * before initialize fails.
     */
    private Context context;
    private boolean initialized;
    /**
     * The artist, album, genre and folder caches are created empty by initialize and filled by the
     * matching getTopLevel method only while empty; a refresh flag clears them first.
     */
    private ArrayList artistsCache;
    private ArrayList albumsCache;
    private ArrayList genresCache;
    private ArrayList foldersCache;

    private final String sdkName = "sdk";
    private final String logPrefix = "GarraBexMediaBrowserSingleton - ";
    /**
     * Album id to album-art path, filled only by the query path of getAlbumArtUri; an id with no
     * row is left out, and an id whose art column is null maps to an empty string.
     */
    private final HashMap albumArtCache = new HashMap();

    /**
     * Work that is released when a new playback starts, on cancelPendingTask and on release; each
     * of those releases it and drops the reference.
     */
    private Releasable pendingTask;
    /**
     * Only stored and returned here, by setMediaType and getSelectedMediaType.
     */
    private MediaCategory mediaType;

    // basic getters

    boolean isShuffle() {
        return controller.isShuffle();
    }

    Context getContext() {
        return context;
    }

    GarraBexErrorCallback getDebugListener() {
        return debugListener;
    }

    MediaCategory getSelectedMediaType() { return mediaType; }

    // basic setters

    void setShuffle(boolean value, boolean failover) {
        controller.setShuffle(value);
        // With failover true, turning shuffle on while repeat-one is active also switches to
        // repeat-all, so the two are not left on together; with failover false the repeat mode is
        // kept.
        if(value && failover && controller.getRepeatMode() == RepeatMode.REPEAT_ONE){
            setRepeatMode(RepeatMode.REPEAT_ALL);
        }

        // The player gets the shuffle flag for the local media source after the queue does,
        // keeping both in step.
        player.setSourceEnabled(MediaSource.LOCAL_MEDIA, value);
    }

    void setRepeatMode(RepeatMode mode) {
        controller.setRepeatMode(mode);
        // The mode goes to the queue first and then to the player's handler for the local source.
        player.setSourceHandler(MediaSource.LOCAL_MEDIA, mode);
    }

    // switches to the next repeat mode: off -> all -> one -> off
    void cycleRepeatMode() {
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);
                // Entering repeat-one turns shuffle off, the mirror of setShuffle's failover rule;
                // failover false leaves the repeat mode just set untouched.
                if (isShuffle()) {
                    setShuffle(false, false);
                }
                break;
            // Any other mode leaves the setting unchanged.
            default:
                break;
        }
    }

    void setMediaType(MediaCategory mediaType) { this.mediaType = mediaType; }

    void setDebugListener(GarraBexErrorCallback debugListener) {
        this.debugListener = debugListener;
    }

    // constructor

    private MediaBrowserSingleton() {
        // The queue is created at construction with this as its TrackChecker; the player and
        // context are attached later by initialize.
        controller = new GarraBexPlayQueue("MediaBrowser", this);
    }

    static MediaBrowserSingleton getInstance() {
        // The holder class is initialized by the JVM on first access, so the single instance is
        // created lazily and exactly once, even across threads.
        return SingletonHolder.instance;
    }

    // Singleton

    private static abstract class SingletonHolder {
        private final static MediaBrowserSingleton instance = new MediaBrowserSingleton();
    }

    void initialize(Context context) {
        // Set before the player and caches exist; isInitialized reads only this flag.
        initialized = true;
        this.context = context;

        player = PlayerFacade.getInstance();

        final GarraBexController pf = GarraBexController.getInstance();
        // Listening starts on whichever zone the controller reports as current at the time of this
        // call.
        ZoneId defaultZone = pf.getCurrentZone();

        registerListener(defaultZone);

        // Fresh empty caches replace any earlier ones, so the first getTopLevel call after
        // initialize queries MediaStore.
        albumsCache = new ArrayList<>();
        artistsCache = new ArrayList<>();
        foldersCache = new ArrayList<>();
        genresCache = new ArrayList<>();
    }

    boolean isInitialized() {
        return initialized;
    }

    void release() {
        // The queue is cleared first, then the caches, listener, pending task and art cache; the
        // null checks cover release being called before initialize created the caches.
        initialized = false;
        controller.clearPlayQueue(null);

        if (albumsCache != null) {
            albumsCache.clear();
        }
        if (artistsCache != null) {
            artistsCache.clear();
        }
        if (foldersCache != null) {
            foldersCache.clear();
        }
        if (genresCache != null) {
            genresCache.clear();
        }
        debugListener = null;

        if(pendingTask != null){
            pendingTask.release();
            pendingTask = null;
        }
        albumArtCache.clear();

        // Only asks the JVM to collect garbage; the runtime may ignore the request.
        System.gc();
    }

    // logs the media browser entry event and registers the info listener for the zone
    void registerListener(ZoneId zone){
        // The analytics label is the two event labels joined by an underscore.
        GarraBexController.getInstance().logConnectedDeviceCount(AnalyticsEvent.MEDIA_BROWSER.getLabel() + "_" + AnalyticsEvent.ENTRY.getLabel());

        player.sendCommand(zone, 3917404, PlaybackController.getInstance());
    }

    /**
     * Releases the task at most once; calling it again, or with nothing pending, does nothing.
     */
    void cancelPendingTask(){
        if(pendingTask != null){
            pendingTask.release();
            pendingTask = null;
        }
    }

    /**
     * Replaces the reference without releasing a task already held; cancelPendingTask does that.
     */
    void setPendingTask(Releasable r){
        this.pendingTask = r;
    }

    // Playback commands

    boolean goToNextGaplessTrack(MediaSource source, ZoneId zoneId) {
        // Only the local media source is handled; for any other source the method returns false
        // without touching the queue.
        boolean success = false;
        if(MediaSource.LOCAL_MEDIA == source){
            CheckResult result = controller.goToNextGaplessTrack(zoneId);
            new StringBuilder().append(logPrefix + "goToNextGaplessTrack: ").append(result);
            // True only for NO_ERROR; every other result counts as failure.
            if(CheckResult.NO_ERROR == result){
                success = true;
            }
        }

        return success;
    }

    CheckResult insertSongIntoQueue(SongInfo songInfo, int position, ZoneId zoneId){
        // position is an index into the queue; the queue's result is returned unchanged.
        return controller.addTrackToIndexInQueue(songInfo, position, zoneId);
    }

    CheckResult queueSong(SongInfo songInfo, ZoneId zoneId, boolean value) {
        return controller.addTrackToEndOfQueue(songInfo, zoneId, value);
    }

    CheckResult removeFromQueue(SongInfo songInfo, ZoneId zoneId) {
        return controller.addTrackToNext(songInfo, zoneId);
    }

    PlaybackError getPlaybackState(final int index, ZoneId zone) {
        // Starts the queue at index in this zone and returns the queue result converted by ordinal
        // to a PlaybackError.
        CheckResult result = controller.startPlayQueueFromIndex(index, zone);
        return toPlayerError(result);
    }

    PlaybackError startPlayback(List tracks, final int index, final boolean shuffle, ZoneId zoneId) {
        CheckResult result = controller.startTracks(tracks, index, shuffle, zoneId);

        // Only a successful start releases the pending task; on any error it stays pending so it
        // can still be cancelled.
        switch(result){
            case NO_ERROR:
                if(pendingTask != null){
                    pendingTask.release();
                    pendingTask = null;
                }

                break;
        }

        return toPlayerError(result);
    }

    boolean goToPreviousTrack(ZoneId zoneId) {
        CheckResult result = controller.goToPreviousTrack(zoneId);

        new StringBuilder().append(logPrefix + "goToPreviousTrack: ").append(result);

        return result == CheckResult.NO_ERROR;
    }

    boolean goToNextTrack(boolean value, ZoneId zoneId) {
        CheckResult result = controller.goToNextTrack(value, zoneId);

        new StringBuilder().append(logPrefix + "goToNextTrack: ").append(result);

        return result == CheckResult.NO_ERROR;
    }

    boolean seekLocalTrack(final MediaSource source, ZoneId zoneId, boolean value) {
        // Short-circuit: for a non-local source the queue is never asked to go to the current
        // track.
        return source == MediaSource.LOCAL_MEDIA && controller.goToCurrentTrack(value, zoneId) == CheckResult.NO_ERROR;
    }

    PlaybackResult getPlaySongStatus(final MediaSource source, ZoneId zoneId) {
        // Both status methods ignore their arguments and return the shared PlayerComponents.queue
        // value.
        return PlayerComponents.queue;
    }

    PlaybackResult getNextTrackStatus(final MediaSource source, final boolean value, ZoneId zoneId) {
        return PlayerComponents.queue;
    }

    List getQueue() {
        return controller.getActivePlayQueue();
    }

    void updateMetadata(String playlistId, String playlistName){
        controller.updateCurrentPlayQueuePlaylistId(playlistId, playlistName);
    }

    int getCurrentIndex() { return controller.getCurrentIndex(); }

    CheckResult getSongStatus(SongInfo songInfo, ZoneId zoneId) {
        return controller.addTrack(songInfo, zoneId);
    }

    void reorderQueue(int from, int to) {
        // Moves a queue item from one index to another; the queue does the shifting of the items
        // in between.
        controller.movePlayQueueItem2(from, to);
    }

    androidx.core.util.Pair getTrackInfo(int index, ZoneId zoneId) {
        // Removes the track at index from the queue and returns the pair the queue gives back.
        return controller.removeTrackFromQueue2(index, zoneId);
    }

    String getAllSongsKey(){
        // Key stored in the genre-name field of every track built by getArtistTracks.
        return "all_songs";
    }

    // Media Browser data commands

    private List getSongsList() {
        ArrayList list = new ArrayList();
        // Keeps rows with IS_MUSIC set whose file path ends in one of the listed extensions,
        // sorted by title; buildSelection produces the matching placeholders.
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, getSelectionForType(MediaCategory.SONGS), getFileExtensions(MediaCategory.SONGS), getSortOrder(MediaCategory.SONGS));

        if (cursor != null) {
            int cursorCount = cursor.getCount();
            new StringBuilder().append(logPrefix + "getSongsList - cursorCount: " + cursorCount);

            // A null or empty cursor yields an empty list; getCount is checked before moveToFirst,
            // so the do-while never reads a row that is not there.
            if (cursorCount > 0 && cursor.moveToFirst()) {
                do {
                    String songName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String currentAlbumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    // Genre and art fields hold fixed placeholder strings; only artist, album,
                    // ids, title and path come from the row.
                    SongInfo m = new SongInfo("genreName", "genreId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), currentAlbumId, "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), songName, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

                    list.add(m);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return list;
    }

    private List getPodcastsList() {
        ArrayList list = new ArrayList();
        // Same as getSongsList, but rows are selected on IS_PODCAST.
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, getSelectionForType(MediaCategory.PODCASTS), getFileExtensions(MediaCategory.PODCASTS), getSortOrder(MediaCategory.PODCASTS));

        if (cursor != null) {
            int cursorCount = cursor.getCount();
            new StringBuilder().append(logPrefix + "getPodcastsList - cursorCount: " + cursorCount);

            if (cursorCount > 0 && cursor.moveToFirst()) {
                do {
                    String songName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String currentAlbumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    list.add(new SongInfo("genreName", "genreId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), currentAlbumId, "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), songName, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Returns null for a category with no case here; for ALBUMS, ARTISTS and FOLDERS id is the
     * album id, artist id and folder name, and for SEARCH it is the search term.
     */
    List loadTracks(final MediaCategory mediaType, final String id, final String name){
        List tracks = null;

        switch (mediaType){
            case SONGS: {
                tracks = getSongsList();
                break;
            }
            case PODCASTS: {
                tracks = getPodcastsList();
                break;
            }
            case ALBUMS: {
                tracks = getAlbumTracks(id);
                break;
            }
            case ARTISTS: {
                tracks = getArtistTracks(id);
                break;
            }
            case PLAYLISTS: {
                tracks = getPlaylistTracks(id, name);
                break;
            }
            case GENRES: {
                tracks = getGenreTracks(id, name);
                break;
            }
            case FOLDERS: {
                tracks = getFolderTracks(id);
                break;
            }
            case SEARCH: {
                tracks = searchTracks(id);
                break;
            }
        }

        return tracks;
    }

    private List getPlaylistTracks(String id, String name) {
        // -1 marks a failed parse, so a playlist whose id really is -1 is treated the same way.
        long playlistId = -1;

        try {
            playlistId = Long.valueOf(id);
        } catch (final NumberFormatException e){
            // A non-numeric id is reported, and the method then returns null rather than an empty
            // list.
            ErrorLogger.report(new IllegalArgumentException("getSongsOfAPlaylist - Error converting String id to int [" + id + "]"));
        }

        if (playlistId == -1) {
            return null;
        }

        // Members are read in the provider's default member order, together with the play-order
        // column.
        Cursor cursor = context.getContentResolver().query(Playlists.Members.getContentUri("external", playlistId), MediaProjections.SONG_ORDER_PROJECTION, null, null, Playlists.Members.DEFAULT_SORT_ORDER);

        List songsList = new ArrayList();

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Each member carries the playlist name and id in the genre fields, plus its
                    // member row _ID and PLAY_ORDER, which removeSongFromPlaylist and the add
                    // methods rely on.
                    SongInfo currentAudio = new SongInfo(name, id, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST_ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID)), "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA)), cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID)), cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER)));
                    songsList.add(currentAudio);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return songsList;
    }

    // Playlist management

    List getPlaylists() {
        if (playlists == null) {
            playlists = new ArrayList();
        }

        // Cleared before the query, so a null cursor or an empty table returns an empty list.
        playlists.clear();

        String[] projection = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATA};
        // Below SDK 30 the names sort with localized collation; from 30 on a plain ascending sort
        // is used.
        String sortOrder = Build.VERSION.SDK_INT > 29 ? MediaStore.Audio.Playlists.NAME + " ASC" : MediaStore.Audio.Playlists.NAME + " COLLATE LOCALIZED ASC";

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Columns are read by their position in the projection: 0 is _ID, 1 is NAME.
                    playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1)));

                    new StringBuilder().append(logPrefix + "retrievePlaylists() - " + cursor.getLong(0) + ", " + cursor.getString(1) + ", " + cursor.getString(2));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return playlists;
    }

    int deletePlaylist(Playlist playlist) {
        // -1 for a null playlist; otherwise the number of rows the provider deleted, which is 0
        // when no playlist has the id.
        if(playlist == null){
            return -1;
        }

        new StringBuilder().append(logPrefix + "Delete playlist called for " + playlist.getName() + ", with ID: " + playlist.getId());

        String whereClause = MediaStore.Audio.Playlists._ID + "=?";
        // The id is bound to the placeholder as a selection argument.
        String[] whereArgs = new String[]{"" + playlist.getId()};

        int numberRemoved = context.getContentResolver().delete(Playlists.EXTERNAL_CONTENT_URI, whereClause, whereArgs);

        new StringBuilder().append(logPrefix + "deletePlaylist - numberDeleted: " + numberRemoved);

        return numberRemoved;
    }

    boolean reorderPlaylistSong(Playlist playlist, int from, int to) {
        new StringBuilder().append("reorderSongInPlaylist - Playlist: \""
                + playlist.getName()
                + "\" ID: "
                + playlist.getId()
                + ", From: "
                + from
                + ", To: "
                + to
                + ", SDK_INT: "
                + Build.VERSION.SDK_INT);

        // moveItem moves the member at index from to index to; the playlist is reloaded afterwards
        // so its song list matches the new order.
        boolean done = Playlists.Members.moveItem(context.getContentResolver(), playlist.getId(), from, to);

        playlist.loadSongs(context);

        return done;
    }

    int removeSongFromPlaylist(Playlist playlist, SongInfo songInfo) {
        final Uri playListSongsUri = Playlists.Members.getContentUri("external", playlist.getId());

        new StringBuilder().append("removeSongFromPlaylist"
                        + " - " + playlist.getName()
                        + " - Trying to remove \"" + songInfo.getSongName() + "\""
                        + " with Audio ID: " + songInfo.getAudioId()
                        + ", Track ID: " + songInfo.getTrackId()
        );

        // Matches the member row _ID held as the track id, not the audio id, so only that one
        // entry of the playlist is removed.
        String whereClause = MediaStore.Audio.Playlists.Members._ID + " = " + songInfo.getTrackId();
        int number_updated = context.getContentResolver().delete(playListSongsUri, whereClause, null);

        // Reloaded so later play-order and duplicate checks see the removal.
        playlist.loadSongs(context);

        return number_updated;
    }

    int addSongToPlaylist(Playlist playlist, SongInfo songInfo) {
        // Loaded first so that the duplicate check and the last play order reflect the provider's
        // current rows.
        playlist.loadSongs(context);

        final ArrayList existingSongs = playlist.getSongs();
        for (int i = 0; i < existingSongs.size(); i++) {
            SongInfo item = (SongInfo) existingSongs.get(i);
            // Returns -1 without inserting when the audio id is already a member.
            if (item.getAudioId() == songInfo.getAudioId()) {
                new StringBuilder().append("Track \"" + item.getSongName() + "\" already added. Trying to add \"" + songInfo.getSongName() + "\"");

                return -1;
            }
        }

        final Uri playListSongsUri = Playlists.Members.getContentUri("external", playlist.getId());

        int playOrderLast = 0;
        if (playlist.getSongs().size() > 0) {
            // The new entry's play order is one past the last loaded song's, e.g. last order 7
            // gives 8; an empty playlist starts at 1.
            playOrderLast = ((SongInfo) playlist.getSongs().get(playlist.getSongs().size() - 1)).getPlayOrder();
        }

        ContentValues values = new ContentValues();

        new StringBuilder().append("addSongToPlaylist"
                + " - " + playlist.getName()
                + " - Trying to add \"" + songInfo.getSongName() + "\""
                + " with Audio ID: " + songInfo.getAudioId()
                + ", end play_order is " + playOrderLast
        );

        playOrderLast++;

        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrderLast);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songInfo.getAudioId());

        // The insert result is not checked; success shows only in the reloaded count returned
        // below.
        context.getContentResolver().insert(playListSongsUri, values);

        playlist.loadSongs(context);

        // Returns the playlist size after the reload, e.g. 5 songs before becomes 6, or 0 when the
        // song list is null.
        return (playlist.getSongs() != null) ? playlist.getSongs().size() : 0;
    }

    int addSongsToPlaylist(Playlist playlist, List songs) {
        new StringBuilder().append(logPrefix + "addSongsToPlaylist - playlist: " + (playlist != null ? playlist.getName() + " ID: " + playlist.getId() : null));

        int playOrderLast = 0;
        int numberAdded = -1;

        // -1 means nothing was attempted; 0 or more is the number of songs actually inserted.
        if (playlist == null || songs == null) {
            return numberAdded;
        }

        playlist.loadSongs(context);

        numberAdded = 0;
        if (playlist.getSongs().size() > 0) {
            // Play order continues from the last loaded song and rises by one per inserted song,
            // e.g. last order 3 with two new songs gives 4 and 5.
            playOrderLast = ((SongInfo) playlist.getSongs().get(playlist.getSongs().size() - 1)).getPlayOrder();
        }

        for (int i = 0; i < songs.size(); i++) {
            SongInfo song = (SongInfo) songs.get(i);

            // dedupe if track is already added
            boolean shouldAdd = true;
            // The playlist is reloaded only after the loop, so this check sees the members present
            // before the call, not songs inserted earlier in this same loop.
            final ArrayList existingSongs = playlist.getSongs();
            for (int j = 0; j < existingSongs.size(); j++) {
                SongInfo item = (SongInfo) existingSongs.get(j);
                if (item.getAudioId() == song.getAudioId()) {
                    shouldAdd = false;

                    new StringBuilder().append(logPrefix + "addSongsToPlaylist - skip Track \"" + item.getSongName() + "\" already added. Trying to add \"" + song.getSongName() + "\"");

                    break;
                }
            }

            if (shouldAdd) {
                numberAdded++;

                final Uri playListSongsUri = Playlists.Members.getContentUri("external", playlist.getId());

                // Raised only for songs actually inserted, so skipped duplicates leave no gaps in
                // play order.
                playOrderLast++;

                ContentValues values = new ContentValues();

                new StringBuilder().append(logPrefix + "addSongsToPlaylist - " + playlist.getName() + ", Playlist ID: " + playlist.getId() + " Playlist members URI: " + playListSongsUri + " - Trying to add \"" + song.getSongName() + "\" with Audio ID: " + song.getAudioId() + ", end play_order is " + playOrderLast);

                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrderLast);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.getAudioId());

                context.getContentResolver().insert(playListSongsUri, values);
            }
        }

        // Reloaded once at the end so the Playlist object holds the inserted rows.
        playlist.loadSongs(context);

        return numberAdded;
    }

    void refreshPlaylist(Playlist playlist) {
        playlist.loadSongs(context);
    }

    /**
     * There is no in-place rename here. A playlist with the new name is created, the old songs are
     * copied into it, the old playlist is deleted, and the given Playlist object takes the new
     * name and id. Returns -1 for a null playlist, a null or empty name, or when the new playlist
     * cannot be created or found. Returns -2 when any playlist already has the name ignoring case,
     * this one included, so changing only letter case returns -2.
     */
    int renamePlaylist(Playlist playlist, String name) {
        if (playlist == null) {
            return -1;
        }

        // A null or empty name goes to the else branch and returns -1.
        if (name != null && !name.contentEquals("")) {
            String[] projection = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};

            Cursor cursor = context.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        String playlistName = cursor.getString(1);
                        // Compares against every playlist, this one included, ignoring case, and
                        // closes the cursor before the early return.
                        if (name.equalsIgnoreCase(playlistName)) {
                            new StringBuilder().append(logPrefix + "renamePlaylist - Warning!!! There was a playlist with the same name!!! Name is \"" + playlistName + "\"");

                            cursor.close();
                            return -2;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            new StringBuilder().append(logPrefix + "About to rename playlist " + playlist.getName() + " to: " + name + ", has ID: " + playlist.getId());

            // createPlaylist repeats the name check; its -1 and -2 are passed straight back to the
            // caller.
            int id = createPlaylist(name);

            new StringBuilder().append(logPrefix + "renamePlaylist - Created new playlist " + name + " which has ID: " + id);

            if (id == -1 || id == -2) {
                return id;
            }

            Playlist newPlaylist = null;
            // The new playlist is looked up through getPlaylists, which refills the shared
            // playlists list.
            List playlistItems = getPlaylists();
            for (int i = 0; i < playlistItems.size(); i++) {
                Playlist playlistItem = (Playlist) playlistItems.get(i);
                if (playlistItem.getId() == id) {
                    newPlaylist = playlistItem;

                    new StringBuilder().append(logPrefix + "renamePlaylist - found new playlist " + newPlaylist.getName() + " which has ID: " + newPlaylist.getId());

                    break;
                }
            }

            // -1 when the created id does not appear in the reloaded list.
            if (newPlaylist == null) {
                return -1;
            }

            // Load the songs in the playlist to rename
            refreshPlaylist(playlist);

            // Copy the songs into the new playlist
            ArrayList songsToCopy = playlist.getSongs();
            new StringBuilder().append(logPrefix + "renamePlaylist - going to add tracks to playlist: " + songsToCopy.size());

            // The copy runs before the delete, so the songs are read from the original while it
            // still exists.
            addSongsToPlaylist(newPlaylist, songsToCopy);

            // Delete the original playlist
            deletePlaylist(playlist);

            // Change the name and Id of the renamed playlist
            playlist.setName(name);
            // The caller's Playlist object is updated in place to the new name and id; its song
            // list is not reloaded here.
            playlist.setId(id);

            return id;
        } else {
            return -1;
        }
    }

    int createPlaylist(String name) {
        // Stays -1 unless a playlist row is created and then read back.
        int newPlaylistId = -1;

        if (name != null && !name.contentEquals("")) {
            String[] projection = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATA};

            Cursor cursor = context.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        String playListName = cursor.getString(1);
                        // A name equal ignoring case gives -2, e.g. Road Trip when road trip
                        // already exists.
                        if (name.equalsIgnoreCase(playListName)) {
                            new StringBuilder().append(logPrefix + "createPlaylist - Warning!!! There was a playlist with the same name!!! Name is \"" + playListName + "\"");

                            cursor.close();
                            return -2;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            new StringBuilder().append(logPrefix + "createPlaylist - About to create: " + name);

            ContentValues values = new ContentValues();
            // Both date columns get the same current time in milliseconds.
            long timeInMillis = System.currentTimeMillis();

            values.put(MediaStore.Audio.Playlists.NAME, name);
            values.put(MediaStore.Audio.Playlists.DATE_ADDED, timeInMillis);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, timeInMillis);

            // The returned URI points at the new row; a null URI leaves the id at -1.
            Uri newUri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

            new StringBuilder().append(logPrefix + "createPlaylist - uri: " + newUri);

            if (newUri != null) {
                Cursor newPlaylistCursor = context.getContentResolver().query(newUri, projection, null, null, null);

                new StringBuilder().append(logPrefix + "createPlaylist - cursor: " + newPlaylistCursor);

                if (newPlaylistCursor != null) {
                    if (newPlaylistCursor.getCount() > 0 && newPlaylistCursor.moveToFirst()) {
                        // The id is read from the new row itself rather than parsed from the URI.
                        newPlaylistId = newPlaylistCursor.getInt(newPlaylistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));

                        new StringBuilder().append(logPrefix + "createPlaylist - playlistId: " + newPlaylistId);
                    }
                    newPlaylistCursor.close();
                }
            }

            new StringBuilder().append(logPrefix + "createPlaylist - Created playlist with ID: " + newPlaylistId);
        }

        return newPlaylistId;
    }

    ArrayList getTopLevelAlbums(final boolean refresh) {
        new StringBuilder().append(logPrefix + "retrieveTopLevelAlbumsList - refresh: " + refresh);

        // refresh forces a new query by emptying the cache; without it a non-empty cache is
        // returned as is.
        if(refresh){
            albumsCache.clear();
        }

        // An empty query result leaves the cache empty, so the next call queries again.
        if (albumsCache.size() == 0) {
            String albumId;
            long albumIdLong;
            Cursor cursor = null;
            cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaProjections.ALBUM_PROJECTION, null, null, getSortOrder(MediaCategory.ALBUMS));

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));

                        // A row with no id gets -1 as its numeric id and no art lookup.
                        if (albumId == null) {
                            albumIdLong = (long) -1;
                        } else {
                            albumIdLong = Long.parseLong(albumId);
                        }

                        SongInfo metadata = new SongInfo("genreName", "genreId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST)), "artistId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)), albumId, "albumArtURI", albumIdLong, "songName", "songURI");

                        if(albumId != null){
                            // Art comes from getAlbumArtUri: a thumbnail check above SDK 28, the
                            // ALBUM_ART column otherwise.
                            metadata.setAlbumArtURI(getAlbumArtUri(albumId));
                        }

                        albumsCache.add(metadata);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // The cache list itself is returned, so a later refresh changes what callers already hold.
        return albumsCache;
    }

    ArrayList getTopLevelArtists(final boolean refresh) {
        new StringBuilder().append(logPrefix + "retrieveTopLevelArtistsList - refresh: " + refresh);

        if(refresh){
            artistsCache.clear();
        }

        if (artistsCache.size() == 0) {
            Cursor cursor = context.getContentResolver().query(Artists.EXTERNAL_CONTENT_URI, MediaProjections.ARTIST_PROJECTION, null, null, getSortOrder(MediaCategory.ARTISTS));
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        // The artist id goes in both as text and as the numeric id; the last
                        // argument is the artist's track count.
                        artistsCache.add(new SongInfo("genreName", "genreId", cursor.getString(cursor.getColumnIndex(Artists.ARTIST)), cursor.getString(cursor.getColumnIndex(Artists._ID)), "album", "albumId", "albumArtURI", cursor.getLong(cursor.getColumnIndex(Artists._ID)), "songName", "songURI", cursor.getInt(cursor.getColumnIndex(Artists.NUMBER_OF_TRACKS))));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return artistsCache;
    }

    ArrayList getTopLevelGenres(final boolean refresh) {
        new StringBuilder().append(logPrefix + "retrieveTopLevelGenresList - refresh: " + refresh);

        if(refresh){
            genresCache.clear();
        }

        if (genresCache.size() == 0) {
            Cursor cursor = context.getContentResolver().query(Genres.EXTERNAL_CONTENT_URI, MediaProjections.ID_NAME_PROJECTION, null, null, getSortOrder(MediaCategory.GENRES));
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        // Rows without a genre id are skipped.
                        if (cursor.getString(cursor.getColumnIndex(Genres._ID)) != null) {
                            // Genre name and id fill the genre fields; the other fields are
                            // placeholders.
                            genresCache.add(new SongInfo(cursor.getString(cursor.getColumnIndex(Genres.NAME)), cursor.getString(cursor.getColumnIndex(Genres._ID)), "artist", "artistId", "album", "albumId", "albumArtURI", cursor.getLong(cursor.getColumnIndex(Genres._ID)), "songName", "songURI"));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return genresCache;
    }

    ArrayList getTopLevelFolders(final boolean refresh) {
        new StringBuilder().append(logPrefix + "retrieveTopLevelFoldersList - refresh: " + refresh);

        if(refresh){
            foldersCache.clear();
        }

        if (foldersCache.size() == 0) {
            // Scans every audio row, unfiltered and unsorted; folder order comes from the sorted
            // insert below.
            Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, null, null, null);

            if (cursor != null) {
                new StringBuilder().append(logPrefix + "retrieveTopLevelFoldersList - count: " + cursor.getCount());

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    TreeSet treeSet = new TreeSet();

                    do {
                        String songUri = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        new StringBuilder().append(logPrefix + "retrieveTopLevelFoldersList - songUri: " + songUri);

                        String songName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                        // Rows without a file path are reported and skipped.
                        if (songUri == null) {
                            ErrorLogger.report(new Throwable("retrieveTopLevelFoldersList - songUri is NULL!" + " songName != null: " + (songName != null) + " artistName != null: " + (artistName != null) + " albumName != null: " + (albumName != null)));
                        } else {
                            int lastIndexOfSlash = songUri.lastIndexOf("/");
                            new StringBuilder().append(logPrefix + "retrieveTopLevelFoldersList - lastIndexOfSlash: " + lastIndexOfSlash);

                            // The folder name is the last path segment before the file name, e.g.
                            // /storage/music/Rock/song.mp3: last slash at 19, the one before at
                            // 14, so substring(15, 19) gives Rock.
                            int lastIndexOfSecondToLastSlash = songUri.lastIndexOf("/", lastIndexOfSlash - 1) + 1;
                            new StringBuilder().append(logPrefix + "retrieveTopLevelFoldersList - lastIndexOfSecondToLastSlash: " + lastIndexOfSecondToLastSlash);

                            String folderName = songUri.substring(lastIndexOfSecondToLastSlash, lastIndexOfSlash);
                            new StringBuilder().append(logPrefix + "retrieveTopLevelFoldersList - folderName: " + folderName);

                            boolean isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) == 1;
                            boolean isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST)) == 1;

                            new StringBuilder().append("folderName: " + folderName + ", songName: " + songName + ", isMusic: " + isMusic + ", isPodcast: " + isPodcast);

                            if (debugListener != null) {
                                debugListener.onMessage("retrieveTopLevelFoldersList - folderName: " + folderName + ", songName: " + songName + ", isMusic: " + isMusic + ", isPodcast: " + isPodcast);
                            }

                            // The folder name is stored in the genre-name field, which the
                            // duplicate check and the sort both read.
                            SongInfo metadata = new SongInfo(folderName, "genreId", artistName, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), albumName, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), songName, songUri);

                            // The TreeSet holds names added during this scan, so each folder
                            // appears once; it matches case-sensitively, unlike the sort.
                            if (!treeSet.contains(metadata.getGenreName())) {
                                // Only music or podcast rows create a folder entry, so a folder
                                // holding neither type is not listed.
                                if (isMusic || isPodcast) {

                                    // Above SDK 28 the art URI is built from the album id without
                                    // checking it exists; otherwise the ALBUM_ART column is
                                    // queried.
                                    if (Build.VERSION.SDK_INT > 28 && !TextUtils.isEmpty(metadata.getAlbumId())) {
                                        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(metadata.getAlbumId()));
                                        metadata.setAlbumArtURI(albumArtUri.toString());
                                    } else {
                                        Cursor albumArtCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaProjections.ALBUM_PROJECTION, MediaStore.Audio.Albums._ID + " = " + metadata.getAlbumId(), null, null);
                                        if (albumArtCursor != null) {
                                            if (albumArtCursor.moveToFirst() && albumArtCursor.getCount() > 0) {
                                                String art = albumArtCursor.getString(albumArtCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                                                metadata.setAlbumArtURI(art);
                                            }
                                            albumArtCursor.close();
                                        }
                                    }

                                    String metadataGenre = metadata.getGenreName();
                                    // insert in ascending order
                                    int position = 0;
                                    while (position < foldersCache.size()) {
                                        // compare SongInfo genre
                                        SongInfo positionMetaData = (SongInfo) foldersCache.get(position);

                                        if (debugListener != null) {
                                            debugListener.onMessage("retrieveTopLevelFoldersList - metadataGenre: " + metadataGenre + ", positionMetaData: " + positionMetaData);
                                        }

                                        // A null entry is reported to the listener and stepped
                                        // over.
                                        if (positionMetaData == null) {
                                            if (debugListener != null) {
                                                debugListener.onFailure(new IllegalArgumentException("retrieveTopLevelFoldersList - positionMetaData was NULL! position: " + position));
                                            }
                                        } else {
                                            String positionGenre = positionMetaData.getGenreName();

                                            if (debugListener != null) {
                                                debugListener.onMessage("retrieveTopLevelFoldersList - positionGenre: " + positionGenre);
                                            }

                                            // Stops at the first entry equal or greater ignoring
                                            // case, so a new name goes in front of an equal one.
                                            if (metadataGenre != null && metadataGenre.compareToIgnoreCase(positionGenre) <= 0) {
                                                if (debugListener != null) {
                                                    debugListener.onMessage("retrieveTopLevelFoldersList - equalIgnoreCase - metadataGenre: " + metadataGenre + ", positionGenre: " + positionGenre);
                                                }

                                                break;
                                            } else if (metadataGenre == null) {
                                                if (debugListener != null) {
                                                    debugListener.onFailure(new IllegalArgumentException("retrieveTopLevelFoldersList - metadataGenre was NULL! metadata: " + metadata));
                                                }
                                            }
                                        }

                                        position++;
                                    }

                                    // position ends at most at the list size, so the entry goes in
                                    // at the found index or at the end.
                                    if (position <= foldersCache.size()) {
                                        foldersCache.add(position, metadata);
                                        treeSet.add(metadataGenre);
                                    }
                                }
                            }
                        }
                    }while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return foldersCache;
    }

    int getPlaylistSize(Playlist playlist) {
        // The count is produced by the Playlist object against the provider.
        return playlist.countSongs(context);
    }

    int getAlbumCountForArtist(String artistId) {
        // Counts the artist's album rows; a null cursor counts as 0.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaProjections.ALBUM_PROJECTION, MediaStore.Audio.Albums.ARTIST_ID + " = " + artistId, null, null);

        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    int getFolderTrackCount(String folderName) {
        // Builds the full folder track list by scanning the whole library, so the cost equals
        // getFolderTracks.
        return getFolderTracks(folderName).size();
    }

    int getGenreTrackCount(String genreId) {
        Uri contentUri = getGenreMembersUri(genreId);
        // Counts every member row, without the music or podcast filter that getGenreTracks
        // applies.
        Cursor cursor = context.getContentResolver().query(contentUri, MediaProjections.SONG_PROJECTION, null, null, getSortOrder(MediaCategory.SONGS));

        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    int getAlbumTrackCount(String albumId) {
        // Counts every row with this album id, including rows getAlbumTracks leaves out as neither
        // music nor podcast.
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, MediaStore.Audio.Media.ALBUM_ID + " = " + albumId, null, MediaStore.Audio.Media.TRACK + " ASC");

        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    int getArtistTrackCount(String artistId) {
        // Counts every row with this artist id, including rows getArtistTracks leaves out.
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, MediaStore.Audio.Media.ARTIST_ID + " = " + artistId, null, getSortOrder(MediaCategory.SONGS));

        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    ArrayList getAlbumTracks(String currentAlbumId) {
        ArrayList songsList = new ArrayList();
        SongInfo m = null;

        // A null album id returns an empty list without any query.
        if (currentAlbumId == null) {
            return songsList;
        }

        // The art is looked up once for the album and shared by every track built below; it stays
        // null when none is found.
        String finalAlbumArt = null;

        if(Build.VERSION.SDK_INT > 28){
            finalAlbumArt = getAlbumArtThumbnail(currentAlbumId);
        } else {
            Cursor albumArtCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?", new String[]{currentAlbumId}, null);

            if (albumArtCursor != null) {
                if (albumArtCursor.getCount() > 0 && albumArtCursor.moveToFirst()) {
                    finalAlbumArt = albumArtCursor.getString(0);
                }

                albumArtCursor.close();
            }
        }

        // Tracks come back in TRACK number order.
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, MediaStore.Audio.Media.ALBUM_ID + " = " + currentAlbumId, null, MediaStore.Audio.Media.TRACK + " ASC");

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    boolean isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) == 1;
                    boolean isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST)) == 1;

                    // Rows flagged as neither music nor podcast are left out.
                    if (isMusic || isPodcast) {

                        m = new SongInfo("genre", "genreId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), finalAlbumArt, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

                        songsList.add(m);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return songsList;
    }

    ArrayList getAlbumsForArtist(String artistId) {
        ArrayList albumsList = new ArrayList();
        // Each album gets art from getAlbumArtUri, and the artistId argument is stored in every
        // entry rather than a value read from the row.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaProjections.ALBUM_PROJECTION, MediaStore.Audio.Albums.ARTIST_ID + " = " + artistId, null, null);
        if (cursor != null) {
            String albumId;
            long albumIdLong;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));

                    if (albumId == null) {
                        albumIdLong = (long) -1;
                    } else {
                        albumIdLong = Long.parseLong(albumId);
                    }

                    SongInfo metadata = new SongInfo("genre", "genreId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST)), artistId, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)), albumId, "albumArtURI", albumIdLong, "songName", "songURI");

                    if(albumId != null){
                        metadata.setAlbumArtURI(getAlbumArtUri(albumId));
                    }

                    albumsList.add(metadata);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return albumsList;
    }

    ArrayList getArtistTracks(String artistId) {
        ArrayList tracksList = new ArrayList();
        SongInfo m = null;

        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, MediaStore.Audio.Media.ARTIST_ID + " = " + artistId, null, getSortOrder(MediaCategory.SONGS));

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    boolean isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) == 1;
                    boolean isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST)) == 1;

                    if (isMusic || isPodcast) {

                        // Tracks are tagged with getAllSongsKey in the genre-name field and keep
                        // placeholder art.
                        m = new SongInfo(getAllSongsKey(), "genreId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

                        tracksList.add(m);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return tracksList;

    }

    ArrayList getGenreTracks(String genreId, String genreName) {
        ArrayList genreTracks = new ArrayList();
        // Queries the genre's members URI built by getGenreMembersUri.
        Uri contentUri = getGenreMembersUri(genreId);
        Cursor cursor = context.getContentResolver().query(contentUri, MediaProjections.SONG_PROJECTION, null, null, getSortOrder(MediaCategory.SONGS));
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    boolean isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) == 1;
                    boolean isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST)) == 1;

                    if(isMusic || isPodcast){
                        String artistId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                        // Every track carries the genre name and id that the caller passed in.
                        genreTracks.add(new SongInfo(genreName, genreId, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), artistId, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return genreTracks;
    }

    ArrayList getFolderTracks(String folderName) {
        ArrayList folderTracks = new ArrayList();

        // Scans every audio row and keeps those whose parent folder name matches.
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    if (path != null) {
                        int lastIndexOfSlash = path.lastIndexOf("/");
                        // The start is just after the second-to-last slash, or 0 when there is no
                        // earlier slash, e.g. Rock/a.mp3 gives start 0 and the name Rock.
                        int lastIndexOfSecondToLastSlash = lastIndexOfSlash == -1 ? 0 : (path.lastIndexOf("/", lastIndexOfSlash - 1) == -1 ? 0 : path.lastIndexOf("/", lastIndexOfSlash - 1) + 1);

                        String pathToSlash = path.substring(lastIndexOfSecondToLastSlash, lastIndexOfSlash);

                        // Folder names match ignoring case.
                        if (pathToSlash.equalsIgnoreCase(folderName)) {
                            boolean isMusic = cursor.getInt(cursor.getColumnIndex(Media.IS_MUSIC)) == 1;
                            boolean isPodcast = cursor.getInt(cursor.getColumnIndex(Media.IS_PODCAST)) == 1;

                            String songName = cursor.getString(cursor.getColumnIndex(Media.TITLE));
                            new StringBuilder().append("title: " + songName + ", isMusic: " + isMusic + ", isPodcast: " + isPodcast);

                            if (isMusic || isPodcast) {
                                String artistId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                                folderTracks.add(new SongInfo(folderName, "genreId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), artistId, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), songName, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))));
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Sorted by song name ignoring case, since the scan itself is unordered.
        Collections.sort(folderTracks, new SongNameComparator());
        return folderTracks;
    }

    List searchTracks(final String searchTerm){
        List result = new ArrayList();

        // The term is wrapped in % wildcards and bound three times, once per column, so it matches
        // anywhere in title, artist or album; a null term becomes the text null.
        String searchTarget = "%" + searchTerm + "%";
        String selection = MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?";
        String[] selectionArgs = new String[]{searchTarget, searchTarget, searchTarget};

        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, selection, selectionArgs, null);

        if(cursor != null){
            int count = cursor.getCount();
            new StringBuilder().append("searchForTracks - cursor not null; count: " + count);

            if(count > 0 && cursor.moveToFirst()){
                do{
                    // collect item information
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String artistId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    boolean isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) == 1;
                    boolean isPodcast = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST)) == 1;

                    new StringBuilder().append("searchForTracks item - title: " + title + ", artist: " + artist + ", album: " + album + ", isMusic: " + isMusic + ", isPodcast: " + isPodcast);

                    // ignore if not music or podcast
                    if(!isMusic && !isPodcast){
                        // In a do-while, continue jumps to the moveToNext condition, so the loop
                        // still advances.
                        continue;
                    }

                    result.add(new SongInfo("genreName", "genreId", artist, artistId, album, albumId, "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), title, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    int indexOfPlaylist(Playlist playlist) {
        // Requeries through getPlaylists and matches by id, giving the position in the name-sorted
        // list or -1.
        List all = getPlaylists();
        for (int i = 0; i < all.size(); i++) {
            if (((Playlist) all.get(i)).getId() == playlist.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the artist with this id in the artist list, or -1 when the list does not hold it.
     */
    int getIndexOfArtistTrack(String artistId) {
        // Searches artistsCache as last filled by getTopLevelArtists, so an empty cache gives -1.
        for (int i = 0; i < artistsCache.size(); i++) {
            if (((SongInfo) artistsCache.get(i)).getArtistId().equals(artistId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The songs whose title and artist are the given names; the names go in as selection arguments.
     */
    ArrayList getSongsByNames(String songName, String artistName) {
        ArrayList result = new ArrayList();
        String selection = MediaStore.Audio.Media.TITLE + " = ? AND " + MediaStore.Audio.Media.ARTIST + " = ?";
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, selection, new String[]{songName, artistName}, null);
        if (cursor != null) {
            // A fresh cursor sits before the first row, so moveToNext alone visits every row.
            while (cursor.moveToNext()) {
                // The given artist and song names are stored rather than read back from the row.
                result.add(new SongInfo("genreName", "genreId", artistName, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), songName, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))));
            }
            cursor.close();
        }
        return result;
    }

    // TrackChecker callbacks

    @Override
    public CheckResult validateMetadata(SongInfo songInfo, ZoneId zoneId) {
        // The player's result is mapped to a CheckResult by ordinal.
        PlaybackError result = player.playLocalStream(songInfo, zoneId);
        return toControllerError(result);
    }

    @Override
    public CheckResult checkFormat(SongInfo songInfo, ZoneId zoneId) {
        // Same ordinal conversion for the result of playLocal.
        PlaybackError result = player.playLocal(songInfo, zoneId);
        return toControllerError(result);
    }

    @Override
    public boolean isValid(ZoneId zoneId) {
        // Valid only while the zone's current source is local media.
        MediaSource type = player.getSource(zoneId);
        return type == MediaSource.LOCAL_MEDIA;
    }

    @Override
    public int getStatus(ZoneId zoneId) {
        return player.getCount(zoneId);
    }

    @Override
    public void prepare(ZoneId zoneId) {
        player.clearPlayback(zoneId);
    }

    @Override
    public void reset(ZoneId zoneId) {
        player.releaseZone(zoneId);
    }

    @Override
    public boolean isSupported(ZoneId zoneId) {
        return player.isActive(zoneId);
    }

    @Override
    public boolean isAvailable(ZoneId zoneId) {
        // True when the zone is either playing or busy.
        return player.isPlaying(zoneId) || player.isBusy(zoneId);
    }

    @Override
    public void release(ZoneId zoneId) {
        player.disconnect(zoneId);
    }

    // helpers

    RepeatMode getRepeatMode() {
        return controller.getRepeatMode();
    }

    String getAlbumArtUri(String albumId) {
        // Starts empty: on the query path, an album with no row or null art gives an empty string,
        // while the thumbnail path can give null.
        String albumArtUri = "";

        // A cached id skips any provider call; only the query path below adds entries to the
        // cache.
        if(albumArtCache.containsKey(albumId)){
            new StringBuilder().append("getAlbumArtURI containsKey - albumId: " + albumId);

            albumArtUri = (String) albumArtCache.get(albumId);
        } else if(Build.VERSION.SDK_INT > 28){
            // Results from the thumbnail path are not cached, so each call loads the thumbnail
            // again.
            albumArtUri = getAlbumArtThumbnail(albumId);
        } else {
            Cursor albumArtCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?", new String[]{albumId}, null);

            if (albumArtCursor != null) {
                if (albumArtCursor.getCount() > 0 && albumArtCursor.moveToFirst()) {
                    new StringBuilder().append("getAlbumArtURI query - albumId: " + albumId);

                    String s = albumArtCursor.getString(0);

                    if (s != null) {
                        albumArtUri = s;
                    }
                    albumArtCache.put(albumId, albumArtUri);
                }

                albumArtCursor.close();
            }
        }

        return albumArtUri;
    }

    // returns the album art URI only if a thumbnail can be loaded for the album
    private String getAlbumArtThumbnail(String albumIdString){
        // Stays null when the thumbnail cannot be loaded.
        String albumArtUri = null;

        Size thumbSize  = new Size(640, 480);

        // albumIdString must parse as a long; otherwise parseLong throws NumberFormatException,
        // which this method does not catch.
        Uri uriForAlbums = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Long.parseLong(albumIdString));

        try{
            // The bitmap only proves that a thumbnail exists and is recycled at once;
            // loadThumbnail exists from API 29, matching the callers' check for SDK above 28.
            Bitmap bitmapTest = context.getContentResolver().loadThumbnail(uriForAlbums, thumbSize, null);
            bitmapTest.recycle();

            Uri artUri = Uri.parse("content://media/external/audio/albumart");

            // On success the result is the album-art content URI with the album id appended, not
            // the album URI used for the check.
            Uri albumArtThumbnailUri = ContentUris.withAppendedId(artUri, Long.parseLong(albumIdString));
            albumArtUri = albumArtThumbnailUri.toString();

            new StringBuilder().append(" getAlbumArtURI - " + albumArtUri);
        } catch (IOException e) {
        }

        return albumArtUri;
    }

    ArrayList getTopLevelSongs(final int offset, final int limit, final AtomicInteger total_count) {
        new StringBuilder().append(logPrefix + "retrieveTopLevelSongsList - offset: " + offset + ", limit: " + limit);

        ArrayList list = new ArrayList();

        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, getSelectionForType(MediaCategory.SONGS), getFileExtensions(MediaCategory.SONGS), getSortOrder(MediaCategory.SONGS));

        if (cursor != null) {
            int cursorCount = cursor.getCount();

            // total_count gets the full row count, not the page size, so callers can page through
            // the list.
            total_count.set(cursorCount);

            new StringBuilder().append(logPrefix + "retrieveTopLevelSongsList - cursorCount: " + cursorCount);

            // moveToFirst then move(offset) lands on row offset, e.g. 50 rows, offset 20 and limit
            // 10 give rows 20 to 29; an offset past the end makes move return false and the page
            // empty.
            if (cursorCount > 0 && cursor.moveToFirst() && (cursor.move(offset))) {
                int position = 0;
                do {
                    new StringBuilder().append("retrieveTopLevelSongsList - position: " + position + ", cursor.getPosition(): " + cursor.getPosition() + ", offset: " + offset + ", limit: " + limit);

                    SongInfo m = null;
                    String songName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                    String currentAlbumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    m = new SongInfo("genreName", "genreId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), currentAlbumId, "albumArtURI", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), songName, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

                    if(currentAlbumId != null){
                        m.setAlbumArtURI(getAlbumArtUri(currentAlbumId));
                    }

                    list.add(m);

                    // The limit check follows the first add, so a limit below 1 still yields one
                    // row.
                    position++;
                } while (position < limit && cursor.moveToNext());
            }
            cursor.close();
        } else {
            // A null cursor reports a total of 0 and returns an empty page.
            total_count.set(0);

            ErrorLogger.report(new IllegalStateException("retrieveTopLevelSongsList - Cursor was NULL"));
        }

        return list;
    }

    ArrayList getTopLevelPodcasts(final int offset, final int limit, final AtomicInteger total_count) {
        new StringBuilder().append(logPrefix + "retrieveTopLevelPodcastsList - offset: " + offset + ", limit: " + limit);

        ArrayList list = new ArrayList();

        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, MediaProjections.SONG_PROJECTION, getSelectionForType(MediaCategory.PODCASTS), getFileExtensions(MediaCategory.PODCASTS), getSortOrder(MediaCategory.PODCASTS));

        if (cursor != null) {
            int cursorCount = cursor.getCount();

            total_count.set(cursorCount);

            new StringBuilder().append(logPrefix + "retrieveTopLevelPodcastsList - cursorCount: " + cursorCount);

            if (cursorCount > 0 && cursor.moveToFirst() && cursor.move(offset)) {
                int position = 0;
                do {
                    new StringBuilder().append("retrieveTopLevelPodcastsList - position: " + position + ", cursor.getPosition(): " + cursor.getPosition() + ", offset: " + offset + ", limit: " + limit);

                    String songName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String currentAlbumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    // Art is resolved per row here, by thumbnail check above SDK 28 or from the
                    // ALBUM_ART column otherwise, and is not cached.
                    String finalAlbumArt = null;

                    if(currentAlbumId != null){
                        if(Build.VERSION.SDK_INT > 28){
                            finalAlbumArt = getAlbumArtThumbnail(currentAlbumId);
                        } else {
                            Cursor albumArtCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?", new String[]{currentAlbumId}, null);

                            if (albumArtCursor != null) {
                                if (albumArtCursor.moveToFirst()) {
                                    String s = albumArtCursor.getString(0);

                                    if (s != null) {
                                        finalAlbumArt = s;
                                    }
                                }

                                albumArtCursor.close();
                            }
                        }
                    }

                    SongInfo songInfo = new SongInfo("genreName", "genreId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), currentAlbumId, finalAlbumArt, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), songName, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

                    list.add(songInfo);

                    position++;
                } while (position < limit && cursor.moveToNext());
            }
            cursor.close();
        } else {
            total_count.set(0);

            ErrorLogger.report(new IllegalStateException("retrieveTopLevelPodcastsList - Cursor was NULL"));
        }

        return list;
    }

    private String getSelectionForType(MediaCategory type) {
        switch (type) {
            case SONGS:
                // Songs need IS_MUSIC set and podcasts IS_PODCAST; other categories get a null
                // selection, so no filtering.
                return buildSelection(type, MediaStore.Audio.Media.IS_MUSIC);
            case PODCASTS:
                return buildSelection(type, MediaStore.Audio.Media.IS_PODCAST);
            default:
                return null;
        }
    }

    private String[] getFileExtensions(MediaCategory category) {
        String[] fileExtension = null;

        switch (category) {
            case SONGS:
            case PODCASTS:
                // Each pattern matches a path ending in that extension and binds to one
                // placeholder that buildSelection builds from this same array; other categories
                // get null.
                fileExtension = new String[]{"%.wav", "%.mp3", "%.m4a", "%.aac", "%.flac", "%.asf"};
                break;
        }

        return fileExtension;
    }

    private Uri getGenreMembersUri(String genreId) {
        return Uri.parse(Genres.EXTERNAL_CONTENT_URI.toString() + "/" + genreId + "/" + "members");
    }

    // comparators

    private class SongNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareSongNames((SongInfo) o1, (SongInfo) o2);
        }

        public int compareSongNames(SongInfo item1, SongInfo item2) {
            // Compares song names ignoring case.
            return item1.getSongName().compareToIgnoreCase(item2.getSongName());
        }
    }

    // error conversion

    private CheckResult toControllerError(PlaybackError value){
        // The mapping relies on both enums listing matching values in the same order, e.g. ordinal
        // 2 maps to the third CheckResult; an ordinal past the end falls back to INVALID_METADATA.
        final int index = value.ordinal();
        CheckResult[] results = CheckResult.values();

        // fallback
        CheckResult result = CheckResult.INVALID_METADATA;
        if(results.length > index){
            result = results[index];
        }

        return result;
    }

    private PlaybackError toPlayerError(CheckResult value){
        // Same ordinal mapping in the other direction, with INVALID_METADATA as the fallback when
        // the ordinal is past the end of PlaybackError.
        final int index = value.ordinal();
        PlaybackError[] errors = PlaybackError.values();

        // fallback
        PlaybackError error = PlaybackError.INVALID_METADATA;
        if(errors.length > index){
            error = errors[index];
        }

        return error;
    }

    private String getSortOrder(MediaCategory type) {
        switch (type) {
            case SONGS:
            case PODCASTS:
                // Above SDK 29 a plain ascending sort is used, below it localized collation; other
                // categories get null and leave the order to the provider.
                return Build.VERSION.SDK_INT > 29 ? MediaStore.Audio.Media.TITLE + " ASC" : MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC";
            case ARTISTS:
                return Build.VERSION.SDK_INT > 29 ? MediaStore.Audio.Artists.ARTIST + " ASC" : MediaStore.Audio.Artists.ARTIST +  " COLLATE LOCALIZED ASC";
            case ALBUMS:
                return Build.VERSION.SDK_INT > 29 ? MediaStore.Audio.Albums.ALBUM + " ASC" : MediaStore.Audio.Albums.ALBUM +   " COLLATE LOCALIZED ASC";
            case GENRES:
                return Build.VERSION.SDK_INT > 29 ? MediaStore.Audio.Genres.NAME + " ASC" : MediaStore.Audio.Genres.NAME +  " COLLATE LOCALIZED ASC";
            default:
                return null;
        }
    }

    private String buildSelection(MediaCategory category, String type) {
        StringBuilder sb = new StringBuilder();
        // Builds, for songs, is_music<>0 AND (_data like ? OR ... OR _data like ? ) with one
        // placeholder per extension; the selection arguments come from getFileExtensions for the
        // same category.
        sb.append(type).append("<>0").append(" AND (");
        String[] fileTypes = getFileExtensions(category);
        if (fileTypes != null) {
            final int length = fileTypes.length;
            for (int i = 0; i < length; i++) {
                sb.append(Media.DATA).append(" like ? ");
                if (i < (length - 1)) {
                    sb.append("OR ");
                }
            }
        }
        sb.append(")");

        return sb.toString();
    }
}
