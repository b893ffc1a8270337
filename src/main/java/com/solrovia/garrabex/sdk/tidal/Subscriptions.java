package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * The account's subscription: type (e.g. FREE, PREMIUM, HIFI) and the best sound quality it allows.
 */
public class Subscriptions implements Serializable {
    private String mType;
    private String mHighestSoundQuality;
    private String mStatus;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getHighestSoundQuality() {
        return mHighestSoundQuality;
    }

    public void setHighestSoundQuality(String highestSoundQuality) {
        mHighestSoundQuality = highestSoundQuality;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }
}
