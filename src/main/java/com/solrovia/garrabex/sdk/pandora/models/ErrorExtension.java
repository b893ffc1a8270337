package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Machine-readable part of an API error, e.g. a code containing NOT_SUPPORTED.
 */
public class ErrorExtension implements Serializable {

    private String mCode;

    public String getCode() { return mCode; }

    public void setCode(String code) { mCode = code; }
}
