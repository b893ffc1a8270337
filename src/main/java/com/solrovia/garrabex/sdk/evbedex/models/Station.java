package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * A radio station
 */
public class Station implements Serializable {

    private int id;

    private String name;

    /** The station's tagline, shown as its description. */
    private String slogan;

    private String squareLogoSmall;

    private String squareLogoLarge;

    private StationStream[] stationStreams;

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getSquareLogoSmall() {
        return squareLogoSmall;
    }

    public String getSquareLogoLarge() {
        return squareLogoLarge;
    }

    public StationStream[] getStationStreams() {
        return stationStreams;
    }
}
