package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Answer of the genre (discovery) call.
 */
public class DiscoveryData implements Serializable {

    private CategoriesDataSet mGenreStationsByCategoryDataSet;

    public CategoriesDataSet getGenreStationsByCategoryDataSet() { return mGenreStationsByCategoryDataSet; }

    public void setGenreStationsByCategoryDataSet(CategoriesDataSet dataSet) { mGenreStationsByCategoryDataSet = dataSet; }
}
