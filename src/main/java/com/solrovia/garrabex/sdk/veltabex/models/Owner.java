package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The user who owns a playlist
 */
public class Owner implements Serializable {

    private String id;
    private String name;

    public Owner() {
    }

    public Owner(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
