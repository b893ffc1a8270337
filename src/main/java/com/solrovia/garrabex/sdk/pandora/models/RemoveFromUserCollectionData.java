package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Answer of removing entries from the collection: the ids that were removed.
 */
public class RemoveFromUserCollectionData implements Serializable {

    private String[] mRemovedIds;

    public String[] getRemovedIds() { return mRemovedIds; }

    public void setRemovedIds(String[] removedIds) { mRemovedIds = removedIds; }
}
