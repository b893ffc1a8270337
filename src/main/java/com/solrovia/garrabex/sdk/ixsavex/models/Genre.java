package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

public class Genre implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mName;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
