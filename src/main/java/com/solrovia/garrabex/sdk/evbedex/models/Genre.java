package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * A station genre
 */
public class Genre implements Serializable {

    private int id;

    private String name;

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }
}
