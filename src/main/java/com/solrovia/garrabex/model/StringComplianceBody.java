/*
 * Holds a single flag read from the "isstringcompliance" key, and toString prints it for logging.
 */
package com.solrovia.garrabex.model;

import com.google.gson.annotations.SerializedName;

class StringComplianceBody {

    /**
     * A primitive boolean, so a reply without this key reads as false.
     */
    @SerializedName("isstringcompliance")
    private boolean mBIsStringCompliance;

    public boolean getIsStringCompliance() {
        return mBIsStringCompliance;
    }

    public void setIsStringCompliance(boolean isStringCompliance) {
        this.mBIsStringCompliance = isStringCompliance;
    }

    @Override
    public String toString() {
        return "StringComplianceBody{" +
                "mBIsStringCompliance=" + mBIsStringCompliance +
                '}';
    }
}
