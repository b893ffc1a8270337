package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

/**
 * A MediaEndPoint Model which is used to store relevant information about a TuneIn MediaEndPoint.
 */
@SuppressWarnings("unused")
public final class MediaEndPoint implements Serializable {

    /** The ID of the MediaEndPoint. **/
    private String mGuideId;

    /** The type of the MediaEndPoint. **/
    private String mType;

    /** The container type of the MediaEndPoint. **/
    private String mContainerType;

    /** The title of the MediaEndPoint. **/
    private String mTitle;

    /** Properties of the MediaEndPoint. **/
    private MediaEndPointProperties mMediaEndPointProperties;

    /* The behavior of the MediaEndPoint. **/
    private Behaviors mBehaviors;

    /* The actions of the MediaEndPoint. **/
    private Actions mActions;

    /**
     * Each getter returns the stored reference itself, or null if it was never set. Nothing is
     * defaulted or copied.
     */
    public final Actions getActions() {
        return mActions;
    }

    public final Behaviors getBehaviors() {
        return mBehaviors;
    }

    public final String getContainerType() {
        return mContainerType;
    }

    public final String getGuideId() {
        return mGuideId;
    }

    /**
     * Holds the audio details through MediaEndPointProperties. This may be null when none were
     * set.
     */
    public final MediaEndPointProperties getMediaEndPointProperties() {
        return mMediaEndPointProperties;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final String getType() {
        return mType;
    }

    public final void setActions(final Actions actions) {
        mActions = actions;
    }

    public final void setBehaviors(final Behaviors behaviors) {
        mBehaviors = behaviors;
    }

    public final void setContainerType(final String containerType) {
        mContainerType = containerType;
    }

    public final void setGuideId(final String guideId) {
        mGuideId = guideId;
    }

    public final void setMediaEndPointProperties(final MediaEndPointProperties mediaEndPointProperties) {
        mMediaEndPointProperties = mediaEndPointProperties;
    }

    public final void setTitle(final String title) {
        mTitle = title;
    }

    public final void setType(final String type) {
        mType = type;
    }

    @Override
    public final String toString() {
        // String fields are wrapped in single quotes, so a null prints as 'null'. Nested objects
        // are printed with their own toString.
        return "MediaEndPoint{" +
                "mGuideId='" + mGuideId + '\'' +
                ", mType='" + mType + '\'' +
                ", mContainerType='" + mContainerType + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mMediaEndPointProperties=" + mMediaEndPointProperties +
                ", mBehaviors=" + mBehaviors +
                ", mActions=" + mActions +
                '}';
    }

    /**
     * Companion object used for static value definitions.
     */
    public static final MediaEndPointCompanion Companion = new MediaEndPointCompanion();
    private static final long mSerialVersionUID = -7376523060992433494L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class MediaEndPointCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private MediaEndPointCompanion() {
        }
    }
}
