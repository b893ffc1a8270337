package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

/**
 * The items of one browse node page, and how many the whole node holds.
 */
public class ItemDescriptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private ItemDescription[] itemsList;
    private int itemDescCount;

    public ItemDescription[] getItemsList() {
        return this.itemsList;
    }

    public void setItemsList(ItemDescription[] itemsList) {
        this.itemsList = itemsList;
    }

    public int getItemDescCount() {
        return this.itemDescCount;
    }

    public void setItemDescCount(int itemDescCount) {
        this.itemDescCount = itemDescCount;
    }
}
