package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * The service's error detail, with a message to show the user.
 */
public class Error implements Serializable {
    private int mStatus;
    private int mSubStatus;
    private String mUserMessage;

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getSubStatus() {
        return mSubStatus;
    }

    public void setSubStatus(int subStatus) {
        mSubStatus = subStatus;
    }

    public String getUserMessage() {
        return mUserMessage;
    }

    public void setUserMessage(String userMessage) {
        mUserMessage = userMessage;
    }
}
