package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class TrackInstances implements Serializable {

    private static final long serialVersionUID = 1L;

    private TrackInstance[] instanceList;

    public TrackInstance[] getInstanceList() {
        return this.instanceList;
    }

    public void setInstanceList(TrackInstance[] instanceList) {
        this.instanceList = instanceList;
    }
}
