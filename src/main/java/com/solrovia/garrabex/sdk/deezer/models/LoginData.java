package com.solrovia.garrabex.sdk.deezer.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What a sign-in answers: the access token and how long it lasts (seconds).
 */
public class LoginData implements Serializable {

    @SerializedName("access_token")
    private String accessToken;
    private long expires;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpires() {
        return expires;
    }
}
