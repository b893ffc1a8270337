package com.solrovia.garrabex.sdk.rhapsody;



import java.io.Serializable;

/**
 * A page of genres and where it starts.
 */
public class RhapsodyGenreResultSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private RhapsodyGenre[] mGenres;
    private int mOffset;

    public RhapsodyGenre[] getGenres() {
        return mGenres;
    }

    public void setGenres(RhapsodyGenre[] genres) {
        this.mGenres = genres;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }
}
