package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * What the account may do.
 */
public class EntitlementsData implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean mbCanStreamOnHomeDevice;
    private boolean mbCanStreamOnMobile;
    private boolean mbCanStreamOnWeb;
    private int mMaxStreamCount;

    public boolean isCanStreamOnHomeDevice() {
        return mbCanStreamOnHomeDevice;
    }

    public void setCanStreamOnHomeDevice(boolean canStreamOnHomeDevice) {
        this.mbCanStreamOnHomeDevice = canStreamOnHomeDevice;
    }

    public boolean isCanStreamOnMobile() {
        return mbCanStreamOnMobile;
    }

    public void setCanStreamOnMobile(boolean canStreamOnMobile) {
        this.mbCanStreamOnMobile = canStreamOnMobile;
    }

    public boolean isCanStreamOnWeb() {
        return mbCanStreamOnWeb;
    }

    public void setCanStreamOnWeb(boolean canStreamOnWeb) {
        this.mbCanStreamOnWeb = canStreamOnWeb;
    }

    public int getMaxStreamCount() {
        return mMaxStreamCount;
    }

    public void setMaxStreamCount(int maxStreamCount) {
        this.mMaxStreamCount = maxStreamCount;
    }
}
