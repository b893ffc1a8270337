package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The device a Veltabex session is registered for
 */
public class UserDevice implements Serializable {

    private String id;

    public String getID() {
        return id;
    }
}
