package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Tokens of a signed-in account. Both must be present for a sign-in to count.
 */
public class LoginData implements Serializable {

    private String mAccessToken;
    private String mRefreshToken;

    public String getAccessToken() { return mAccessToken; }

    public String getRefreshToken() { return mRefreshToken; }

    public void setAccessToken(String accessToken) { mAccessToken = accessToken; }

    public void setRefreshToken(String refreshToken) { mRefreshToken = refreshToken; }
}
