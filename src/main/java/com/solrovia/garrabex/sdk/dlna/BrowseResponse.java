package com.solrovia.garrabex.sdk.dlna;

import java.io.Serializable;

/**
 * One page of a browse: the containers and the items of the browsed container, with the counts the
 * server reported.
 */
public class BrowseResponse implements Serializable {
    private static final long serialVersionUID = 6931577395232780633L;

    private BrowseContentId[] mContentIds;
    private ItemId[] mItemIds;
    private int mMaxContentIds;
    private int mMaxItemIds;
    private int mMaxNumberIds;
    private int mNumberReturn;
    private int mTotalMatch;
    private String mWhichContentId;

    public BrowseContentId[] getContentIds() { return mContentIds; }

    public ItemId[] getItemIds() { return mItemIds; }

    public int getMaxContentIds() { return mMaxContentIds; }

    public int getMaxItemIds() { return mMaxItemIds; }

    public int getMaxNumberIds() { return mMaxNumberIds; }

    public int getNumberReturn() { return mNumberReturn; }

    public int getTotalMatch() { return mTotalMatch; }

    public String getWhichContentId() { return mWhichContentId; }

    public void setContentIds(BrowseContentId[] contentIds) { this.mContentIds = contentIds; }

    public void setItemIds(ItemId[] itemIds) { this.mItemIds = itemIds; }

    public void setMaxContentIds(int maxContentIds) { this.mMaxContentIds = maxContentIds; }

    public void setMaxItemIds(int maxItemIds) { this.mMaxItemIds = maxItemIds; }

    public void setMaxNumberIds(int maxNumberIds) { this.mMaxNumberIds = maxNumberIds; }

    public void setNumberReturn(int numberReturn) { this.mNumberReturn = numberReturn; }

    public void setTotalMatch(int totalMatch) { this.mTotalMatch = totalMatch; }

    public void setWhichContentId(String whichContentId) { this.mWhichContentId = whichContentId; }

    /**
     * Stamps the container (id, name, art) on every item, so a preset saved from one of them
     * names the container. Null entries are skipped.
     */
    public void setContainerDataForPreset(String containerPath, String containerName, String containerArtUrl) {
        if (mItemIds == null) {
            return;
        }
        for (ItemId item : mItemIds) {
            if (item == null) {
                continue;
            }
            item.setContainerPath(containerPath);
            item.setContainerName(containerName);
            item.setContainerArtUrl(containerArtUrl);
        }
    }
}
