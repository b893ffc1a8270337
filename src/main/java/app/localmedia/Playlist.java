/*
 * Holds a MediaStore playlist's id, name and cached songs as SongInfo objects. loadSongs queries
 * the playlist's members on external storage in play order and rebuilds the cache, which getSongs
 * then hands out. countSongs runs the same query but only counts the rows, leaving the cache
 * untouched.
 */
package app.localmedia;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class Playlist implements Serializable {

    private long id;
    private String name;
    private ArrayList songs;

    Playlist(long id, String name) {
        this.id = id;
        this.name = name;
        songs = new ArrayList<>();
    }

    void loadSongs(Context context) {

        // Queries the members URI for this playlist's id and sorts by PLAY_ORDER, so the list
        // follows the playlist's order.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", getId()), MediaProjections.SONG_ORDER_PROJECTION, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        // Clearing happens before the null check, so a null cursor leaves an empty list rather
        // than stale songs.
        songs.clear();

        if (cursor != null) {

            // moveToFirst is guarded by the count, so an empty playlist adds nothing and just
            // closes the cursor.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                do {

                    // e.g. "Some band"
                    String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                    String artistId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));

                    // e.g. "Some album"
                    String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                    String albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    // AUDIO_ID is the audio file's id, read separately from the _ID column of the
                    // members row below.
                    long sourceId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));

                    String songName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                    // e.g. /mnt/sdcard/Path/To/Music/song.mp3
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                    long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

                    // position of the song within the playlist
                    int order = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));

                    // The playlist's name and its id as a string go first; for example, id 42
                    // becomes "42", and the art field is the fixed text "albumArtURI".
                    SongInfo song = new SongInfo (
                            getName(),
                            "" + getId(),
                            artistName, //subtitle
                            artistId,
                            albumName, //description
                            albumId,
                            "albumArtURI",
                            sourceId,
                            songName,
                            filePath,
                            songId,
                            order);
                    songs.add((song));

                } while (cursor.moveToNext());
            }
            // The cursor is closed only when the query returned one; a null cursor needs no
            // closing.
            cursor.close();
        }
    }

    /**
     * Accessor to grab ID value.
     * @return long
     */
    public long getId() {
        return id;
    }

    /**
     * Accessor to grab Name value.
     * @return string
     */
    public String getName() {
        return name;
    }

    /**
     * Runs the same query as loadSongs but only reads the count; it returns 0 when the cursor is
     * null.
     */
    int countSongs(Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", getId())
                , MediaProjections.SONG_ORDER_PROJECTION, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        int songCount = 0;
        if (cursor != null) {
            songCount = cursor.getCount();
            cursor.close();
        }
        return songCount;
    }

    /** Accessor to grab songs values. */
    public ArrayList getSongs() {
        // Returns the cached list itself, not a copy; it holds whatever the last loadSongs
        // produced.
        return songs;
    }

    /** Mutator to set ID value. */
    void setId(long id) {
        this.id = id;
    }

    /** Mutator to Name value. */
    void setName(String name) {
        this.name = name;
    }
}
