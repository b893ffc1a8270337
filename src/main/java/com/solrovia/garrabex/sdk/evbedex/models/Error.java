package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * The error the radio service answered with
 */
public class Error implements Serializable {

    private int code;

    private String title;

    private String detail;

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public Error() {
    }

    public Error(int code, String title, String detail) {
        this.code = code;
        this.title = title;
        this.detail = detail;
    }
}
