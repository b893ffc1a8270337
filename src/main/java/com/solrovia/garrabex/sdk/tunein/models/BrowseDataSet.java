/*
 * Holds one browse result: a header, an item array and a separate item count, each set through its
 * own setter and printed with the array's contents.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;
import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BrowseDataSet implements Serializable {

    private static final long mSerialVersionUID = -394642928296772890L;

    public static final BrowseDataSetCompanion Companion = new BrowseDataSetCompanion(null);

    private Header mHeader;
    /**
     * Stored independently of mItems: setItemsCount and setItems do not update each other, so the
     * count need not equal mItems.length.
     */
    private int mItemsCount;
    private Item[] mItems;

    public final Header getHeader() {
        return mHeader;
    }

    /**
     * Returns the stored array itself, not a copy, so changes to its elements show in this object.
     */
    public final Item[] getItems() {
        return mItems;
    }

    public final int getItemsCount() {
        return mItemsCount;
    }

    public final void setHeader(Header header) {
        this.mHeader = header;
    }

    public final void setItems(Item[] items) {
        this.mItems = items;
    }

    public final void setItemsCount(int itemsCount) {
        this.mItemsCount = itemsCount;
    }

    @Override
    public String toString() {
        Header header = this.mHeader;
        int itemsCount = this.mItemsCount;
        // Arrays.toString lists the elements, e.g. "[a, b]" for two items, and prints "null" for
        // an unset array.
        String items = Arrays.toString(this.mItems);
        return "BrowseDataSet{mHeader=" + header + ", mItemsCount=" + itemsCount + ", mItems=" + items + "}";
    }

    public static final class BrowseDataSetCompanion {
        private BrowseDataSetCompanion() {
        }

        public BrowseDataSetCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
