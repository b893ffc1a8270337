package search3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Search terms kept on the device, newest first. A term searched again moves to the front instead
 * of being stored twice. open must run before the other methods.
 */
public class SearchHistory {

    private static final int MAX_TERMS = 25;

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public SearchHistory(Context context) {
        helper = new SQLiteOpenHelper(context, "search_history3.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS search_terms ( "
                        + "_id integer primary key autoincrement, "
                        + "term text not null unique, "
                        + "time integer);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS search_terms");
                onCreate(db);
            }
        };
    }

    public synchronized void open() {
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    public synchronized void close() {
        helper.close();
        database = null;
    }

    public synchronized void addTerm(String term) {
        if (term == null || term.trim().isEmpty()) {
            return;
        }
        database.delete("search_terms", "term = ?", new String[]{term});
        ContentValues values = new ContentValues();
        values.put("term", term);
        values.put("time", System.currentTimeMillis());
        database.insert("search_terms", null, values);
        database.delete("search_terms", "_id NOT IN (SELECT _id FROM search_terms ORDER BY time DESC, _id DESC LIMIT ?)",
                new String[]{String.valueOf(MAX_TERMS)});
    }

    public synchronized void removeTerm(String term) {
        database.delete("search_terms", "term = ?", new String[]{term});
    }

    public synchronized List<SearchTerm> getTerms() {
        List<SearchTerm> terms = new ArrayList<>();
        try (Cursor cursor = database.query("search_terms", new String[]{"term", "time"}, null, null, null, null,
                "time DESC, _id DESC")) {
            while (cursor.moveToNext()) {
                terms.add(new SearchTerm(cursor.getString(0), cursor.getLong(1)));
            }
        }
        return terms;
    }

    public synchronized void clearAll() {
        database.delete("search_terms", null, null);
    }
}
