package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class ItemDescriptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private ItemDescription[] itemsList;

    public ItemDescription[] getItemsList() {
        return this.itemsList;
    }

    public void setItemsList(ItemDescription[] itemsList) {
        this.itemsList = itemsList;
    }
}
