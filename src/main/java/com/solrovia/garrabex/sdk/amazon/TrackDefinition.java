package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class TrackDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String label;
    private String path;
    private String trackTag;
    private Album album;
    private Artist artist;
    private String audioUri;
    private String audioContentType;
    private String audioExpires;
    private long duration;
    private Error error;
    private ImageInfo imageInfo;
    private String imageUrl;
    private String ratingUri;
    private String thumbRating;
    private int bitDepth;
    private int sampleRate;
    private StreamingQualityEnum streamingQualityEnum;
    private boolean notPlayableEvent;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTrackTag() {
        return this.trackTag;
    }

    public void setTrackTag(String trackTag) {
        this.trackTag = trackTag;
    }

    public Album getAlbum() {
        return this.album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public Artist getArtist() {
        return this.artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public String getAudioUri() {
        return this.audioUri;
    }

    public void setAudioUri(String audioUri) {
        this.audioUri = audioUri;
    }

    public String getAudioContentType() {
        return this.audioContentType;
    }

    public void setAudioContentType(String audioContentType) {
        this.audioContentType = audioContentType;
    }

    public String getAudioExpires() {
        return this.audioExpires;
    }

    public void setAudioExpires(String audioExpires) {
        this.audioExpires = audioExpires;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Error getError() {
        return this.error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public ImageInfo getImageInfo() {
        return this.imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getRatingUri() {
        return this.ratingUri;
    }

    public void setRatingUri(String ratingUri) {
        this.ratingUri = ratingUri;
    }

    public String getThumbRating() {
        return this.thumbRating;
    }

    public void setThumbRating(String thumbRating) {
        this.thumbRating = thumbRating;
    }

    public int getBitDepth() {
        return this.bitDepth;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public StreamingQualityEnum getStreamingQualityEnum() {
        return this.streamingQualityEnum;
    }

    public void setStreamingQualityEnum(StreamingQualityEnum streamingQualityEnum) {
        this.streamingQualityEnum = streamingQualityEnum;
    }

    public boolean isNotPlayableEvent() {
        return this.notPlayableEvent;
    }

    public void setNotPlayableEvent(boolean notPlayableEvent) {
        this.notPlayableEvent = notPlayableEvent;
    }

    public String getAlbumName() {
        return album != null ? album.getAlbumName() : null;
    }

    public String getArtistName() {
        return artist != null ? artist.getArtistName() : null;
    }

    /**
     * The quality the track's own format stands for: 24-bit audio is Ultra HD by its sample rate,
     * 16-bit audio above 44.1 kHz is HD, anything else standard.
     */
    public StreamingQualityEnum getStreamingQualityEnumFromBitDepthAndSampleRate() {
        if (bitDepth >= 24) {
            if (sampleRate >= 192000) {
                return StreamingQualityEnum.ULTRA_HD_192KHz;
            }
            if (sampleRate >= 96000) {
                return StreamingQualityEnum.ULTRA_HD_96KHz;
            }
            return StreamingQualityEnum.ULTRA_HD_48KHz;
        }
        if (bitDepth >= 16 && sampleRate >= 44100) {
            return StreamingQualityEnum.HD;
        }
        return StreamingQualityEnum.STANDARD;
    }
}
