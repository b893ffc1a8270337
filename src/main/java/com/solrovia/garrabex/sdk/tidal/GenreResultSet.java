package com.solrovia.garrabex.sdk.tidal;

/**
 * One page of genres (or moods).
 */
public class GenreResultSet extends PagedResultSet {
    private Genre[] mGenres;

    public Genre[] getGenres() {
        return mGenres;
    }

    public void setGenres(Genre[] genres) {
        mGenres = genres;
    }
}
