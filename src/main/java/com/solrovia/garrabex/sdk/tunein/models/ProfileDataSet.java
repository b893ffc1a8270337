/*
 * Serializable root object for a public profile. It holds eight string fields describing the
 * profile and seven nested objects for its header, pivots, context, properties, actions, behaviors
 * and presentation. Properties bundles further detail such as the clip count and visibility flags,
 * and Pivots groups content sections. Every field starts null and is filled only by its setter,
 * and nested objects are stored by reference, so later changes to them show through this object.
 * No equals or hashCode is defined, so two data sets with the same values are still different
 * objects.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Data that represents a public profile for a TuneIn user.
 *
 */
public final class ProfileDataSet implements Serializable {
    public static final Companion Companion = new Companion(null);
    private static final long mSerialVersionUID = -847532382909714337L;
    private String mBannerImage;
    private String mDescription;
    private String mGuideId;
    /**
     * Two separate type strings; setType names its parameter profileType, and nothing links this
     * value to mContainerType.
     */
    private String mType;
    private String mContainerType;
    private String mImage;
    private String mSubtitle;
    private String mTitle;
    /**
     * Each nested reference may be null on its own. No getter substitutes a default, so callers
     * walking into Properties or Pivots need a null check at every level.
     */
    private Header mHeader;
    private Pivots mPivots;
    /**
     * Resolves to a Context type in this package, since none is imported; it is stored and printed
     * like the other nested objects.
     */
    private Context mContext;
    private Properties mProperties;
    private Actions mActions;
    private Behaviors mBehaviors;
    private Presentation mPresentation;

    public final String getBannerImage() {
        return mBannerImage;
    }

    public final String getDescription() {
        return mDescription;
    }

    public final String getGuideId() {
        return mGuideId;
    }

    public final String getType() {
        return mType;
    }

    public final String getContainerType() {
        return mContainerType;
    }

    public final String getImage() {
        return mImage;
    }

    public final String getSubtitle() {
        return mSubtitle;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final Header getHeader() {
        return mHeader;
    }

    public final Pivots getPivots() {
        return mPivots;
    }

    public final Context getContext() {
        return mContext;
    }

    public final Properties getProperties() {
        return mProperties;
    }

    public final Actions getActions() {
        return mActions;
    }

    public final Behaviors getBehaviors() {
        return mBehaviors;
    }

    public final Presentation getPresentation() {
        return mPresentation;
    }

    /**
     * The setters only assign and do no validation; they are ordered alphabetically rather than by
     * field.
     */
    public final void setActions(Actions actions) {
        mActions = actions;
    }

    public final void setBannerImage(String bannerImage) {
        mBannerImage = bannerImage;
    }

     public final void setBehaviors(Behaviors behaviors) {
        mBehaviors = behaviors;
    }

    public final void setContainerType(String containerType) {
        mContainerType = containerType;
    }

    public final void setContext(Context context) {
        mContext = context;
    }

    public final void setDescription(String description) {
        mDescription = description;
    }

    public final void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public final void setHeader(Header header) {
        mHeader = header;
    }

    public final void setImage(String image) {
        mImage = image;
    }

    public final void setPivots(Pivots pivots) {
        mPivots = pivots;
    }

    public final void setPresentation(Presentation presentation) {
        mPresentation = presentation;
    }

    public final void setProperties(Properties properties) {
        mProperties = properties;
    }

    public final void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public final void setTitle(String title) {
        mTitle = title;
    }

    public final void setType(String profileType) {
        mType = profileType;
    }

    /**
     * Prints identifiers first, then text fields, then every nested object through its own
     * toString. The output can grow large once Pivots and Properties are filled, and its order
     * differs from declaration order.
     */
    @Override
    public String toString() {
        return "ProfileDataSet{" +
                "mGuideId='" + mGuideId + '\'' +
                ", mType='" + mType + '\'' +
                ", mContainerType='" + mContainerType + '\'' +
                ", mImage='" + mImage + '\'' +
                ", mBannerImage='" + mBannerImage + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mSubtitle='" + mSubtitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mHeader=" + mHeader +
                ", mActions=" + mActions +
                ", mPivots=" + mPivots +
                ", mBehaviors=" + mBehaviors +
                ", mProperties=" + mProperties +
                ", mContext=" + mContext +
                ", mPresentation=" + mPresentation +
                '}';
    }

    /**
     * Stateless; its single instance is built with a null marker argument.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
