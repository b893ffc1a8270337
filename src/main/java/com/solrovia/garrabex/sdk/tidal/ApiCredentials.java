package com.solrovia.garrabex.sdk.tidal;

/**
 * The client id and secret the app presents to the service for one brand.
 */
public class ApiCredentials {
    private final String mClientId;
    private final String mClientSecret;

    public ApiCredentials(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientSecret() {
        return mClientSecret;
    }
}
