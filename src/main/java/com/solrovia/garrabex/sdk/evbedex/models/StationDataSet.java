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

    /**
     * The ids of the stations, or null when there are none
     */
    public int[] getStationIDs() {
        if (stations == null || stations.length == 0) {
            return null;
        }
        int[] ids = new int[stations.length];
        for (int i = 0; i < stations.length; i++) {
            ids[i] = stations[i].getID();
        }
        return ids;
    }

    public void setStations(Station[] stations) {
        this.stations = stations;
    }
}
