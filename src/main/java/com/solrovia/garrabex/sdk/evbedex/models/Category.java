package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * A podcast category
 */
public class Category implements Serializable {

    private int id;

    private String name;

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }
}
