/*
 * Stores the fields of one Tidal album, filled through setters and read through getters, with no
 * validation. A few accessors add logic: getArtistName and getArtistsName build display text from
 * the single artist and the artist array, setTrackSoundQuality turns an integer index into a
 * TidalSoundQuality constant, and toString prints every field including the array contents.
 * getName and setTitle share the title field.
 */
package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents the information about a Tidal album.
 */
public class Album implements Serializable {

    private String mType;
    private Artist mArtist;
    private String mUrl;
    private String mCopyright;
    private String mVersion;
    /**
     * Dates and the release year are kept as plain strings and never parsed here, so their format
     * is whatever the setter was given.
     */
    private String mReleaseDate;
    /**
     * Stays 0 until setId is called.
     */
    private long mId;
    private long mDuration;
    private int mNumberOfTracks;
    private int mNumberOfVolumes;
    private int mPartialNumberOfTracks;
    private String mPriceCode;
    private String mCover;
    private RecordLabel mRecordLabel;
    private String mStreamStartDate;
    private String mTitle;
    private String mReleaseYear;
    private String mAlbumCover;
    private String mGenre;
    private String mSalesStartDate;
    /**
     * These six flags are independent stored values, and nothing in this class checks them against
     * each other.
     */
    private boolean mbStreamReady;
    private boolean mbAllowStreaming;
    private boolean mbPremiumStreamingOnly;
    private boolean mbSalesReady;
    private boolean mbAlbumOnly;
    private boolean mbTrackOnly;

    /**
     * When this array has at least one entry, getArtistsName uses it and ignores mArtist.
     */
    private Artist[] mArtists;

    /**
     * Stays null until setTrackSoundQuality is called.
     */
    private TidalSoundQuality mTrackSoundQualityEnum;

    private int mAlbumDataCount;

    public String getAlbumCover() {
        return mAlbumCover;
    }

    public int getAlbumDataCount() {
        return mAlbumDataCount;
    }

    public Artist getArtist() {
        return mArtist;
    }

    /**
     * Returns an empty string rather than null when no single artist is set, so callers can
     * concatenate the result directly.
     */
    public String getArtistName() {
        if (mArtist != null) {
            return mArtist.getName();
        }
        return "";
    }

    public Artist[] getArtists() {
        return mArtists;
    }

    /**
     * Joins the array names with a comma and a space. For artists A, B and C, A is appended first
     * and the loop from index 1 adds the rest, giving "A, B, C". A null or empty array falls back
     * to mArtist's name, and with neither set the result is an empty string.
     */
    public String getArtistsName() {
        StringBuilder artistsBuilder = new StringBuilder();
        if (mArtists != null && mArtists.length > 0) {
            artistsBuilder.append(mArtists[0].getName());
            for (int i = 1; i < mArtists.length; i++) {
                Artist artist = mArtists[i];
                artistsBuilder.append(", ")
                        .append(artist.getName());
            }
        } else if (mArtist != null) {
            artistsBuilder.append(mArtist.getName());
        }
        return artistsBuilder.toString();
    }

    public String getCopyright() {
        return mCopyright;
    }

    public String getCover() {
        return mCover;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getGenre() {
        return mGenre;
    }

    public long getId() {
        return mId;
    }

    /**
     * Returns the title, since there is no separate name field, and setTitle is the only writer of
     * it.
     */
    public String getName() {
        return mTitle;
    }

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public int getNumberOfVolumes() {
        return mNumberOfVolumes;
    }

    public int getPartialNumberOfTracks() {
        return mPartialNumberOfTracks;
    }

    public String getPriceCode() {
        return mPriceCode;
    }

    public RecordLabel getRecordLabel() {
        return mRecordLabel;
    }

    public String getReleaseDate() {
        return mReleaseDate;
    }

    public String getReleaseYear() {
        return mReleaseYear;
    }

    public String getSalesStartDate() {
        return mSalesStartDate;
    }

    public String getStreamStartDate() {
        return mStreamStartDate;
    }

    public TidalSoundQuality getTrackSoundQuality() {
        return mTrackSoundQualityEnum;
    }

    public String getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean isAlbumOnly() {
        return mbAlbumOnly;
    }

    public boolean isAllowStreaming() {
        return mbAllowStreaming;
    }

    public boolean isPremiumStreamingOnly() {
        return mbPremiumStreamingOnly;
    }

    public boolean isSalesReady() {
        return mbSalesReady;
    }

    public boolean isStreamReady() {
        return mbStreamReady;
    }

    public boolean isTrackOnly() {
        return mbTrackOnly;
    }

    public void setAlbumCover(String albumCover) {
        this.mAlbumCover = albumCover;
    }

    public void setAlbumDataCount(int albumDataCount) {
        this.mAlbumDataCount = albumDataCount;
    }

    public void setAlbumOnly(boolean albumOnly) {
        this.mbAlbumOnly = albumOnly;
    }

    public void setAllowStreaming(boolean allowStreaming) {
        this.mbAllowStreaming = allowStreaming;
    }

    public void setArtist(Artist artist) {
        this.mArtist = artist;
    }

    /**
     * Stores the caller's array itself, so later changes to its elements show up in getArtists and
     * getArtistsName.
     */
    public void setArtists(Artist[] artists) {
        this.mArtists = artists;
    }

    public void setCopyright(String copyright) {
        this.mCopyright = copyright;
    }

    public void setCover(String cover) {
        this.mCover = cover;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public void setGenre(String genre) {
        this.mGenre = genre;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public void setNumberOfTracks(int numberOfTracks) {
        this.mNumberOfTracks = numberOfTracks;
    }

    public void setNumberOfVolumes(int numberOfVolumes) {
        this.mNumberOfVolumes = numberOfVolumes;
    }

    public void setPartialNumberOfTracks(int partialNumberOfTracks) {
        this.mPartialNumberOfTracks = partialNumberOfTracks;
    }

    public void setPremiumStreamingOnly(boolean premiumStreamingOnly) {
        this.mbPremiumStreamingOnly = premiumStreamingOnly;
    }

    public void setPriceCode(String priceCode) {
        this.mPriceCode = priceCode;
    }

    public void setRecordLabel(RecordLabel recordLabel) {
        this.mRecordLabel = recordLabel;
    }

    public void setReleaseDate(String releaseDate) {
        this.mReleaseDate = releaseDate;
    }

    public void setReleaseYear(String releaseYear) {
        this.mReleaseYear = releaseYear;
    }

    public void setSalesReady(boolean salesReady) {
        this.mbSalesReady = salesReady;
    }

    public void setSalesStartDate(String salesStartDate) {
        this.mSalesStartDate = salesStartDate;
    }

    public void setStreamReady(boolean streamReady) {
        this.mbStreamReady = streamReady;
    }

    public void setStreamStartDate(String streamStartDate) {
        this.mStreamStartDate = streamStartDate;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setTrackOnly(boolean trackOnly) {
        this.mbTrackOnly = trackOnly;
    }

    /**
     * Treats the integer as a position in TidalSoundQuality.values(): 0 picks the first declared
     * constant, 1 the second. A negative value, or one at or beyond the number of constants,
     * throws ArrayIndexOutOfBoundsException. Reordering the enum changes which constant each
     * number maps to.
     */
    public void setTrackSoundQuality(int trackSoundQuality) {
        this.mTrackSoundQualityEnum = TidalSoundQuality.values()[trackSoundQuality];
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    /**
     * Uses Arrays.toString for mArtists so each element prints instead of the array's identity
     * hash. Nested Artist and RecordLabel values print through their own toString.
     */
    @Override
    public String toString() {
        return "Album{" +
                "mAlbumDataCount=" + mAlbumDataCount +
                ", mNumberOfTracks=" + mNumberOfTracks +
                ", mNumberOfVolumes=" + mNumberOfVolumes +
                ", mPartialNumberOfTracks=" + mPartialNumberOfTracks +
                ", mId=" + mId +
                ", mDuration=" + mDuration +
                ", mTitle='" + mTitle + '\'' +
                ", mPriceCode='" + mPriceCode + '\'' +
                ", mCover='" + mCover + '\'' +
                ", mStreamStartDate='" + mStreamStartDate + '\'' +
                ", mReleaseDate='" + mReleaseDate + '\'' +
                ", mCopyright='" + mCopyright + '\'' +
                ", mType='" + mType + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mReleaseYear='" + mReleaseYear + '\'' +
                ", mAlbumCover='" + mAlbumCover + '\'' +
                ", mGenre='" + mGenre + '\'' +
                ", mSalesStartDate='" + mSalesStartDate + '\'' +
                ", mbStreamReady=" + mbStreamReady +
                ", mbAllowStreaming=" + mbAllowStreaming +
                ", mbPremiumStreamingOnly=" + mbPremiumStreamingOnly +
                ", mbSalesReady=" + mbSalesReady +
                ", mbAlbumOnly=" + mbAlbumOnly +
                ", mbTrackOnly=" + mbTrackOnly +
                ", mRecordLabel=" + mRecordLabel +
                ", mArtist=" + mArtist +
                ", mTrackSoundQualityEnum=" + mTrackSoundQualityEnum +
                ", mArtists=" + Arrays.toString(mArtists) +
                '}';
    }
}
