package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dataset that encapsulates header and the list of items.
 */
public final class FavoritesDataSet implements Serializable {

    private Header mHeader;
    private Item[] mItems;
    private int mItemsCount;
    private Presentation mPresentation;

    /**
     * Gets the header for the current FavoritesDataSet.
     *
     * @return Header for the current FavoritesDataSet.
     */
    public Header getHeader() {
        return mHeader;
    }

    /**
     * Gets the all the items for the current FavoritesDataSet.
     *
     * @return All the items for the current FavoritesDataSet.
     */
    public Item[] getItems() {
        // Never returns null: a missing array becomes a fresh empty array on each call, so the
        // result cannot tell an unset array from an empty one.
        return mItems != null ? mItems : new Item[0];
    }

    /**
     * Gets the number of items for the current FavoritesDataSet.
     *
     * @return Number of items for the current FavoritesDataSet.
     */
    public int getItemsCount() {
        // Stored separately from the array and not updated by setItems, so it can differ from
        // getItems().length.
        return mItemsCount;
    }

    /**
     * Gets the Presentation for the current FavoritesDataSet.
     *
     * @return Presentation for the current FavoritesDataSet.
     */
    public Presentation getPresentation() {
        return mPresentation;
    }

    public void setItems(final Item[] items) {
        Intrinsics.checkNotNullParameter(items, "items");
        mItems = items;
    }

    public void setItemsCount(final int itemsCount) {
        mItemsCount = itemsCount;
    }

    public void setPresentation(final Presentation presentation) {
        mPresentation = presentation;
    }

    /**
     * The only setter for mHeader.
     */
    public void setheader(final Header header) {
        mHeader = header;
    }
}
