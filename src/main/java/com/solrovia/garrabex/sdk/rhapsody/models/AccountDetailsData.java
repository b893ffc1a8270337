package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class AccountDetailsData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mEmail;
    private String mUserName;
    private String mFirstName;
    private String mLastName;
    private String mCountry;
    private String mState;
    private SubscriptionData mSubscriptionData;
    private EntitlementsData mEntitlementsData;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public SubscriptionData getSubscriptionData() {
        return mSubscriptionData;
    }

    public void setSubscriptionData(SubscriptionData subscriptionData) {
        this.mSubscriptionData = subscriptionData;
    }

    public EntitlementsData getEntitlementsData() {
        return mEntitlementsData;
    }

    public void setEntitlementsData(EntitlementsData entitlementsData) {
        this.mEntitlementsData = entitlementsData;
    }
}
