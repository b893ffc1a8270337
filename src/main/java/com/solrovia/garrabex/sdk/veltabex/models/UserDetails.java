package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The signed-in Veltabex user, the device the session is bound to and the user's credential
 */
public class UserDetails implements Serializable {

    private String id;
    private String login;
    private String displayName;
    private UserDevice device;
    private Credential credential;

    public String getID() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getDisplayName() {
        return displayName;
    }

    public UserDevice getDevice() {
        return device;
    }

    public Credential getCredential() {
        return credential;
    }
}
