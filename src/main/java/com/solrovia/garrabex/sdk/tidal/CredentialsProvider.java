/*
 * Picks the API client id and secret for a given Brand through a switch, building a new
 * ApiCredentials on every call.
 */
package com.solrovia.garrabex.sdk.tidal;

import com.solrovia.garrabex.sdk.controller.Brand;

public abstract class CredentialsProvider {
    public static ApiCredentials getCredentials(Brand brand) {
        // Switching on a null brand throws NullPointerException, and any brand without its own
        // case here falls to default and gets the default pair.
        switch (brand) {
            case SOLROVIA: {
                return new ApiCredentials("YOUR_CLIENT_ID_1", "YOUR_CLIENT_SECRET_1");
            }
            case DTS: {
                return new ApiCredentials("YOUR_CLIENT_ID_2", "YOUR_CLIENT_SECRET_2");
            }
            case KLIPSCH:{
                return new ApiCredentials("YOUR_CLIENT_ID_3", "YOUR_CLIENT_SECRET_3");
            }
            case ONKYO: {
                return new ApiCredentials("YOUR_CLIENT_ID_4", "YOUR_CLIENT_SECRET_4");
            }
            case INTEGRA: {
                return new ApiCredentials("YOUR_CLIENT_ID_5", "YOUR_CLIENT_SECRET_5");
            }
            case PIONEER: {
                return new ApiCredentials("YOUR_CLIENT_ID_6","YOUR_CLIENT_SECRET_6");
            }
            case PHILIPS: {
                return new ApiCredentials("YOUR_CLIENT_ID_7","YOUR_CLIENT_SECRET_7");
            }
            case PORSCHE: {
                // PORSCHE and DISH are given an empty secret, so only a client id is supplied for
                // them, and anything that needs a secret gets an empty string for these two
                // brands.
                return new ApiCredentials("YOUR_CLIENT_ID_8","");
            }
            case DISH: {
                return new ApiCredentials("YOUR_CLIENT_ID_9","");
            }
            default:
                return new ApiCredentials("YOUR_CLIENT_ID_10", "YOUR_CLIENT_SECRET_10");
        }
    }
}
