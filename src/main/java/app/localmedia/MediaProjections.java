/*
 * Holds the fixed column lists passed as projections to MediaStore audio queries in this package.
 * Each projection starts with BaseColumns._ID.
 */
package app.localmedia;

import android.provider.BaseColumns;
import android.provider.MediaStore;

public abstract class MediaProjections {

    /**
     * Generic id-plus-name projection; "name" is a literal column name, not a MediaStore constant.
     */
    static final String[] ID_NAME_PROJECTION = {
            BaseColumns._ID,
            "name",
    };

    /**
     * Full per-song columns for media queries; "is_podcast" is written as a literal column name,
     * and TRACK comes before it, unlike SONG_ORDER_PROJECTION.
     */
    static final String[] SONG_PROJECTION = {
            BaseColumns._ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.TITLE_KEY,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.TRACK,
            "is_podcast"
    };
    
    static final String[] ARTIST_PROJECTION = {
            BaseColumns._ID,
            MediaStore.Audio.Artists.ARTIST_KEY,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };

    /**
     * Includes ALBUM_ART, so results carry each album's artwork path.
     */
    static final String[] ALBUM_PROJECTION = {
            BaseColumns._ID,
            MediaStore.Audio.Albums.ALBUM_KEY,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM_ART
    };

    /**
     * Same columns as ALBUM_PROJECTION minus ALBUM_ART, for album lists that do not need artwork.
     */
    static final String[] ALBUM_SUMMARY_PROJECTION = {
            BaseColumns._ID,
            MediaStore.Audio.Albums.ALBUM_KEY,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST
    };

    /**
     * Used for playlist member queries. Playlist reads AUDIO_ID and PLAY_ORDER by name, so both
     * must stay. Column order differs from SONG_PROJECTION, so read columns by name, never by
     * index.
     */
    static final String[] SONG_ORDER_PROJECTION = {
            BaseColumns._ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.TITLE_KEY,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "is_podcast",
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Playlists.Members.PLAY_ORDER
    };
}
