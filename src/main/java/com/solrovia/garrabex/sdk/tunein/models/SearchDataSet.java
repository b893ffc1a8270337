/*
 * Holds one page of search results: an item array and a count stored separately, never derived
 * from the array's length.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;
import java.util.Arrays;

public final class SearchDataSet implements Serializable {
    private static final long mSerialVersionUID = -3253369358277820424L;
    public static final Companion Companion = new Companion();

    private int mItemsCount;
    private Item[] mItems;

    public final int getItemCount() {
        return mItemsCount;
    }

    public final void setItemsCount(int itemsCount) {
        this.mItemsCount = itemsCount;
    }

    public final Item[] getItems() {
        // Unset items read as a new empty array; a set array is returned itself, not copied, so
        // writes into it change this object.
        if (mItems == null) {
            return new Item[]{};
        } else {
            return mItems;
        }
    }

    public final void setItems(Item[] items) {
        this.mItems = items;
    }

    @Override
    public String toString() {
        return "SearchDataSet{" +
                "mItemsCount=" + mItemsCount +
                ", items=" + Arrays.toString(mItems) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        SearchDataSet that = o instanceof SearchDataSet ? (SearchDataSet) o : null;
        // Uses the raw field, so unset items and an empty array are unequal even though getItems
        // returns an empty array for both.
        return that != null && mItemsCount == that.mItemsCount && Arrays.equals(mItems, that.mItems);
    }

    @Override
    public int hashCode() {
        // For count 2 and unset items: 31 * 2 = 62, plus Arrays.hashCode(null) = 0, gives 62.
        int result = 31 * mItemsCount;
        return result + Arrays.hashCode(mItems);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
