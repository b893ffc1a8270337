package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

public class AccountDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mName;
    private String mUsername;
    private String mAutoplayId;
    private String mAutoplayType;
    private boolean mSubscriber;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getAutoplayId() {
        return mAutoplayId;
    }

    public void setAutoplayId(String autoplayId) {
        mAutoplayId = autoplayId;
    }

    public String getAutoplayType() {
        return mAutoplayType;
    }

    public void setAutoplayType(String autoplayType) {
        mAutoplayType = autoplayType;
    }

    public boolean isSubscriber() {
        return mSubscriber;
    }

    public void setSubscriber(boolean subscriber) {
        mSubscriber = subscriber;
    }
}
