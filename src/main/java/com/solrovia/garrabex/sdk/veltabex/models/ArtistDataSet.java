package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * One page of Veltabex Artists: the items from offset, at most limit of them, out of total
 */
public class ArtistDataSet implements Serializable {

    private Artist[] items;
    private int offset;
    private int limit;
    private int total;

    public Artist[] getItems() {
        return items;
    }

    public void setItems(Artist[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
