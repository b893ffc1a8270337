package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * One page of genres
 */
public class GenreDataSet implements Serializable {

    private Genre[] genres;

    public Genre[] getGenres() {
        return genres;
    }

    public void setGenres(Genre[] genres) {
        this.genres = genres;
    }
}
