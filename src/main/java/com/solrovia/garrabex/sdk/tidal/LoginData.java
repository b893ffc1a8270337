package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * What a sign-in answers: the tokens and who signed in.
 */
public class LoginData implements Serializable {
    private String mAccessToken;
    private String mRefreshToken;
    private long mUserId;
    private String mUserName;
    private String mCountryCode;

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public long getUserId() {
        return mUserId;
    }

    public void setUserId(long userId) {
        mUserId = userId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }
}
