package com.solrovia.garrabex.sdk.tidal;

/**
 * The mixes made for the signed-in user.
 */
public class MixResultSet extends PagedResultSet {
    private MixData[] mMixData;

    public MixData[] getMixData() {
        return mMixData;
    }

    public void setMixData(MixData[] mixData) {
        mMixData = mixData;
    }
}
