package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * One page of markets
 */
public class MarketDataSet implements Serializable {

    private Market[] markets;

    public Market[] getMarkets() {
        return markets;
    }

    /**
     * The ids of the markets, or null when there are none
     */
    public int[] getMarketIDs() {
        if (markets == null || markets.length == 0) {
            return null;
        }
        int[] ids = new int[markets.length];
        for (int i = 0; i < markets.length; i++) {
            ids[i] = markets[i].getID();
        }
        return ids;
    }

    public void setMarkets(Market[] markets) {
        this.markets = markets;
    }
}
