package com.solrovia.garrabex.sdk.evbedex;

/**
 * One of the EvbeDex service's listeners: counts the stations and episodes played in this run.
 */
class Analytics2 {

    private static final Analytics2 INSTANCE = new Analytics2();

    private int stationsPlayed;
    private int episodesPlayed;

    static Analytics2 getInstance() {
        return INSTANCE;
    }

    synchronized void onPlayed(ContentType type) {
        if (type == ContentType.STATION) {
            stationsPlayed++;
        } else {
            episodesPlayed++;
        }
    }

    synchronized int getStationsPlayed() {
        return stationsPlayed;
    }

    synchronized int getEpisodesPlayed() {
        return episodesPlayed;
    }
}
