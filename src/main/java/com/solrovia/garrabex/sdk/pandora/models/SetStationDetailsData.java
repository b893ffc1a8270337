package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Answer of renaming a station: its id and new name.
 */
public class SetStationDetailsData implements Serializable {

    private String mId;
    private String mName;

    public String getId() { return mId; }

    public String getName() { return mName; }

    public void setId(String id) { mId = id; }

    public void setName(String name) { mName = name; }
}
