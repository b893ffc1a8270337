package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

public class GenreDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Genre[] mGenres;

    public Genre[] getGenres() {
        return mGenres;
    }

    public void setGenres(Genre[] genres) {
        mGenres = genres;
    }
}
