package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * One page of stations
 */
public class StationDataSet implements Serializable {

    private Station[] stations;

    public Station[] getStations() {
        return stations;
    }

    public void setStations(Station[] stations) {
        this.stations = stations;
    }
}
