package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * One station of a genre category; the station factory it starts from.
 */
public class GenreStationsData implements Serializable {

    private PandoraCollection mStationFactoryData;

    public PandoraCollection getStationFactoryData() { return mStationFactoryData; }

    public void setStationFactoryData(PandoraCollection stationFactoryData) { mStationFactoryData = stationFactoryData; }
}
