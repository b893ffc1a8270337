package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Answer of a thumb up or down: the feedback id and whether it was positive.
 */
public class FeedbackData implements Serializable {

    private long mFeedbackId;
    private boolean mIsPositive;

    public long getFeedbackId() { return mFeedbackId; }

    public boolean getIsPositive() { return mIsPositive; }

    public void setFeedbackId(long feedbackId) { mFeedbackId = feedbackId; }

    public void setIsPositive(boolean isPositive) { mIsPositive = isPositive; }
}
