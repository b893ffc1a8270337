/*
 * Carries the result of a playback URL request, as returned by
 * GarraBexTidalSDKJNI.getPlaybackTrackUrl. It holds the stream URLs, track id, codec, manifest and
 * its MIME type, security type and token, and the presentation, sound quality and audio mode
 * enums. The enum fields are set from int ordinals, so the order of constants in each enum decides
 * which value an int selects.
 */
package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;
import java.util.Arrays;

public class Playback implements Serializable
{
    private String[] mUrl;
    private int mTrackId;
    private PresentationType mAssetPresentationEnum;
    private TidalSoundQuality mTrackSoundQualityEnum;
    private String mCodec;
    private String mSecurityType;
    private String mSecurityToken;
    private Error mError;
    private String mManifest;
    private AudioModeEnum mAudioModeEnum;
    private String mManifestMimeType;

    public PresentationType getAssetPresentationEnum() {return mAssetPresentationEnum;}
    public AudioModeEnum getAudioMode(){return mAudioModeEnum;}

    public String getCodec() {
        return mCodec;
    }

    public String getManifest() {
        return mManifest;
    }

    public String getManifestMimeType(){return mManifestMimeType;}
    public String getSecurityToken() {
        return mSecurityToken;
    }

    public String getSecurityType() {
        return mSecurityType;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public TidalSoundQuality getTrackSoundQualityEnum() {
        return mTrackSoundQualityEnum;
    }

    /**
     * The returned array is the same one given to setUrls, with no copy, so changes a caller makes
     * to it show up in this object.
     */
    public String[] getUrl() {
        return mUrl;
    }

    /**
     * values()[presentation] maps 0 to the first constant. A negative or too-large int throws
     * ArrayIndexOutOfBoundsException and leaves the field unchanged. The setters for audio mode
     * and sound quality follow the same rule.
     */
    public void setAssetPresentation(int presentation) {mAssetPresentationEnum = PresentationType.values()[presentation];}
    public void setAudioMode(int audioModeORdinal){mAudioModeEnum = AudioModeEnum.values()[audioModeORdinal];}
    public void setCodec(final String codec) {
        mCodec = codec;
    }

    public void setManifest(final String manifest){mManifest = manifest;}

    public void setManifestMimeType(final String manifestType){mManifestMimeType = manifestType;}

    public void setSecurityToken(final String token) {
        mSecurityToken = token;
    }

    public void setSecurityType(final String securityType) {
        mSecurityType = securityType;
    }

    public void setTrackId(final int trackId) {
        mTrackId = trackId;
    }

    public void setTrackSoundQuality(int trackSoundQuality) {mTrackSoundQualityEnum = TidalSoundQuality.values()[trackSoundQuality];}

    public void setUrls(final String[] urls) {
        mUrl = urls;
    }


    @Override
    public String toString() {
        // Arrays.toString prints the URL contents rather than the array reference and gives "null"
        // when no URLs were set. The security token is included in full.
        return "Playback{" +
                "mUrl='" + Arrays.toString(mUrl) + '\'' +
                ", mTrackId='" + mTrackId + '\'' +
                ", mAssetPresentationEnum=" + mAssetPresentationEnum +
                ", mTrackSoundQualityEnum=" + mTrackSoundQualityEnum +
                ", mCodec='" + mCodec + '\'' +
                ", mSecurityType='" + mSecurityType + '\'' +
                ", mSecurityToken='" + mSecurityToken + '\'' +
                ", mError='" + mError + '\'' +
                ", mManifest='" + mManifest + '\'' +
                ", mAudioEnum='" + mAudioModeEnum + '\'' +
                ", mManifestMimeType'" + mManifestMimeType +
                '}';
    }
}
