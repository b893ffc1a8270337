package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

/**
 * A MediaEndPointProperties Model which is used to store extra information about a TuneIn MediaEndPoint.
 */
@SuppressWarnings("unused")
public final class MediaEndPointProperties implements Serializable {

    /** Metadata information of the MediaEndPoint. **/
    private AudioInfo mAudioInfo;

    /**
     * Returns null until setAudioInfo is called.
     */
    public final AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    public final void setAudioInfo(AudioInfo audioInfo) {
        mAudioInfo = audioInfo;
    }

    @Override
    public final String toString() {
        // Prints the nested AudioInfo with its own toString, or "null" if none is set.
        return "MediaEndPointProperties{" +
                "mAudioInfo=" + mAudioInfo +
                '}';
    }

    /**
     * Companion object used for static value definitions.
     */
    public static final MediaEndPointPropertiesCompanion Companion =
            new MediaEndPointPropertiesCompanion();
    private static final long mSerialVersionUID = 812130393033137153L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class MediaEndPointPropertiesCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private MediaEndPointPropertiesCompanion() {
        }
    }
}
