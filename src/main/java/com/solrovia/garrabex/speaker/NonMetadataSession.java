package com.solrovia.garrabex.speaker;

import com.solrovia.garrabex.sdk.controller.SessionType;

import java.io.Serializable;

/**
 * Implements Serializable so a session can be carried as a Serializable extra in an Intent or
 * Bundle.
 */
public class NonMetadataSession implements Serializable {

    private SessionType mSessionType;
    private String mTitleText;
    private String mSubTitleText;
    private String mSubTitle2Text;
    /**
     * The drawable fields hold resource ids and stay 0 until set.
     */
    private int mBackgroundDrawable;
    private int mFloatingArtDrawable;
    private int mSelectedSourceArtDrawable;
    /**
     * -1 means no index has been assigned yet.
     */
    private int mSourceIndex = -1;
    private boolean mNextButtonEnabled;
    private boolean mPlayPauseButtonEnabled;
    private boolean mPreviousButtonEnabled;
    private boolean mSelectable;

    public NonMetadataSession() {

    }

    /* Returns the background drawable resource */
    public int getBackgroundDrawable() {
        return mBackgroundDrawable;
    }

    /* Returns the floating art drawable resource */
    public int getFloatingArtDrawable() {
        return mFloatingArtDrawable;
    }

    /* Returns the index of this source */
    public int getSourceIndex() {
        return mSourceIndex;
    }

    /* Returns the selected source art drawable resource */
    public int getSelectedSourceArtDrawable() {
        return mSelectedSourceArtDrawable;
    }

    /* Returns the session type of this source */
    public SessionType getSessionType() {
        return mSessionType;
    }

    /* Returns the second subtitle text */
    public String getSubTitle2Text() {
        return mSubTitle2Text;
    }

    /* Returns the subtitle text */
    public String getSubTitleText() {
        return mSubTitleText;
    }

    /* Returns the title text */
    public String getTitleText() {
        return mTitleText;
    }

    /* Returns if this NonMetadataSession can be selected as a Source */
    public boolean isSelectable() {
        return mSelectable;
    }

    /* Sets the background drawable resource */
    public void setBackgroundDrawable(int resId) {
        mBackgroundDrawable = resId;
    }

    /* Sets the floating art drawable resource */
    public void setFloatingArtDrawable(int resId) {
        mFloatingArtDrawable = resId;
    }

    /* Sets the index of this source */
    public void setSourceIndex(int index) {
        mSourceIndex = index;
    }

    /* Sets if this NonMetadataSession can be selected as a Source */
    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    /* Sets the session type of this source */
    public void setSessionType(SessionType type) {
        mSessionType = type;
    }

    /* Sets the second subtitle text */
    public void setSubTitle2Text(String text) {
        mSubTitle2Text = text;
    }

    /* Sets the subtitle text */
    public void setSubTitleText(String text) {
        mSubTitleText = text;
    }

    /* Sets the title text */
    public void setTitleText(String text) {
        mTitleText = text;
    }

    @Override
    public String toString() {
        // Includes the texts, drawables and button flags. The source index and the selectable flag
        // are not printed.
        return "NonMetadataSession{" +
                "mSessionType=" + mSessionType +
                ", mTitleText='" + mTitleText + '\'' +
                ", mSubTitleText='" + mSubTitleText + '\'' +
                ", mSubTitle2Text='" + mSubTitle2Text + '\'' +
                ", mBackgroundDrawable=" + mBackgroundDrawable +
                ", mFloatingArtDrawable=" + mFloatingArtDrawable +
                ", mSelectedSourceArtDrawable=" + mSelectedSourceArtDrawable +
                ", mNextButtonEnabled=" + mNextButtonEnabled +
                ", mPlayPauseButtonEnabled=" + mPlayPauseButtonEnabled +
                ", mPreviousButtonEnabled=" + mPreviousButtonEnabled +
                '}';
    }
}
