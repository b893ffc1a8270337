package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

/**
 * Size of the whole list a page was cut from.
 */
public class Summary implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mTotal;

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        mTotal = total;
    }
}
