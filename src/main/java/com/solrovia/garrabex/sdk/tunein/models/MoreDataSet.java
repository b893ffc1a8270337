package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A MoreDataSet Model which is used to store extra information about a TuneIn element.
 */
@SuppressWarnings("unused")
public final class MoreDataSet implements Serializable {

    /** The child count of the MoreDataSet **/
    private int mChildCount;

    /** The paging of the MoreDataSet **/
    private Paging mPaging;

    /** The child array of the MoreDataSet **/
    private Child[] mChilds;

    public final int getChildCount() {
        return mChildCount;
    }

    /**
     * Returns the held array, which may be null because there is no empty default here.
     */
    public final Child[] getChilds() {
        return mChilds;
    }

    public final Paging getPaging() {
        return mPaging;
    }

    public final void setChildCount(final int childCount) {
        mChildCount = childCount;
    }

    public final void setChilds(final Child[] childs) {
        mChilds = childs;
    }

    public final void setPaging(final Paging paging) {
        mPaging = paging;
    }

    @Override
    public final String toString() {
        return "MoreDataSet{" +
                "mChildCount=" + mChildCount +
                ", mPaging=" + mPaging +
                ", mChilds=" + Arrays.toString(mChilds) +
                '}';
    }

    /**
     * True only when the other set has the same child count, paging and children (Arrays.equals).
     */
    @Override
    public final boolean equals(final Object object) {
        boolean result = false;
        MoreDataSet dataSet = null;
        if (object instanceof MoreDataSet) {
            dataSet = (MoreDataSet) object;
        }
        if (dataSet != null) {
            // Null paging and null children arrays compare equal to each other.
            if (mChildCount == dataSet.getChildCount()
                    && (mPaging != null ? mPaging.equals(dataSet.getPaging()) : dataSet.getPaging() == null)
                    && Arrays.equals(mChilds, dataSet.getChilds())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Count 3, no paging and children hash h give (31*3 + 0)*31 + h = 2883 + h.
     */
    @Override
    public final int hashCode() {
        final int hashCodeMultiplier = 31;
        int result = mChildCount;
        result = hashCodeMultiplier * result + (mPaging != null ? mPaging.hashCode() : 0);
        result = hashCodeMultiplier * result + Arrays.hashCode(mChilds);
        return result;
    }

    /**
     * Companion object used for static value definitions.
     */
    public static final MoreDataSetCompanion Companion = new MoreDataSetCompanion();
    private static final long mSerialVersionUID = -4038240882150077220L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class MoreDataSetCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private MoreDataSetCompanion() {
        }
    }
}
