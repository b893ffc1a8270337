package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * A mix made for the user: its id, title, the artists in it and its cover in three sizes.
 */
public class MixData implements Serializable {
    private String mId;
    private String mTitle;
    private String mSubTitle;
    private Artist[] mArtists;
    private MixImageInfo mMixImageInfo;

    public static class MixImage implements Serializable {
        private String mUrl;
        private int mWidth;
        private int mHeight;

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public int getWidth() {
            return mWidth;
        }

        public void setWidth(int width) {
            mWidth = width;
        }

        public int getHeight() {
            return mHeight;
        }

        public void setHeight(int height) {
            mHeight = height;
        }
    }

    public static class MixImageInfo implements Serializable {
        private MixImage mSmallImage;
        private MixImage mMediumImage;
        private MixImage mLargeImage;

        public MixImage getSmallImage() {
            return mSmallImage;
        }

        public void setSmallImage(MixImage smallImage) {
            mSmallImage = smallImage;
        }

        public MixImage getMediumImage() {
            return mMediumImage;
        }

        public void setMediumImage(MixImage mediumImage) {
            mMediumImage = mediumImage;
        }

        public MixImage getLargeImage() {
            return mLargeImage;
        }

        public void setLargeImage(MixImage largeImage) {
            mLargeImage = largeImage;
        }
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }

    public Artist[] getArtists() {
        return mArtists;
    }

    public void setArtists(Artist[] artists) {
        mArtists = artists;
    }

    public MixImageInfo getMixImageInfo() {
        return mMixImageInfo;
    }

    public void setMixImageInfo(MixImageInfo mixImageInfo) {
        mMixImageInfo = mixImageInfo;
    }
}
