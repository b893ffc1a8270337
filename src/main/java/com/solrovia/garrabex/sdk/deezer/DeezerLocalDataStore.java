package com.solrovia.garrabex.sdk.deezer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The Deezer data kept on the phone in deezer.db: each user's recent search terms (the database
 * keeps the last 10) and the last answer of the service for an address with its checksum.
 */
class DeezerLocalDataStore {
    private final DeezerDatabaseHelper helper;
    private SQLiteDatabase db;

    DeezerLocalDataStore(Context context) {
        helper = new DeezerDatabaseHelper(context);
    }

    synchronized void openDatabase() {
        if (db == null || !db.isOpen()) {
            db = helper.getWritableDatabase();
        }
    }

    synchronized void close() {
        helper.close();
        db = null;
    }

    /**
     * Records a search term of the given type for the user.
     */
    synchronized void report(String term, String type, String userId) {
        if (db == null || term == null) {
            return;
        }
        db.delete("search_history", "search_term = ? AND user_id = ?", new String[]{term, userId});
        ContentValues values = new ContentValues();
        values.put("search_term", term);
        values.put("search_type", type);
        values.put("user_id", userId);
        db.insert("search_history", null, values);
    }

    /**
     * The user's search terms, newest first.
     */
    synchronized List getFavorites(String userId) {
        List terms = new ArrayList();
        if (db == null) {
            return terms;
        }
        Cursor cursor = db.query("search_history", new String[]{"search_term"}, "user_id = ?", new String[]{userId},
                null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                DeezerSearchTerm term = new DeezerSearchTerm();
                term.setSearchTerm(cursor.getString(0));
                terms.add(term);
            }
        } finally {
            cursor.close();
        }
        return terms;
    }

    /**
     * Clears the user's search terms.
     */
    synchronized void syncUser(String userId) {
        if (db != null) {
            db.delete("search_history", "user_id = ?", new String[]{userId});
        }
    }

    synchronized void storeLocalData(String url, String checksum, String json) {
        if (db == null) {
            return;
        }
        db.delete("deezer_local_data", "_url = ?", new String[]{url});
        ContentValues values = new ContentValues();
        values.put("_url", url);
        values.put("_checksum", checksum);
        values.put("_data", json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        db.insert("deezer_local_data", null, values);
    }

    /**
     * The stored answer for the address, or null.
     */
    synchronized String loadLocalData(String url) {
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query("deezer_local_data", new String[]{"_data"}, "_url = ?", new String[]{url}, null, null, null);
        try {
            return cursor.moveToFirst() ? new String(cursor.getBlob(0), java.nio.charset.StandardCharsets.UTF_8) : null;
        } finally {
            cursor.close();
        }
    }
}
