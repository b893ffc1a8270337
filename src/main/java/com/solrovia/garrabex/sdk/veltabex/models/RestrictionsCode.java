package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * One restriction the service put on a file url, e.g. "TrackRestrictedByPurchaseCredentials"
 */
public class RestrictionsCode implements Serializable {

    private String code;

    public RestrictionsCode() {
    }

    public RestrictionsCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
