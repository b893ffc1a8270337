/*
 * Holds shared constants: four endpoint types, four request types, and a package-private array of
 * three NTP pool host names.
 */
package com.solrovia.garrabex.sdk.amazon;

public abstract class AmazonConstants {

    //- Public data types -----------------------------------------------------
    public enum EndpointType {
        PRODUCTION,
        SANDBOX_PRODUCTION,
        SANDBOX_EDGE_CASE,
        /**
         * Pairs with the free-text endpoint string that AmazonManager.setEndpoint passes to the
         * engine along with the type.
         */
        USER_ENTERED_ENDPOINT
    }

    public enum RequestType {
        PLAYABLE,
        PLAYALL,
        RADIO,
        METADATA
    }


    //- Data members --
    static final String[] ntpServers = new String[] {
            "2.android.pool.ntp.org",
            "0.us.pool.ntp.org",
            "1.north-america.pool.ntp.org"
    };
}
