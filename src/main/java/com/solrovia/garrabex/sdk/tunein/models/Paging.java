/*
 * Serializable paging state for a content list: the number of items on this page, the total
 * number, and next and previous values held as strings. All fields are independent plain values.
 * Nothing checks that the item count stays within the total or that either link is present.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Contains information to help the client manage paging for content.
 *
 */
public final class Paging implements Serializable {
    public static final Companion Companion = new Companion(null);
    private static final long mSerialVersionUID = -2275475296510768452L;
    private int mItemCount;
    private int mTotalItemCount;
    /**
     * Stays null unless setNext is called; nothing here tells an unset value apart from an empty
     * string.
     */
    private String mNext;
    private String mPrevious;

    public final int getItemCount() {
        return mItemCount;
    }

    public final int getTotalItemCount() {
        return mTotalItemCount;
    }

    public final String getNext() {
        return mNext;
    }

    public final String getPrevious() {
        return mPrevious;
    }


    public final void setItemCount(int itemCount) {
        this.mItemCount = itemCount;
    }

    public final void setTotalItemCount(int totalItemCount) {
        this.mTotalItemCount = totalItemCount;
    }

    public final void setNext(String next) {
        this.mNext = next;
    }

    public final void setPrevious(String previous) {
        this.mPrevious = previous;
    }

    /**
     * Lists the counts before the next and previous strings, and quotes the strings.
     */
    @Override
    public String toString() {
        return "Paging{" +
                "mItemCount=" + mItemCount +
                ", mTotalItemCount=" + mTotalItemCount +
                ", mNext='" + mNext + '\'' +
                ", mPrevious='" + mPrevious + '\'' +
                '}';
    }

    /**
     * Stateless; the single static instance is created with a null marker.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
