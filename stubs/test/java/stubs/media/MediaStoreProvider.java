package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's MediaStore audio provider (authority "media"): an in-memory SQLite
 * database holding the tracks a test inserts, with the albums, artists, genres and playlists views
 * the app queries. Register it with {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 * Selections, arguments and sort orders are applied by SQLite as the app passes them.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER,"
                + " album TEXT, album_id INTEGER, _data TEXT, _display_name TEXT, duration INTEGER, is_music INTEGER DEFAULT 1,"
                + " is_podcast INTEGER DEFAULT 0, track INTEGER, genre TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album AS album_key, album, artist, artist_id, NULL AS album_art,"
                + " COUNT(*) AS numsongs FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist AS artist_key, artist, COUNT(*) AS number_of_tracks,"
                + " COUNT(DISTINCT album_id) AS number_of_albums FROM audio GROUP BY artist_id");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /** audio/media, audio/albums, audio/artists, audio/genres[/id/members], audio/playlists[/id/members]. */
    private String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        String kind = s.size() > 2 ? s.get(2) : "";
        boolean members = s.size() > 4 && "members".equals(s.get(4));
        switch (kind) {
            case "media":
                return "audio";
            case "albums":
                return "albums";
            case "artists":
                return "artists";
            case "genres":
                return members ? "(SELECT audio.*, audio._id AS audio_id FROM audio JOIN genres ON audio.genre = genres.name WHERE genres._id = "
                        + Long.parseLong(s.get(3)) + ")" : "genres";
            case "playlists":
                return members ? "(SELECT m._id AS _id, audio.*, m.audio_id, m.play_order, m.playlist_id FROM playlist_members m JOIN audio ON audio._id = m.audio_id WHERE m.playlist_id = "
                        + Long.parseLong(s.get(3)) + ")" : "playlists";
            default:
                throw new IllegalArgumentException("Unknown media URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> s = uri.getPathSegments();
        if (s.size() == 4) {
            // an item URI: that one row
            String where = "_id = " + Long.parseLong(s.get(3));
            selection = selection == null ? where : where + " AND (" + selection + ")";
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> s = uri.getPathSegments();
        String target = table(uri);
        ContentValues row = new ContentValues(values);
        if (target.startsWith("(") && "playlists".equals(s.get(2))) {
            row.put("playlist_id", Long.parseLong(s.get(3)));
            target = "playlist_members";
        }
        if ("audio".equals(target) && row.containsKey("genre")) {
            ContentValues genre = new ContentValues();
            genre.put("name", row.getAsString("genre"));
            db.insertWithOnConflict("genres", null, genre, SQLiteDatabase.CONFLICT_IGNORE);
        }
        long id = db.insert(target, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> s = uri.getPathSegments();
        String target = table(uri);
        if (target.startsWith("(") && "playlists".equals(s.get(2))) {
            String where = "playlist_id = " + Long.parseLong(s.get(3));
            return db.delete("playlist_members", selection == null ? where : where + " AND (" + selection + ")", selectionArgs);
        }
        return db.delete(target, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> s = uri.getPathSegments();
        String target = table(uri);
        if (target.startsWith("(") && "playlists".equals(s.get(2))) {
            String where = "playlist_id = " + Long.parseLong(s.get(3));
            return db.update("playlist_members", values, selection == null ? where : where + " AND (" + selection + ")", selectionArgs);
        }
        return db.update(target, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
