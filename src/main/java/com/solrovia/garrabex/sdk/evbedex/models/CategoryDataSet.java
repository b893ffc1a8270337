package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * One page of podcast categories
 */
public class CategoryDataSet implements Serializable {

    private Category[] category;

    public Category[] getCategory() {
        return category;
    }

    public void setCategory(Category[] category) {
        this.category = category;
    }
}
