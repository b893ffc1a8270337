/*
 * Reply wrapper for the compliance check: a status code plus the nested StringComplianceBody.
 */
package com.solrovia.garrabex.model;

import com.google.gson.annotations.SerializedName;

public class StringComplianceResponse {

    @SerializedName("statusCode")
    private Integer mStatusCode;

    @SerializedName("body")
    private StringComplianceBody mBody;

    public StringComplianceBody getBody() {
        return mBody;
    }

    public Integer getStatusCode() {
        return mStatusCode;
    }

    public void setBody(StringComplianceBody body) {
        this.mBody = body;
    }

    public void setStatusCode(Integer statusCode) {
        this.mStatusCode = statusCode;
    }

    /**
     * Returns only the nested flag and ignores the status code; a reply without a "body" key
     * leaves mBody null, and this then throws NullPointerException.
     */
    public boolean toDto() {
        return mBody.getIsStringCompliance();
    }

    @Override
    public String toString() {
        return "StringComplianceResponse{" +
                "mStatusCode=" + mStatusCode +
                ", mBody=" + mBody +
                '}';
    }
}
