package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * The app's OAuth client registration, handed to the SDK on start.
 */
public class PandoraCredentials implements Serializable {

    private final String mClientId;
    private final String mClientSecret;
    private final String mRedirectUrl;

    public PandoraCredentials(String clientId, String clientSecret, String redirectUrl) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mRedirectUrl = redirectUrl;
    }

    public String getClientId() { return mClientId; }

    public String getClientSecret() { return mClientSecret; }

    public String getRedirectUrl() { return mRedirectUrl; }
}
