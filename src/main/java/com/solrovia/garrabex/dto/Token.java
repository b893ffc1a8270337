package com.solrovia.garrabex.dto;

public class Token {

    /**
     * A primitive long, so it reads 0 when setExpiresIn was never called. The unit is whatever the
     * setter was given.
     */
    private long mExpiresIn;
    private String mToken;

    /**
     * Returns the time frame for which the token is valid.
     * @return The validity period
     */
    public long getExpiresIn() {
        return mExpiresIn;
    }

    /**
     * Returns the token string
     * @return The token string
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Sets the time frame for which this token is valid.
     * @param mExpiresIn The validity period
     */
    public void setExpiresIn(long mExpiresIn) {
        this.mExpiresIn = mExpiresIn;
    }

    /**
     * Sets the token string
     * @param mToken The string to set
     */
    public void setToken(String mToken) {
        this.mToken = mToken;
    }
}
