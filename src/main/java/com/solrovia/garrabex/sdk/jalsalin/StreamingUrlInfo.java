/*
 * Collects a streamed playlist response that may arrive in several parts. The playlist constructor
 * starts with an empty item array and a new StreamingSkips. Later calls to appendStreamItems,
 * appendItemCount and setDuration add to the values already held, so a caller can feed each part
 * in turn. The id getters map the held items to their content ids or unique ids, in the same order
 * as the items.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import org.apache.commons.lang3.ArrayUtils;

import java.io.Serializable;
import java.util.Arrays;

public class StreamingUrlInfo implements Serializable
{
    private static final long serialVersionUID = 8451731585266617655L;

    private int mDuration;
    private int mItemsCount;
    private StreamItems[] mStreamItems;
    private Error[] mErrors;
    private StreamingSkips mStreamSkips;
    private String mPlaylistName;
    private String mPlaylistId;
    private String mReportingKey;
    private String mImageUrl;
    private long mOwnerId;

    public StreamingUrlInfo()
    {}

    /**
     * Duration, item count and errors keep their defaults (0, 0 and null) until later calls change
     * them.
     */
    public StreamingUrlInfo(String playlistId, String playlistName, String imageUrl, long ownerId, String reportingKey)
    {
        mPlaylistId = playlistId;
        mPlaylistName = playlistName;
        mImageUrl = imageUrl;
        mOwnerId = ownerId;
        mStreamSkips = new StreamingSkips();
        // Starting with an empty array means the first appendStreamItems call replaces it instead
        // of concatenating.
        mStreamItems = new StreamItems[0];
        mReportingKey = reportingKey;
    }

    /**
     * Adds to the current count. For example, appending 10 and then 5 gives 15.
     */
    public void appendItemCount(int countToAppend)
    { mItemsCount = mItemsCount + countToAppend; }

    public void appendStreamItems(StreamItems[] streamItemsToAppend)
    {
        //Only the first time we get set, any remaining times we get appended.
        if (mStreamItems == null || mStreamItems.length <= 0) {
            // The given array itself is stored, not copied, so a null or empty argument leaves the
            // items null or empty.
            mStreamItems = streamItemsToAppend;
        } else if (streamItemsToAppend != null && streamItemsToAppend.length > 0) {
            // ArrayUtils.addAll returns a new array with the existing items first. For example, 3
            // held items plus 2 appended items gives 5 items in that order.
            mStreamItems = ArrayUtils.addAll(mStreamItems, streamItemsToAppend);
        }
    }

    public int getDuration()
    { return (mDuration); }

    public Error[] getErrors()
    { return (mErrors); }

    public String getImageUrl()
    {
        // Falls back to an empty string so that callers never receive null.
        return mImageUrl != null ? mImageUrl : "";
    }

    public int getItemsCount()
    { return (mItemsCount); }

    public long getOwnerId()
    { return (mOwnerId); }

    public String getPlaylistId()
    { return (mPlaylistId); }

    public String getPlaylistName()
    { return (mPlaylistName); }

    public String getReportingKey()
    {
        return mReportingKey;
    }

    /**
     * Returns null, not an empty array, when there are no items. Every element is dereferenced, so
     * the array must hold no null entries. An item without details yields id 0.
     */
    public int[] getStreamItemIds()
    {
        if (getStreamItems()!=null && getStreamItems().length > 0) {
            int []ids = new int[getStreamItems().length];
            for (int i=0 ; getStreamItems()!=null && i<getStreamItems().length ; i++)
            {
                ids[i] = getStreamItems()[i].getItemContentId();
            }
            return ids;
        } else {
            return null;
        }
    }

    /**
     * Follows the same rules as getStreamItemIds. Entries without a unique id become empty
     * strings, because getUniqueContentId never returns null.
     */
    public String[] getStreamItemUniqueIds()
    {
        if (getStreamItems()!=null && getStreamItems().length > 0) {
            String []uniqueIds = new String[getStreamItems().length];

            for (int i=0 ; getStreamItems()!=null && i<getStreamItems().length ; i++) {
                uniqueIds[i] = getStreamItems()[i].getUniqueContentId();
            }

            return uniqueIds;
        } else {
            return null;
        }
    }

    public StreamItems[] getStreamItems()
    { return (mStreamItems); }

    public StreamingSkips getStreamSkips()
    { return (mStreamSkips); }

    /**
     * Adds to the stored duration instead of replacing it. For example, calling it with 120 and
     * then with 60 leaves 180.
     */
    public void setDuration(int duration)
    { mDuration = mDuration + duration; }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public void setImageUrl(String imageUrl)
    { mImageUrl = imageUrl; }

    /**
     * Overwrites the count, whereas appendItemCount adds to it.
     */
    public void setItemsCount(int itemsCount)
    { mItemsCount = itemsCount; }

    public void setOwnerId(long ownerId)
    { mOwnerId = ownerId; }

    public void setPlaylistId(String playlistId)
    { mPlaylistId = playlistId; }

    public void setPlaylistName(String playlistName)
    { mPlaylistName = playlistName; }

    public void setReportingKey(String reportingKey)
    { mReportingKey = reportingKey; }

    public void setStreamItems(StreamItems[] streamItems)
    { mStreamItems = streamItems; }

    public void setStreamSkips(StreamingSkips streamingSkips)
    { mStreamSkips = streamingSkips; }

    @Override
    public String toString()
    {
        // Arrays.toString prints "null" for null arrays, so printing is safe before any items or
        // errors are set.
        return "StreamingUrlInfo{" +
                "mDuration=" + mDuration +
                ", mItemsCount=" + mItemsCount +
                ", mStreamItems=" + Arrays.toString(mStreamItems) +
                ", mErrors=" + Arrays.toString(mErrors) +
                ", mStreamSkips=" + mStreamSkips +
                ", mPlaylistName='" + mPlaylistName + '\'' +
                ", mPlaylistId='" + mPlaylistId + '\'' +
                ", mReportingKey='" + mReportingKey + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mOwnerId=" + mOwnerId +
                '}';
    }
}
