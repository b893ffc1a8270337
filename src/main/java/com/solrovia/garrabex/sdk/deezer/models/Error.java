package com.solrovia.garrabex.sdk.deezer.models;

import java.io.Serializable;

/**
 * The service's error: type, message and numeric code.
 */
public class Error implements Serializable {

    private String type;
    private String message;
    private int code;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
