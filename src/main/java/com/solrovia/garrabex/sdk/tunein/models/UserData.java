/*
 * Holds an access token, a refresh token, a token type and an expiry value. All start null;
 * setExpiresIn boxes its int, so getExpiresIn returns null only before it is called.
 */
package com.solrovia.garrabex.sdk.tunein.models;

public final class UserData {
    private String mAccessToken;
    private Integer mExpiresIn;
    private String mRefreshToken;
    private String mTokenType;

    public final String getAccessToken() {
        return this.mAccessToken;
    }

    /**
     * Callers unboxing this must handle null when setExpiresIn was never called.
     */
    public final Integer getExpiresIn() {
        return this.mExpiresIn;
    }

    public final String getRefreshToken() {
        return this.mRefreshToken;
    }

    public final String getTokenType() {
        return this.mTokenType;
    }

    public final void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public final void setExpiresIn(int i) { this.mExpiresIn = Integer.valueOf(i); }

    public final void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public final void setTokenType(String tokenType) {
        this.mTokenType = tokenType;
    }
}
