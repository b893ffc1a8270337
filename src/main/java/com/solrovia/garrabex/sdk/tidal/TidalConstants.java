package com.solrovia.garrabex.sdk.tidal;

public abstract class TidalConstants {
    /**
     * Not final, so any assignment changes the limit for every later reader.
     */
    public static int defaultLimit = 20;
}
