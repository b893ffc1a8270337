package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The error object the Veltabex server answers with: its status code and message
 */
public class Error implements Serializable {

    private int code;
    private String message;

    public Error() {
    }

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
