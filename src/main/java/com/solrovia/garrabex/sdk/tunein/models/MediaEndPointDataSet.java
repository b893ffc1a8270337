package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A MediaEndPointDataSet Model which is used to store extra information about a TuneIn MediaEndPoint.
 */
@SuppressWarnings("unused")
public final class MediaEndPointDataSet implements Serializable {

    /** The amount of MediaEndPoints present. **/
    private int mMediaEndPointCount;

    /** The Array of MediaEndPoints which is present in this MediaEndPointDataSet. **/
    private MediaEndPoint [] mMediaEndPoints;

    public final int getMediaEndPointCount() {
        return mMediaEndPointCount;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public final MediaEndPoint[] getMediaEndpoints() {
        return mMediaEndPoints;
    }

    public final void setMediaEndPointCount(final int mediaEndPointCount) {
        mMediaEndPointCount = mediaEndPointCount;
    }

    public final void setMediaEndPoints(final MediaEndPoint[] mediaEndPoints) {
        mMediaEndPoints = mediaEndPoints;
    }

    @Override
    public final String toString() {
        return "MediaEndPointDataSet{" +
                "mMediaEndPointCount=" + mMediaEndPointCount +
                ", mMediaEndPoints=" + Arrays.toString(mMediaEndPoints) +
                '}';
    }

    /**
     * Returns false for null or for any other type. The endpoint counts and the contents of the
     * endpoint arrays are compared, through Arrays.equals.
     */
    @Override
    public final boolean equals(final Object object) {
        boolean result = false;
        MediaEndPointDataSet mediaEndPointDataSet = null;
        if (object instanceof MediaEndPointDataSet) {
            mediaEndPointDataSet = (MediaEndPointDataSet) object;
        }
        if (mediaEndPointDataSet != null) {
            result = mMediaEndPointCount == mediaEndPointDataSet.getMediaEndPointCount()
                    && Arrays.equals(mMediaEndPoints, mediaEndPointDataSet.getMediaEndpoints());
        }
        return result;
    }

    /**
     * Combines the count and the array hash with 31. Count 2 and array hash h give 62 + h. An int
     * overflow wraps around without error.
     */
    @Override
    public final int hashCode() {
        final int hashCodeMultiplier = 31;
        int result = mMediaEndPointCount;
        // Arrays.hashCode gives 0 for a null array.
        result = hashCodeMultiplier * result + Arrays.hashCode(mMediaEndPoints);
        return result;
    }

    /**
     * Companion object used for static value definitions.
     */
    public static final MediaEndPointDataSetCompanion Companion = new MediaEndPointDataSetCompanion();
    private static final long mSerialVersionUID = -8838324321023179449L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class MediaEndPointDataSetCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private MediaEndPointDataSetCompanion() {
        }
    }
}
