package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Tokens that a sign-in returns.
 */
public class LoginData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mAccessToken;
    private String mRefreshToken;
    private String mUserId;
    private String mGuid;
    private String mCatalog;
    private long mExpiresIn;

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    public String getCatalog() {
        return mCatalog;
    }

    public void setCatalog(String catalog) {
        this.mCatalog = catalog;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.mExpiresIn = expiresIn;
    }
}
