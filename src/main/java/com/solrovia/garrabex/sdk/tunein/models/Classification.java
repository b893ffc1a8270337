package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Classification of the streaming item.
 */
public final class Classification implements Serializable {

    private static final long mSerialVersionUID = 2212104222511110042L;

    /**
     * All four flags default to false and the two strings to null until the matching setter runs,
     * so an unset flag reads as false rather than unknown.
     */
    private boolean mbIsEvent;
    private boolean mbIsOnDemand;
    private boolean mbIsFamilyContent;
    private boolean mbIsMatureContent;
    private String mContentType;
    private String mGenreId;

    /**
     * Get the content type classification of the streaming item.
     *
     * @return Content type.
     */
    public String getContentType() {
        // May be null if setContentType was never called or was given null.
        return mContentType;
    }

    /**
     * Get the genre id of the streaming item.
     *
     * @return Genre id.
     */
    public String getGenreId() {
        return mGenreId;
    }

    /**
     * Determine whether the streaming item is an event.
     *
     * @return True if it is an event, false if not.
     */
    public boolean getIsEvent() {
        // Getters return stored values with no derivation. The family and mature flags are
        // independent here, so both may be true at once.
        return mbIsEvent;
    }

    /**
     * Determine whether the streaming item is a family content.
     *
     * @return True if it is family content, false if not.
     */
    public boolean getIsFamilyContent() {
        return mbIsFamilyContent;
    }

    /**
     * Determine whether the streaming item is an mature content.
     *
     * @return True if it is mature content, false if not.
     */
    public boolean getIsMatureContent() {
        return mbIsMatureContent;
    }

    /**
     * Determine whether the streaming item is an on demand item.
     *
     * @return True if it is on demand, false if not.
     */
    public boolean getIsOnDemand() {
        return mbIsOnDemand;
    }

    public void setContentType(final String contentType) {
        mContentType = contentType;
    }

    public void setGenreId(final String genreId) {
        mGenreId = genreId;
    }

    public void setIsEvent(final boolean bIsEvent) {
        mbIsEvent = bIsEvent;
    }

    public void setIsFamilyContent(final boolean bIsFamilyContent) {
        mbIsFamilyContent = bIsFamilyContent;
    }

    public void setIsMatureContent(final boolean bIsMatureContent) {
        mbIsMatureContent = bIsMatureContent;
    }

    public void setIsOnDemand(final boolean bIsOnDemand) {
        mbIsOnDemand = bIsOnDemand;
    }

    @Override
    public String toString() {
        return "Classification{" +
                "mbIsEvent=" + mbIsEvent +
                ", mbIsOnDemand=" + mbIsOnDemand +
                ", mbIsFamilyContent=" + mbIsFamilyContent +
                ", mbIsMatureContent=" + mbIsMatureContent +
                ", mContentType='" + mContentType + '\'' +
                ", mGenreId='" + mGenreId + '\'' +
                '}';
    }

    /**
     * Shared instance with no state; the public constructor ignores its marker and delegates to
     * the private one.
     */
    public static final ClassificationCompanion Companion = new ClassificationCompanion(null);

    public static final class ClassificationCompanion {
        private ClassificationCompanion() {
        }

        public ClassificationCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
