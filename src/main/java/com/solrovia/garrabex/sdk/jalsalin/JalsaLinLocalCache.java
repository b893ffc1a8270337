package com.solrovia.garrabex.sdk.jalsalin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite cache of the live radio directory (genres, states, cities and live stations, with
 * the cities and genres each station belongs to) and of the search terms the user entered.
 * {@link #open()} before use, {@link #close()} when done.
 */
public class JalsaLinLocalCache
{
    private static final String DATABASE_NAME = "jalsalin_cache.db";
    private static final int DATABASE_VERSION = 1;

    private final Helper helper;
    private SQLiteDatabase db;

    public JalsaLinLocalCache(Context context)
    {
        helper = new Helper(context);
    }

    public synchronized void open()
    {
        db = helper.getWritableDatabase();
    }

    public synchronized void close()
    {
        helper.close();
        db = null;
    }

    private synchronized SQLiteDatabase db()
    {
        if (db == null) {
            open();
        }
        return db;
    }

    // ---- search terms

    /**
     * Keeps a search term the user entered; the newest is kept once.
     */
    public void execute(String term)
    {
        if (term == null || term.trim().isEmpty()) {
            return;
        }
        db().delete("search_terms", "term = ?", new String[]{term});
        ContentValues values = new ContentValues();
        values.put("term", term);
        values.put("time", System.currentTimeMillis());
        db().insert("search_terms", null, values);
    }

    /**
     * The kept search terms, newest first.
     */
    public List getRecords()
    {
        List<ChannelRole> terms = new ArrayList<>();
        Cursor c = db().query("search_terms", new String[]{"term", "time"}, null, null, null, null, "time DESC");
        try {
            while (c.moveToNext()) {
                terms.add(new ChannelRole(c.getString(0), c.getLong(1)));
            }
        } finally {
            c.close();
        }
        return terms;
    }

    // ---- clearing

    public void clearAll()
    {
        SQLiteDatabase d = db();
        for (String table : new String[]{"genres", "states", "cities", "stations", "station_cities", "station_genres", "search_terms"}) {
            d.delete(table, null, null);
        }
    }

    public void clearStates()
    {
        db().delete("states", null, null);
    }

    public void clearCities()
    {
        db().delete("cities", null, null);
    }

    // ---- genres

    public long insertGenre(Genre genre)
    {
        ContentValues values = new ContentValues();
        values.put("id", genre.getGenreId());
        values.put("name", genre.getGenreName());
        return db().insertWithOnConflict("genres", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Every cached genre, in the order the service sent them.
     */
    public GenreDataSet getFullGenres()
    {
        return genres(null);
    }

    /**
     * The cached genres by name.
     */
    public GenreDataSet getGenres()
    {
        return genres("name COLLATE NOCASE");
    }

    private GenreDataSet genres(String orderBy)
    {
        List<Genre> list = new ArrayList<>();
        Cursor c = db().query("genres", new String[]{"id", "name"}, null, null, null, null, orderBy == null ? "rowid" : orderBy);
        try {
            while (c.moveToNext()) {
                Genre genre = new Genre();
                genre.setGenreId(c.getInt(0));
                genre.setGenreName(c.getString(1));
                list.add(genre);
            }
        } finally {
            c.close();
        }
        GenreDataSet set = new GenreDataSet();
        set.setGenreInfo(list.toArray(new Genre[0]));
        return set;
    }

    // ---- states and cities

    public long insertState(State state)
    {
        ContentValues values = new ContentValues();
        values.put("id", state.getStateId());
        values.put("name", state.getStateName());
        values.put("tag", state.getStateTag());
        return db().insertWithOnConflict("states", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public StateDataSet getStates()
    {
        List<State> list = new ArrayList<>();
        Cursor c = db().query("states", new String[]{"id", "name", "tag"}, null, null, null, null, "name COLLATE NOCASE");
        try {
            while (c.moveToNext()) {
                State state = new State();
                state.setStateId(c.getString(0));
                state.setStateName(c.getString(1));
                state.setStateTag(c.getString(2));
                list.add(state);
            }
        } finally {
            c.close();
        }
        StateDataSet set = new StateDataSet();
        set.setStateInfo(list.toArray(new State[0]));
        return set;
    }

    public long insertCity(City city)
    {
        ContentValues values = new ContentValues();
        values.put("id", city.getCityId());
        values.put("name", city.getName());
        values.put("state_id", city.getStateId());
        return db().insertWithOnConflict("cities", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean containsCity(String name)
    {
        Cursor c = db().query("cities", new String[]{"id"}, "name = ? COLLATE NOCASE", new String[]{name}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public CitiesDataSet getCities()
    {
        return cities(null, null);
    }

    public CitiesDataSet getCitiesForState(String stateId)
    {
        return cities("state_id = ?", new String[]{stateId});
    }

    private CitiesDataSet cities(String where, String[] args)
    {
        List<City> list = new ArrayList<>();
        Cursor c = db().query("cities", new String[]{"id", "name", "state_id"}, where, args, null, null, "name COLLATE NOCASE");
        try {
            while (c.moveToNext()) {
                City city = new City();
                city.setCityId(c.getString(0));
                city.setName(c.getString(1));
                city.setStateId(c.getString(2));
                list.add(city);
            }
        } finally {
            c.close();
        }
        CitiesDataSet set = new CitiesDataSet();
        set.setCities(list.toArray(new City[0]));
        return set;
    }

    // ---- stations

    /**
     * Keeps a live station with the cities of its markets and its genres.
     */
    public long insertStation(LiveStation station)
    {
        SQLiteDatabase d = db();
        String id = String.valueOf(station.getId());
        d.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("name", station.getName());
            values.put("data", serialize(station));
            long row = d.insertWithOnConflict("stations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            d.delete("station_cities", "station_id = ?", new String[]{id});
            d.delete("station_genres", "station_id = ?", new String[]{id});
            if (station.getMarkets() != null) {
                for (MarketDataSet market : station.getMarkets()) {
                    if (market != null && market.getCityId() != null) {
                        ContentValues link = new ContentValues();
                        link.put("station_id", id);
                        link.put("city_id", market.getCityId());
                        d.insert("station_cities", null, link);
                    }
                }
            }
            if (station.getGenreIds() != null) {
                for (int genreId : station.getGenreIds()) {
                    ContentValues link = new ContentValues();
                    link.put("station_id", id);
                    link.put("genre_id", genreId);
                    d.insert("station_genres", null, link);
                }
            }
            d.setTransactionSuccessful();
            return row;
        } finally {
            d.endTransaction();
        }
    }

    public LiveStation getStation(String stationId)
    {
        Cursor c = db().query("stations", new String[]{"data"}, "id = ?", new String[]{stationId}, null, null, null);
        try {
            return c.moveToFirst() ? (LiveStation) deserialize(c.getBlob(0)) : null;
        } finally {
            c.close();
        }
    }

    public int deleteStation(LiveStation station)
    {
        String[] id = new String[]{String.valueOf(station.getId())};
        db().delete("station_cities", "station_id = ?", id);
        db().delete("station_genres", "station_id = ?", id);
        return db().delete("stations", "id = ?", id);
    }

    /**
     * Ids of the cached stations in a city.
     */
    public String[] getStationIdsByName(String cityId)
    {
        return ids("SELECT s.id FROM stations s JOIN station_cities l ON l.station_id = s.id WHERE l.city_id = ? ORDER BY s.name COLLATE NOCASE",
                new String[]{cityId});
    }

    /**
     * Ids of the cached stations of a genre.
     */
    public String[] getStationIdsById(int genreId)
    {
        return ids("SELECT s.id FROM stations s JOIN station_genres l ON l.station_id = s.id WHERE l.genre_id = ? ORDER BY s.name COLLATE NOCASE",
                new String[]{String.valueOf(genreId)});
    }

    private String[] ids(String sql, String[] args)
    {
        List<String> ids = new ArrayList<>();
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids.toArray(new String[0]);
    }

    private static byte[] serialize(Object value)
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object deserialize(byte[] data)
    {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    private static class Helper extends SQLiteOpenHelper
    {
        Helper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE genres (id INTEGER PRIMARY KEY, name TEXT)");
            db.execSQL("CREATE TABLE states (id TEXT PRIMARY KEY, name TEXT, tag TEXT)");
            db.execSQL("CREATE TABLE cities (id TEXT PRIMARY KEY, name TEXT, state_id TEXT)");
            db.execSQL("CREATE TABLE stations (id TEXT PRIMARY KEY, name TEXT, data BLOB)");
            db.execSQL("CREATE TABLE station_cities (station_id TEXT, city_id TEXT)");
            db.execSQL("CREATE TABLE station_genres (station_id TEXT, genre_id INTEGER)");
            db.execSQL("CREATE TABLE search_terms (term TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            for (String table : new String[]{"genres", "states", "cities", "stations", "station_cities", "station_genres", "search_terms"}) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }
}
