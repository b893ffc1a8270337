package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

/**
 * The track instances of one chunk, and how many the whole container holds.
 */
public class TrackInstances implements Serializable {

    private static final long serialVersionUID = 1L;

    private TrackInstance[] instanceList;
    private int instanceCount;

    public TrackInstance[] getInstanceList() {
        return this.instanceList;
    }

    public void setInstanceList(TrackInstance[] instanceList) {
        this.instanceList = instanceList;
    }

    public int getInstanceCount() {
        return this.instanceCount;
    }

    public void setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
    }
}
