package com.solrovia.garrabex.model;

import com.google.gson.annotations.SerializedName;

/**
 * TokenResponse keeps its body as a raw JSON string, and its toDto parses that string into this
 * class with Gson instead of Gson reading the reply directly.
 */
class TokenBody {

    @SerializedName("token")
    private String mAuthToken;

    /**
     * Added as-is to System.currentTimeMillis() in TokenResponse.toDto, so it is treated as
     * milliseconds: 3600000 gives an expiry one hour ahead, and an absent key gives 0.
     */
    @SerializedName("expiresIn")
    private int mExpiresIn;

    @SerializedName("message")
    private String mMessage;

    @SerializedName("success")
    private Boolean mSuccess;

    public String getAuthToken() {
        return mAuthToken;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public String getMessage() {
        return mMessage;
    }

    public Boolean getSuccess() {
        return mSuccess;
    }

    public void setAuthToken(String authToken) {
        this.mAuthToken = authToken;
    }

    public void setExpiresIn(int expiresIn) {
        this.mExpiresIn = expiresIn;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public void setSuccess(Boolean success) {
        this.mSuccess = success;
    }
}
