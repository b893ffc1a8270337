package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * An artist as Pandora returns it inside tracks, searches and stations.
 */
public class Artist implements Serializable {

    private String mId;
    private String mName;

    public String getId() { return mId; }

    public String getName() { return mName; }

    public void setId(String id) { mId = id; }

    public void setName(String name) { mName = name; }
}
