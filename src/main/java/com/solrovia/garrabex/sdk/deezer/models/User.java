package com.solrovia.garrabex.sdk.deezer.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The signed-in account. status is the offer: 0 free, 1 premium, 2 premium+.
 */
public class User implements Serializable {

    @SerializedName("id")
    private long userId;
    @SerializedName("name")
    private String userName;
    @SerializedName("email")
    private String userEmail;
    private int status;
    private String country;

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public int getStatus() {
        return status;
    }

    public String getCountry() {
        return country;
    }
}
