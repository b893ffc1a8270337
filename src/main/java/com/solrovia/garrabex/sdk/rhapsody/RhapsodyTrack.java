/*
 * Holds one track's catalog metadata and playback figures on top of the fields RhapsodyItem
 * already carries, mostly through plain getters and setters. The name and id getters for album,
 * artist, container and content type turn a missing object or an empty value into an empty string,
 * so display code can use the result without null checks. Object and raw getters such as getAlbum,
 * getUrl and getSample return the field as stored, possibly null. Two tracks count as equal when
 * their ids match, whatever their other fields hold.
 */
package com.solrovia.garrabex.sdk.rhapsody;

import util.StringUtils;

public class RhapsodyTrack extends RhapsodyItem {

    /**
     * Java serialization compares this value when it reads a saved track, so changing it makes
     * previously saved data fail to load.
     */
    private static final long serialVersionUID = -1651548399189797428L;
    private RhapsodyArtist mArtist;
    private RhapsodyAlbum mAlbum;
    private RhapsodyGenre mGenre;
    private String mSample;
    private long mDuration;
    private String mUrl;
    private boolean mbPreview;
    private long mPlaybackSeconds;
    private long mPlayed;
    private String mSource;
    private String mTracksProviderEnum;
    private boolean mbUserLibALbum;
    private String mContainerImageUrl;
    /**
     * Package-private and without the m prefix, so code in this package can read or set it
     * directly, bypassing setIsStreamable.
     */
    boolean isStreamable;


    public RhapsodyAlbum getAlbum() {
        return mAlbum;
    }

    @Override
    public String getAlbumId() {
        // Both tests are needed. A null album yields "" instead of a NullPointerException, and an
        // album whose id fails StringUtils.hasValue also yields "", so callers get a non-null
        // string in every case.
        if (mAlbum != null && StringUtils.hasValue(mAlbum.getId())) {
            return mAlbum.getId();
        } else {
            return "";
        }
    }

    @Override
    public String getAlbumName() {
        if (mAlbum != null && StringUtils.hasValue(mAlbum.getName())) {
            return mAlbum.getName();
        } else {
            return "";
        }
    }

    public RhapsodyArtist getArtist() {
        return mArtist;
    }

    @Override
    public String getArtistId() {
        if (mArtist != null && StringUtils.hasValue(mArtist.getId())) {
            return mArtist.getId();
        } else {
            return "";
        }
    }

    @Override
    public String getContainerId() {
        // The album and artist getters test with hasValue instead. Keep each test as it is, since
        // the rules for what each test accepts are defined in StringUtils.
        if (StringUtils.hasContent(super.getContainerId())) {
            return super.getContainerId();
        } else {
            return "";
        }
    }

    public String getContainerImageUrl() {
        if (StringUtils.hasContent(mContainerImageUrl)) {
            return mContainerImageUrl;
        } else {
            return "";
        }
    }

    @Override
    public String getContainerName() {
        if (StringUtils.hasContent(super.getContainerName())) {
            return super.getContainerName();
        } else {
            return "";
        }
    }

    @Override
    public String getArtistName() {
        if (mArtist != null && StringUtils.hasValue(mArtist.getName())) {
            return mArtist.getName();
        } else {
            return "";
        }
    }

    public long getDuration() {
        new StringBuilder().append(" ").append(mDuration);
        return mDuration;
    }

    public RhapsodyGenre getGenre() {
        return mGenre;
    }

    public long getPlaybackSeconds() {
        return mPlaybackSeconds;
    }

    public long getPlayed() {
        return mPlayed;
    }

    public String getSample() {
        return mSample;
    }

    /**
     * Reads RhapsodyItem's content type and applies the same empty-string fallback as the
     * container getters.
     */
    public String getServiceContentTypeDescription() {
        if (StringUtils.hasContent(super.getContentType())) {
            return super.getContentType();
        } else {
            return "";
        }
    }

    public String getSource() {
        return mSource;
    }

    public String getTracksProviderEnum() {
        return mTracksProviderEnum;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean getUserLibALbum() {
        return mbUserLibALbum;
    }

    public boolean isPreview() {
        return mbPreview;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on ids alone: a track with id "42" equals any other RhapsodyTrack with id
        // "42", even if the album or duration differ. The other track's getId() is dereferenced,
        // so a null id on that track throws NullPointerException.
        return ((obj != null) && (obj instanceof RhapsodyTrack) && (((RhapsodyTrack)obj).getId().equals(getId())));
    }

    public void setAlbum(RhapsodyAlbum mAlbum) {
        this.mAlbum = mAlbum;
    }

    public void setArtist(RhapsodyArtist mArtist) {
        this.mArtist = mArtist;
    }

    public void setContainerImageUrl(String containerImageUrl) {
        mContainerImageUrl = containerImageUrl;
    }

    public void setDuration(long mDuration) {
        new StringBuilder().append(" ").append(mDuration);
        this.mDuration = mDuration;
    }

    public void setGenre(RhapsodyGenre mGenre) {
        this.mGenre = mGenre;
    }

    public void setPlaybackSeconds(long mPlaybackSeconds) {
        this.mPlaybackSeconds = mPlaybackSeconds;
    }

    public void setPlayed(long mPlayed) {
        this.mPlayed = mPlayed;
    }

    public void setPreview(boolean mbPreview) {
        this.mbPreview = mbPreview;
    }

    public void setSample(String mSample) {
        this.mSample = mSample;
    }

    public void setSource(String mSource) {
        this.mSource = mSource;
    }

    public void setTracksProviderEnum(String mTracksProviderEnum) {
        this.mTracksProviderEnum = mTracksProviderEnum;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setUserLibALbum(boolean userLibALbum) {
        this.mbUserLibALbum = userLibALbum;
    }

    public boolean isStreamable() { return isStreamable;}

    public void setIsStreamable(boolean streamable) {isStreamable = streamable;}

    @Override
    public String toString() {
        // Prints every field of this class, with isStreamable inside quotes, then appends
        // RhapsodyItem's own toString. The output therefore also grows with the album, artist and
        // genre objects' toString output.
        return "RhapsodyTrack{" +
                "mArtist=" + mArtist +
                ", mAlbum=" + mAlbum +
                ", mGenre=" + mGenre +
                ", mSample='" + mSample + '\'' +
                ", mDuration=" + mDuration +
                ", mUrl='" + mUrl + '\'' +
                ", mbPreview=" + mbPreview +
                ", mPlaybackSeconds=" + mPlaybackSeconds +
                ", mPlayed=" + mPlayed +
                ", mSource='" + mSource + '\'' +
                ", mTracksProviderEnum='" + mTracksProviderEnum + '\'' +
                ", mbUserLibALbum=" + mbUserLibALbum +
                ", mContainerImageUrl='" + mContainerImageUrl + '\'' +
                ", isStreamable='" + isStreamable + '\'' + "} "
                + super.toString();
    }
}
