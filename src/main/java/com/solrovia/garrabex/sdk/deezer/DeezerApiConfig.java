package com.solrovia.garrabex.sdk.deezer;

import com.solrovia.garrabex.sdk.controller.Brand;

import java.util.UUID;

/**
 * What the Deezer client presents and where it goes: the application id and secret of the
 * brand, an id for this app session, the service address (a setting: system property
 * "garrabex.deezer.api_url") and the album cover address built from it.
 */
class DeezerApiConfig {
    private final String clientId;
    private final String clientSecret;
    private final String sessionId;

    DeezerApiConfig(Brand brand) {
        // Every brand shares one Deezer application.
        clientId = "YOUR_DEEZER_APP_ID";
        clientSecret = "YOUR_DEEZER_APP_SECRET";
        sessionId = brand.name().toLowerCase() + "-" + UUID.randomUUID();
    }

    static String getBaseUrl() {
        return System.getProperty("garrabex.deezer.api_url", "https://api.deezer.com");
    }

    String getClientId() {
        return clientId;
    }

    String getClientSecret() {
        return clientSecret;
    }

    String getSessionId() {
        return sessionId;
    }

    /**
     * A template taking the album id (%d).
     */
    String getAlbumImageUrl() {
        return getBaseUrl() + "/album/%d/image";
    }
}
