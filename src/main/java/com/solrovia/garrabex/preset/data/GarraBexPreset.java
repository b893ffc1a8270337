package com.solrovia.garrabex.preset.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Preset record that Gson maps through its SerializedName keys and that Java serialization handles
 * through the fixed serialVersionUID.
 */
@Deprecated
public class GarraBexPreset implements Serializable
{
    /**
     * A fixed UID keeps serialized instances readable after compatible field changes. Altering it
     * makes older serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = -1125175377600827679L;
    /**
     * JSON keys come from these annotations, not from the field names. Fields can be renamed
     * freely, but changing a key, including the camel-case stationId, stops older JSON from
     * filling that field.
     */
    @SerializedName("audio_content_source_description")
    private final String mAudioContentSourceDescription;
    @SerializedName("stationId")
    private final String mStationId;
    @SerializedName("station_name")
    private String mStationName;
    @SerializedName("station_art_url")
    private String mStationArtUrl;
    @SerializedName("artist_name")
    private String mArtistName;
    @SerializedName("album_name")
    private String mAlbumName;
    @SerializedName("track_name")
    private String mTrackName;
    @SerializedName("username")
    private final String mUsername;
    @SerializedName("password")
    private final String mPassword;
    @SerializedName("primary_device_name")
    private final String mPrimaryDeviceName;
    @SerializedName("primary_device_id")
    private final String mPrimaryDeviceId;
    @SerializedName("linked_device_ids")
    private final List<String> mLinkedDeviceIds;
    @SerializedName("time_created")
    private final long mTimeCreated;
    @SerializedName("sort_position")
    private int mSortPosition;

    public GarraBexPreset(String mAudioContentSourceDescription, String mStationId, String mStationName,
                        String mStationArtUrl, String mArtistName, String mAlbumName, String mTrackName,
                        String mUsername, String mPassword, String mPrimaryDeviceName, String mPrimaryDeviceId,
                        List<String> mLinkedDeviceIds, long mTimeCreated, int mSortPosition)
    {
        this.mAudioContentSourceDescription = mAudioContentSourceDescription;
        this.mStationId = mStationId;
        this.mStationName = mStationName;
        this.mStationArtUrl = mStationArtUrl;
        this.mArtistName = mArtistName;
        this.mAlbumName = mAlbumName;
        this.mTrackName = mTrackName;
        this.mUsername = mUsername;
        this.mPassword = mPassword;
        this.mPrimaryDeviceName = mPrimaryDeviceName;
        this.mPrimaryDeviceId = mPrimaryDeviceId;
        this.mLinkedDeviceIds = mLinkedDeviceIds;
        this.mTimeCreated = mTimeCreated;
        this.mSortPosition = mSortPosition;
    }

    /**
     * Returns the album name of this preset.
     *
     * @return The album name of this preset.
     */
    public String getAlbumName()
    {
        return mAlbumName;
    }

    /**
     * Returns the artist of this preset.
     *
     * @return The artist of this preset.
     */
    public String getArtistName()
    {
        return mArtistName;
    }

    /**
     * Returns the audio content source description of this preset.
     *
     * @return The audio content source description of this preset.
     */
    public String getAudioContentSourceDescription()
    {
        return mAudioContentSourceDescription;
    }

    /**
     * Return list of linked device ids.
     *
     * @return List of linked device ids.
     */
    public List<String> getLinkedDeviceIds()
    {
        return mLinkedDeviceIds;
    }

    /**
     * Returns the password of this preset.
     *
     * @return The password of this preset.
     */
    public String getPassword()
    {
        return mPassword;
    }

    /**
     * Returns the primary device ID of this preset.
     *
     * @return The primary device ID of this preset.
     */
    public String getPrimaryDeviceId()
    {
        return mPrimaryDeviceId;
    }

    /**
     * Returns the primary device name of this preset.
     *
     * @return The primary device name of this preset.
     */
    public String getPrimaryDeviceName()
    {
        return mPrimaryDeviceName;
    }

    /**
     * Returns the sort position of this preset.
     *
     * @return The sort position of this preset.
     */
    public int getSortPosition()
    {
        return mSortPosition;
    }

    /**
     * Returns the station art url used for this preset.
     *
     * @return The station art url used for this preset.
     */
    public String getStationArtUrl()
    {
        return mStationArtUrl;
    }

    /**
     * Return the station id used for this preset.
     *
     * @return The station id used for this preset.
     */
    public String getStationId()
    {
        return mStationId;
    }

    /**
     * Return the station name used for this preset.
     *
     * @return The station name used for this preset.
     */
    public String getStationName()
    {
        return mStationName;
    }

    /**
     * Returns the time this preset was created.
     *
     * @return The time this preset was created.
     */
    public long getTimeCreated()
    {
        return mTimeCreated;
    }

    /**
     * Returns the track name of this preset.
     *
     * @return The track name of this preset.
     */
    public String getTrackName()
    {
        return mTrackName;
    }

    /**
     * Returns the username of this preset.
     *
     * @return The username of this preset.
     */
    public String getUsername()
    {
        return mUsername;
    }

    public void setSortPosition(int sortPosition)
    {
        mSortPosition = sortPosition;
    }

    public void setStationArtUrl(String stationArtUrl)
    {
        mStationArtUrl = stationArtUrl;
    }

    public void setStationName(String stationName)
    {
        mStationName = stationName;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (object == null || getClass() != object.getClass())
        {
            return false;
        }

        GarraBexPreset that = (GarraBexPreset) object;

        if (mTimeCreated != that.mTimeCreated)
        {
            return false;
        }
        if (mSortPosition != that.mSortPosition)
        {
            return false;
        }
        // These fields are dereferenced without a null check, so the source description, station
        // id, station name, username, password, primary device name and primary device id must be
        // non-null for equals and hashCode to work.
        if (!mAudioContentSourceDescription.equals(that.mAudioContentSourceDescription))
        {
            return false;
        }
        if (!mStationId.equals(that.mStationId))
        {
            return false;
        }
        if (!mStationName.equals(that.mStationName))
        {
            return false;
        }
        if (mStationArtUrl != null ? !mStationArtUrl.equals(that.mStationArtUrl) : that.mStationArtUrl != null)
        {
            return false;
        }
        // Only the station art url, artist, album and track names may be null, and two nulls count
        // as equal.
        if (mArtistName != null ? !mArtistName.equals(that.mArtistName) : that.mArtistName != null)
        {
            return false;
        }
        if (mAlbumName != null ? !mAlbumName.equals(that.mAlbumName) : that.mAlbumName != null)
        {
            return false;
        }
        if (mTrackName != null ? !mTrackName.equals(that.mTrackName) : that.mTrackName != null)
        {
            return false;
        }
        if (!mUsername.equals(that.mUsername))
        {
            return false;
        }
        if (!mPassword.equals(that.mPassword))
        {
            return false;
        }
        if (!mPrimaryDeviceName.equals(that.mPrimaryDeviceName))
        {
            return false;
        }
        if (!mPrimaryDeviceId.equals(that.mPrimaryDeviceId))
        {
            return false;
        }
        // List equality is order-sensitive, so the same linked device IDs in a different order
        // make the presets differ.
        return mLinkedDeviceIds.equals(that.mLinkedDeviceIds);
    }

    /**
     * Uses exactly the fields equals compares, so equal presets hash alike. Sort position, station
     * name and art url are mutable, so changing them while the preset sits in a hash-based
     * collection leaves it filed under the old hash.
     */
    @Override
    public int hashCode()
    {
        int result = mAudioContentSourceDescription.hashCode();
        result = 31 * result + mStationId.hashCode();
        result = 31 * result + mStationName.hashCode();
        result = 31 * result + (mStationArtUrl != null ? mStationArtUrl.hashCode() : 0);
        result = 31 * result + (mArtistName != null ? mArtistName.hashCode() : 0);
        result = 31 * result + (mAlbumName != null ? mAlbumName.hashCode() : 0);
        result = 31 * result + (mTrackName != null ? mTrackName.hashCode() : 0);
        result = 31 * result + mUsername.hashCode();
        result = 31 * result + mPassword.hashCode();
        result = 31 * result + mPrimaryDeviceName.hashCode();
        result = 31 * result + mPrimaryDeviceId.hashCode();
        result = 31 * result + mLinkedDeviceIds.hashCode();
        // Folds the 64-bit time into 32 bits by XOR of its halves. For 4294967297 (2^32 + 1) both
        // halves are 1, so this term is 0.
        result = 31 * result + (int) (mTimeCreated ^ (mTimeCreated >>> 32));
        result = 31 * result + mSortPosition;
        return result;
    }

    @Override
    public String toString()
    {
        return "GarraBexPreset{" +
                "mAudioContentSourceDescription='" + mAudioContentSourceDescription + '\'' +
                ", mStationId='" + mStationId + '\'' +
                ", mStationName='" + mStationName + '\'' +
                ", mStationArtUrl='" + mStationArtUrl + '\'' +
                ", mArtistName='" + mArtistName + '\'' +
                ", mAlbumName='" + mAlbumName + '\'' +
                ", mTrackName='" + mTrackName + '\'' +
                ", mUsername='" + mUsername + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mPrimaryDeviceName='" + mPrimaryDeviceName + '\'' +
                ", mPrimaryDeviceId='" + mPrimaryDeviceId + '\'' +
                ", mLinkedDeviceIds=" + mLinkedDeviceIds +
                ", mTimeCreated=" + mTimeCreated +
                ", mSortPosition=" + mSortPosition +
                '}';
    }
}
