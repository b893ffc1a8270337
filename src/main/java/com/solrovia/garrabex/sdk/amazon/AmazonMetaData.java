/*
 * Song metadata that extends SongInfo with service-specific fields. The track tag and label are
 * fixed at construction, the audio expiry and content type can change later, and the playback
 * token stays null until setPlaybackToken is called.
 */
package com.solrovia.garrabex.sdk.amazon;

import com.solrovia.garrabex.sdk.controller.SongInfo;

public class AmazonMetaData extends SongInfo {
    private String playbackToken;
    private String trackTag;
    private String label;
    private String audioExpires;


    public AmazonMetaData(String mTrackTag, String mLabel, String audioExpire, String trackName, String sourceName, String imageUrl, String audioUrl, String albumUrl, long metaDuration, String containerType, String containerId) {
        // The first two SongInfo arguments are always null; the remaining eight are passed through
        // in the same order.
        super(null, null, trackName, sourceName, imageUrl, audioUrl, albumUrl, metaDuration, containerType, containerId);
        this.trackTag = mTrackTag;
        this.label = mLabel;
        this.audioExpires = audioExpire;
    }

    public String getPlaybackToken() {
        return playbackToken;
    }

    public String getAudioExpires() {
        return audioExpires;
    }

    public String getLabel() {
        return label;
    }

    public String getTrackTag() {
        return trackTag;
    }


    public void setPlaybackToken(String playbackToken) {
        this.playbackToken = playbackToken;
    }

    public void setAudioExpires(String audioExpires) {
        this.audioExpires = audioExpires;
    }

    @Override
    public String toString() {
        // Prints only the tag, label and expiry; playbackToken and audioContentType are left out
        // of the text.
        return "AmazonMetaData{" +
                "mTrackTag='" + trackTag + '\'' +
                ", mLabel='" + label + '\'' +
                ", mAudioExpires='" + audioExpires + '\'' +
                '}';
    }

	/** MIME type of the track's audio as the service reports it, for example "audio/flac". */
	private String audioContentType;

	public String getAudioContentType() {
		return audioContentType;
	}

	public void setAudioContentType(String audioContentType) {
		this.audioContentType = audioContentType;
	}
}
