package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * A list of ids that an item links to.
 */
public class IdsData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String[] mIds;

    public String[] getIds() {
        return mIds;
    }

    public void setIds(String[] ids) {
        this.mIds = ids;
    }
}
