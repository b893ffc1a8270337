package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * One search-history entry offered for autocompletion
 */
public class AutoComplete implements Serializable {

    private String id;
    private String label;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
