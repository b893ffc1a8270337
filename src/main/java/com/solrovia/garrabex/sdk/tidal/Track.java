/*
 * Carries one catalog track's metadata as a SongInfo that can be serialized. Most members are
 * plain getters and setters over the fields, but a few getters derive values: the cover comes from
 * the album, artist names are joined from the artist array or fall back to the single artist, and
 * the container and content-type getters turn values StringUtils.isNotEmpty rejects into an empty
 * string. Two tracks are equal exactly when their ids match, and the hash is the id, so sets and
 * maps of tracks dedupe by id alone.
 */
package com.solrovia.garrabex.sdk.tidal;

import com.solrovia.garrabex.sdk.controller.SongInfo;
import java.io.Serializable;
import java.util.Arrays;
import util.StringUtils;

public class Track extends SongInfo implements Serializable {
    private int mTrackDataCount;
    private int mId;
    private long mDuration;
    private int mTrackNumber;
    private int mVolumeNumber;
    private int mPosition;
    private int mPopularity;
    private boolean mbAllowStreaming;
    private boolean mbStreamReady;
    private boolean mbPremiumStreamingOnly;
    private boolean mbSalesReady;
    private boolean mbAlbumOnly;
    private String mTitle;
    private String mStreamStartDate;
    private String mVersion;
    private Album mAlbum;
    private String mCopyright;
    private String mDescription;
    private String mUrl;
    private String mSalesStartDate;
    private String mPriceCode;
    /**
     * mArtists and mArtist are set independently; getArtistName reads only mArtist, while
     * getArtistsName prefers mArtists and uses mArtist only when the array is null or empty.
     */
    private Artist[] mArtists;
    private Artist mArtist;
    private RecordLabel mRecordLabel;
    /**
     * Set only by ordinal through setTrackSoundQuality, so it stays null until that setter runs.
     */
    private TidalSoundQuality mTrackSoundQuality;
    private String mContainerImageUrl;


    public int getTrackDataCount() {
        return mTrackDataCount;
    }

    public void setTrackDataCount(int trackDataCount) {
        mTrackDataCount = trackDataCount;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public int getTrackNumber() {
        return mTrackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        mTrackNumber = trackNumber;
    }

    public int getVolumeNumber() {
        return mVolumeNumber;
    }

    public void setVolumeNumber(int volumeNumber) {
        mVolumeNumber = volumeNumber;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPopularity() {
        return mPopularity;
    }

    public void setPopularity(int popularity) {
        mPopularity = popularity;
    }

    public boolean isAllowStreaming() {
        return mbAllowStreaming;
    }

    public void setAllowStreaming(boolean allowStreaming) {
        mbAllowStreaming = allowStreaming;
    }

    public boolean isStreamReady() {
        return mbStreamReady;
    }

    public void setStreamReady(boolean streamReady) {
        mbStreamReady = streamReady;
    }

    public boolean isPremiumStreamingOnly() {
        return mbPremiumStreamingOnly;
    }

    public void setPremiumStreamingOnly(boolean premiumStreamingOnly) {
        mbPremiumStreamingOnly = premiumStreamingOnly;
    }

    public boolean isSalesReady() {
        return mbSalesReady;
    }

    public void setSalesReady(boolean salesReady) {
        mbSalesReady = salesReady;
    }

    public boolean isAlbumOnly() {
        return mbAlbumOnly;
    }

    public void setAlbumOnly(boolean albumOnly) {
        mbAlbumOnly = albumOnly;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getStreamStartDate() {
        return mStreamStartDate;
    }

    public void setStreamStartDate(String streamStartDate) {
        mStreamStartDate = streamStartDate;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public void setAlbum(Album album) {
        mAlbum = album;
    }

    public String getCopyright() {
        return mCopyright;
    }

    public void setCopyright(String copyright) {
        mCopyright = copyright;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getSalesStartDate() {
        return mSalesStartDate;
    }

    public void setSalesStartDate(String salesStartDate) {
        mSalesStartDate = salesStartDate;
    }

    public String getPriceCode() {
        return mPriceCode;
    }

    public void setPriceCode(String priceCode) {
        mPriceCode = priceCode;
    }

    @Override
    public String getContainerName() {
        // Calls super.getContainerName() twice, once for the check and once for the result; a
        // value StringUtils.isNotEmpty rejects becomes an empty string, and getContentType and
        // getContainerId follow the same rule.
        return StringUtils.isNotEmpty(super.getContainerName()) ? super.getContainerName() : "";
    }

    public Artist[] getArtists() {
        return mArtists;
    }

    public void setArtists(Artist[] artists) {
        mArtists = artists;
    }

    public Artist getArtist() {
        return mArtist;
    }

    @Override
    public String getArtistName() {
        // Uses only the single artist, so with mArtist null this returns an empty string even if
        // mArtists holds entries.
        return mArtist != null ? mArtist.getName() : "";
    }

    @Override
    public String getContentType() {
        return StringUtils.isNotEmpty(super.getContentType()) ? super.getContentType() : "";
    }

    @Override
    public String getContainerId() {
        return StringUtils.isNotEmpty(super.getContainerId()) ? super.getContainerId() : "";
    }

    public void setArtist(Artist artist) {
        mArtist = artist;
    }

    public RecordLabel getRecordLabel() {
        return mRecordLabel;
    }

    public void setRecordLabel(RecordLabel recordLabel) {
        mRecordLabel = recordLabel;
    }

    public String getCover() {
        // Delegates to the album's cover; with no album set the result is an empty string.
        return mAlbum != null ? mAlbum.getCover() : "";
    }

    public TidalSoundQuality getTrackSoundQuality() {
        return mTrackSoundQuality;
    }

    public void setTrackSoundQuality(int ordinal) {
        // The int indexes TidalSoundQuality.values() in declaration order, so an ordinal below
        // zero or at least the constant count throws ArrayIndexOutOfBoundsException and leaves the
        // field unchanged.
        this.mTrackSoundQuality = TidalSoundQuality.values()[ordinal];
    }

    public String getContainerImageUrl() {
        // Unlike the container getters above, this one reads its own field rather than the
        // superclass value.
        return StringUtils.isNotEmpty(mContainerImageUrl) ? mContainerImageUrl : "";
    }

    public void setContainerImageUrl(String containerImageUrl) {
        this.mContainerImageUrl = containerImageUrl;
    }

    public String getArtistsName() {
        StringBuilder sb = new StringBuilder();
        // Artists named A, B and C give "A, B, C", and one artist gives "A" with no separator; a
        // null or empty array falls back to mArtist, and with neither set the result is an empty
        // string.
        if (mArtists != null && mArtists.length > 0) {
            Artist artist;
            int i = 0;
            // The first name is appended before the loop so that ", " goes only between names; a
            // null element throws NullPointerException, and a null name is appended as the text
            // null.
            artist = mArtists[i];
            sb.append(artist.getName());
            for (i = 1; i < mArtists.length; i++) {
                artist = mArtists[i];
                sb.append(", ").append(artist.getName());
            }
        } else if (mArtist != null) {
            sb.append(mArtist.getName());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, and the artist array prints through
        // Arrays.toString, which gives null for a null array.
        return "Track{" +
                "mTrackDataCount=" + mTrackDataCount +
                ", mId=" + mId +
                ", mDuration=" + mDuration +
                ", mTrackNumber=" + mTrackNumber +
                ", mVolumeNumber=" + mVolumeNumber +
                ", mPopularity=" + mPopularity +
                ", mbAllowStreaming=" + mbAllowStreaming +
                ", mbStreamReady=" + mbStreamReady +
                ", mbPremiumStreamingOnly=" + mbPremiumStreamingOnly +
                ", mbSalesReady=" + mbSalesReady +
                ", mbAlbumOnly=" + mbAlbumOnly +
                ", mTitle='" + mTitle + '\'' +
                ", mStreamStartDate='" + mStreamStartDate + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mCopyright='" + mCopyright + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mSalesStartDate='" + mSalesStartDate + '\'' +
                ", mPriceCode='" + mPriceCode + '\'' +
                ", mAlbum=" + mAlbum +
                ", mArtist=" + mArtist +
                ", mArtists=" + Arrays.toString(mArtists) +
                ", mRecordLabel=" + mRecordLabel +
                ", mTrackSoundQuality=" + mTrackSoundQuality +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, and instanceof also admits subclasses of Track; every other
        // field, such as the title or album, is ignored, so two tracks with the same id compare
        // equal.
        if (o == null) {
            return false;
        }

        if ((o instanceof Track) && ((Track) o).getId() == getId()) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, matching equals so that equal tracks share a hash code.
        return getId();
    }

}
