package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The answer to a Veltabex sign-in: the user and the session's token
 */
public class UserLogin implements Serializable {

    private UserDetails user;
    private String userAuthToken;

    public UserDetails getUserDetails() {
        return user;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }
}
