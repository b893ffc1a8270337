/*
 * Creates and versions the SQLite file tunein.db, which holds stream reporting rows, data blobs
 * keyed by guide id and a short list of recent search terms. onCreate builds all three tables and
 * a trigger. When the stored version is below DB_VERSION, onUpgrade drops the tables and rebuilds
 * them, so every stored row is lost on upgrade.
 */
package app.tunein;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class helps open, create, and upgrade the database file.
 */
class TuneInDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Database version of the current table schemas.  Modify this value when making changes to database schemas.
     */
    private static final int DB_VERSION = 3;
    /**
     * The order matches the stream_reporting columns that follow its _id key.
     */
    static final String[] COLUMN_NAMES = new String[]{
            "guide_id",
            "stream_id",
            "item_token",
            "listen_id",
            "user_name",
            "error",
            "message"};


    TuneInDatabaseHelper(Context context) {
        super(context, "tunein.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS stream_reporting"
                + "( _id integer primary key autoincrement,"
                + " guide_id text not null,"
                + " stream_id text not null,"
                + " item_token text not null, "
                + " listen_id text not null,"
                + " user_name text not null,"
                + " error integer,"
                + " message text not null "
                + " );");

        db.execSQL("CREATE TABLE IF NOT EXISTS tunein_local_data"
                + "( _id integer primary key autoincrement,"
                + " guide_id text not null,"
                + " data BLOB );");

        db.execSQL("CREATE TABLE IF NOT EXISTS last_search"
                + "( search_id integer primary key autoincrement,"
                + " search_term text not null);");

        // After each insert, this deletes the row at offset 10 in descending id order, so at most
        // the ten newest searches are kept; with ids 1 to 11 stored, id 1 is removed.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS favorite_list_trigger after insert on last_search "
                + "begin delete from last_search where search_id in "
                + "( select search_id from last_search order by search_id desc limit 10, 1); "
                + "end;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS stream_reporting");
        db.execSQL("DROP TABLE IF EXISTS tunein_local_data");
        db.execSQL("DROP TABLE IF EXISTS tunein_favorite_data");
        db.execSQL("DROP TABLE IF EXISTS last_search");
        db.execSQL("DROP TRIGGER IF EXISTS last_search_trigger");
        db.execSQL("DROP TABLE IF EXISTS favorite_list_trigger");
        // Rebuilding through onCreate keeps a fresh install and an upgraded file on the same
        // schema.
        onCreate(db);
    }
}
