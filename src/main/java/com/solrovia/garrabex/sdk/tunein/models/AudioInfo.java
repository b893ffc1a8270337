/*
 * Describes one audio stream's bitrate, media type and reliability as mutable, serializable
 * fields; values are stored as given, with no range or format checks.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AudioInfo implements Serializable {

    private static final long mSerialVersionUID = -5922093342234861978L;

    public static final AudioInfoCompanion Companion = new AudioInfoCompanion(null);

    /**
     * Unset fields keep Java defaults (bitrate 0, media type null, reliability 0.0), which cannot
     * be told apart from a source that reported those values.
     */
    private int mBitrate;
    private String mMediaType;
    private double mReliability;


    public final int getBitrate() {
        return mBitrate;
    }

    public final String getMediaType() {
        return mMediaType;
    }

    public final double getReliability() {
        return mReliability;
    }

    public final void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    public final void setMediaType(String mediaType) {
        this.mMediaType = mediaType;
    }

    public final void setReliability(double reliability) {
        this.mReliability = reliability;
    }

    @Override
    public String toString() {
        // Media type is quoted, so null prints as 'null' and an empty value as ''.
        return "AudioInfo{mBitrate=" + this.mBitrate + ", mReliability=" + this.mReliability + ", mMediaType='" + this.mMediaType + "'}";
    }

    public static final class AudioInfoCompanion {
        private AudioInfoCompanion() {
        }

        public AudioInfoCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
