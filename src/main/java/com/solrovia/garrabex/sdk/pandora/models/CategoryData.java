package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * A genre category and its stations.
 */
public class CategoryData implements Serializable {

    private String mName;
    private GenreStationsData[] mGenreStationsData;

    public String getName() { return mName; }

    public GenreStationsData[] getGenreStationsData() { return mGenreStationsData; }

    public void setName(String name) { mName = name; }

    public void setGenreStationsData(GenreStationsData[] genreStationsData) { mGenreStationsData = genreStationsData; }
}
