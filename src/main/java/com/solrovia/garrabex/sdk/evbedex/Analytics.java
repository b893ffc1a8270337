package com.solrovia.garrabex.sdk.evbedex;

/**
 * One of the EvbeDex service's listeners: counts the stations and episodes played in this run.
 */
class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private int stationsPlayed;
    private int episodesPlayed;

    static Analytics getInstance() {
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
