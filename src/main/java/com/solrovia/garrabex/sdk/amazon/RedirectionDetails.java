package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

/**
 * Where the music service sent a request instead of answering it.
 */
public class RedirectionDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private int responseCode;
    private String redirectionLocation;

    public int getResponseCode() {
        return this.responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getRedirectionLocation() {
        return this.redirectionLocation;
    }

    public void setRedirectionLocation(String redirectionLocation) {
        this.redirectionLocation = redirectionLocation;
    }
}
