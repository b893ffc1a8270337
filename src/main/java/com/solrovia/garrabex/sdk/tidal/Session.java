package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * The current session; limited sessions may play on one client at a time.
 */
public class Session implements Serializable {
    private String mSessionId;
    private long mUserId;
    private String mCountryCode;
    private boolean mLimited;

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public long getUserId() {
        return mUserId;
    }

    public void setUserId(long userId) {
        mUserId = userId;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public boolean isLimited() {
        return mLimited;
    }

    public void setLimited(boolean limited) {
        mLimited = limited;
    }
}
