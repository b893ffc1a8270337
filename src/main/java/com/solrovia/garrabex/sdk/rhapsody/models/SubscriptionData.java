package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * The account's subscription.
 */
public class SubscriptionData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mType;
    private String mExpirationDate;
    private boolean mbSuspended;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.mExpirationDate = expirationDate;
    }

    public boolean isSuspended() {
        return mbSuspended;
    }

    public void setSuspended(boolean suspended) {
        this.mbSuspended = suspended;
    }
}
