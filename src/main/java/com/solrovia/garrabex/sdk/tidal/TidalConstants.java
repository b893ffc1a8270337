package com.solrovia.garrabex.sdk.tidal;

public abstract class TidalConstants {
    /**
     * Not final, so any assignment changes the limit for every later reader.
     */
    public static int defaultLimit = 20;

    /**
     * Where the sign-in page is served; a setting (system property "garrabex.tidal.login_url") can
     * point it elsewhere.
     */
    public static String loginUrl = System.getProperty("garrabex.tidal.login_url", "https://login.tidal.com");
}
