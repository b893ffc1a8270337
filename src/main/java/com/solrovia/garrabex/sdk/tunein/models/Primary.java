/*
 * Serializable holder for a guide id, image, title and subtitle that link to an item. Unlike the
 * other models here the class is not final, so it can be extended. Each field has a public getter
 * and setter plus a protected getM/setM pair that reads or writes the same field.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Basic TuneIn object that links to a TuneIn item.
 *
 */
public class Primary implements Serializable{
    private static final long mSerialVersionUID = 937960442267112447L;
    public static final Companion Companion = new Companion(null);
    private String mGuideId;
    private String mImage;
    private String mTitle;
    private String mSubtitle;

    public final String getGuideId() {
        return this.mGuideId;
    }

    public final String getImage() {
        return this.mImage;
    }

    /**
     * Reads the same field as getGuideId. Because every accessor is final, a subclass cannot
     * override either route to make the two disagree.
     */
    protected final String getMGuideId() {
        return this.mGuideId;
    }

    protected final String getMImage() {
        return this.mImage;
    }


    protected final String getMSubtitle() {
        return this.mSubtitle;
    }

    protected final String getMTitle() {
        return this.mTitle;
    }

    public final String getSubtitle() {
        return this.mSubtitle;
    }

    public final String getTitle() {
        return this.mTitle;
    }

    public final void setGuideId(String guideId) {
        this.mGuideId = guideId;
    }

    public final void setImage(String image) {
        this.mImage = image;
    }

    /**
     * Writes the same field as setGuideId, so a subclass and an outside caller share one value and
     * the last write wins.
     */
    protected final void setMGuideId(String guideId) {
        this.mGuideId = guideId;
    }

    protected final void setMImage(String image) {
        this.mImage = image;
    }

    protected final void setMSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    protected final void setMTitle(String title) {
        this.mTitle = title;
    }

    public final void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    public final void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Wraps each field in single quotes, so null fields print as 'null'.
     */
    @Override
    public String toString() {
        return "Primary{mGuideId='" + mGuideId + "'" +
                ", mImage='" + mImage + "'" +
                ", mTitle='" + mTitle + "'" +
                ", mSubtitle='" + mSubtitle + "'" +
                "}";
    }

    /**
     * Stateless singleton holder created once at class load.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
