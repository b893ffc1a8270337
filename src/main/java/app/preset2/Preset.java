package app.preset2;

import com.solrovia.garrabex.sdk.controller.RepeatMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to save the Preset given by the user.
 */
public class Preset implements Serializable {

    /**
     * The creation time also acts as the preset's key: the DAO and repository look presets up and
     * update them by this value, with or without the type.
     */
    private long mTimeCreated;

    private String mAudioContentSourceDescription;

    private String mPresetName;

    private String mPresetArtUrl;

    private String mPresetContainer;

    private String mPresetPath;

    private String mPresetExtraData;

    private String mPresetAudioQuality;

    private String mUsername;

    /**
     * The three device lists are index-aligned, so entry i of the volume and override lists
     * belongs to entry i of mDeviceIds. Nothing here checks their sizes, so callers must keep them
     * the same length.
     */
    private final List mDeviceIds;

    private final List mDeviceVolumes;

    private final List mDeviceVolumeOverrideEnabled;

    private boolean mCriticalListeningEnabled;

    private boolean mShuffleEnabled;

    private boolean mShuffleAvailable;

    private boolean mRepeatModeAvailable;

    private RepeatMode mRepeatModeEnum;

    private int mSortPosition;

    private int mPresetType;

    private boolean mTransferToSpeakerEnabled;

    /**
     * This field is public and mutable. The copy constructor does not carry it over, so a copy
     * always starts with selected false.
     */
    public boolean selected;

    // Preset Type Constants
    public static final int PRESET_TYPE_PRIMARY = 0;
    /**
     * These values are passed straight to the DAO as the type filter. Changing them would stop
     * queries from matching rows stored with the old values.
     */
    public static final int PRESET_TYPE_SECONDARY = 1;

    /**
     * Constructor
     *  @param presetName to be saved within the database
     * @param presetArtUrl to be saved within the database
     * @param presetContainer to be saved within the database
     * @param presetPath to be saved within the database
     * @param presetExtraData to be saved within the database
     * @param criticalListernEnabled for whether critical listen is enabled
     * @param sortPosition position within sort order of listview
     * @param presetType type of preset defined in constants
     * @param presetAudioQuality to be saved within the database
     * @param contentSourceDescription of source to be saved to database
     * @param shuffleEnabled for whether shuffle is enabled
     * @param shuffleAvailable whether Shuffle is available for the current MediaSource
     * @param username the username for the MediaSource that provided this Preset
     * @param repeatModeEnum the repeat mode enum value for the Preset
     * @param repeatModeAvailable for whether repeat mode is available
     * @param transferToSpeakerEnabled for whether Transfer to Local Speaker is enabled
     * @param timeCreated the time the Preset was created
     * @param deviceVolumeOverrideEnabled whether an override level is specified for each zone item in {@link #getDeviceIds()}
     * @param deviceVolumes the level for each zone item, in 1-to-1 mapping with {@link #getDeviceIds()}
     * @param deviceIds a List of all devices selected within the Preset
     */
    public Preset(
            long timeCreated,
            String contentSourceDescription,
            String presetName,
            String presetArtUrl,
            String presetContainer,
            String presetPath,
            String presetExtraData,
            String presetAudioQuality,
            String username,
            List deviceIds,
            List deviceVolumes,
            List deviceVolumeOverrideEnabled,
            boolean criticalListernEnabled,
            boolean shuffleAvailable,
            boolean shuffleEnabled,
            boolean repeatModeAvailable,
            RepeatMode repeatModeEnum,
            int sortPosition,
            int presetType,
            boolean transferToSpeakerEnabled
    ) {
        // Argument order matters. Several adjacent booleans are taken in a different order from
        // the field declarations (shuffleAvailable before shuffleEnabled), and swapping two of
        // them still compiles.
        this.mTimeCreated = timeCreated;
        this.mAudioContentSourceDescription = contentSourceDescription;
        this.mPresetName = presetName;
        this.mPresetArtUrl = presetArtUrl;
        this.mPresetContainer = presetContainer;
        this.mPresetPath = presetPath;
        this.mPresetExtraData = presetExtraData;
        this.mPresetAudioQuality = presetAudioQuality;
        this.mUsername = username;
        // Each list is copied into a new ArrayList, so later changes to the caller's list do not
        // reach this preset. A null list throws NullPointerException from addAll.
        this.mDeviceIds = new ArrayList<>();
        this.mDeviceIds.addAll(deviceIds);
        this.mDeviceVolumes = new ArrayList<>();
        this.mDeviceVolumes.addAll(deviceVolumes);
        this.mDeviceVolumeOverrideEnabled = new ArrayList<>();
        this.mDeviceVolumeOverrideEnabled.addAll(deviceVolumeOverrideEnabled);
        this.mCriticalListeningEnabled = criticalListernEnabled;
        this.mShuffleAvailable = shuffleAvailable;
        this.mShuffleEnabled = shuffleEnabled;
        this.mRepeatModeAvailable = repeatModeAvailable;
        this.mRepeatModeEnum = repeatModeEnum;
        this.mSortPosition = sortPosition;
        this.mPresetType = presetType;
        this.mTransferToSpeakerEnabled = transferToSpeakerEnabled;
    }

    /**
     * Sets the Preset Type of the Preset.
     */
    public void setPresetType(int presetType) {
        mPresetType = presetType;
    }

    /**
     * Sets the sort position for the preset within the collection
     *
     * @param position the position it should be shown within the collection in
     */
    public void setSortPosition(int position) {
        mSortPosition = position;
    }

    /**
     * Sets the time created of the preset.
     *
     * @param timeCreated the time created to set on the preset
     */
    public void setTimeCreated(long timeCreated) {
        mTimeCreated = timeCreated;
    }

    /**
     * Return the current content source description
     *
     * @return description of current content source
     */
    public String getAudioContentSourceDescription() {
        return mAudioContentSourceDescription;
    }

    /**
     * Returns the device identifiers selected to belong to the Preset.
     *
     * @return the device identifiers selected to belong to the Preset.
     */
    public List getDeviceIds() {
        // This returns the internal list itself, not a copy, so changes made through it alter this
        // preset directly.
        return mDeviceIds;
    }

    /**
     * Returns the volume override flags for each zone item specified by {@link #getDeviceIds()}.
     *
     * @return the volume override flags for each zone item specified by {@link #getDeviceIds()}.
     */
    public List<Boolean> getDeviceVolumeOverrideEnabled() {
        // This is the same stored list as the field, with the same rule as getDeviceIds().
        return mDeviceVolumeOverrideEnabled;
    }

    /**
     * Returns the volume level for each zone item specified by {@link #getDeviceIds()}.
     *
     * @return the volume level for each zone item specified by {@link #getDeviceIds()}.
     */
    public List getDeviceVolumes() {
        // This is the same stored list as the field, with the same rule as getDeviceIds().
        return mDeviceVolumes;
    }

    /**
     * Return the preset art url
     *
     * @return preset art url
     */
    public String getPresetArtUrl() {
        return mPresetArtUrl;
    }

    /**
     * Return the preset audio quality
     *
     * @return preset audio quality
     */
    public String getPresetAudioQuality() {
        return mPresetAudioQuality;
    }

    /**
     * Return the preset container
     *
     * @return preset container
     */
    public String getPresetContainer() {
        return mPresetContainer;
    }

    /**
     * Return preset content extra data
     *
     * @return preset content extra data
     */
    public String getPresetExtraData() {
        return mPresetExtraData;
    }

    /**
     * Return preset name
     *
     * @return preset name
     */
    public String getPresetName() {
        return mPresetName;
    }

    /**
     * Return preset path
     *
     * @return preset path
     */
    public String getPresetPath() {
        return mPresetPath;
    }

    /**
     * Returns the Preset Type for the Preset.
     *
     * @return int value of the preset type
     */
    public int getPresetType() {
        return mPresetType;
    }

    /**
     * Returns the Repeat Mode for the Preset.
     *
     * @return RepeatMode enumeration value.
     */
    public RepeatMode getRepeatModeEnum() {
        return mRepeatModeEnum;
    }

    /**
     * Returns the Sort Position of the preset within the collection
     *
     * @return int position of the preset
     */
    public int getSortPosition() {
        return mSortPosition;
    }

    /**
     * Returns the Time Created of the Preset.
     *
     * @return long time created of the Preset.
     */
    public long getTimeCreated() {
        return mTimeCreated;
    }

    /**
     * Convenience method that returns the username for the Preset's MediaSource
     *
     * @return Username associated with the Preset's MediaSource.
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Returns whether critical listen is enabled for the preset
     *
     * @return true if critical listen is enabled, else false
     */
    public boolean isCriticalListeningEnabled() {
        return mCriticalListeningEnabled;
    }

    /**
     * Returns whether Repeat Mode is available for the Preset's MediaSource.
     *
     * @return boolean representing whether Repeat Mode is available.
     */
    public boolean isRepeatModeAvailable() {
        return mRepeatModeAvailable;
    }

    /**
     * Returns whether Shuffle is available for the Preset's MediaSource.
     *
     * @return boolean representing whether Shuffle is available.
     */
    public boolean isShuffleAvailable() {
        return mShuffleAvailable;
    }

    /**
     * Returns whether Shuffle is enabled for the Preset.
     *
     * @return boolean representing whether Shuffle is enabled.
     */
    public boolean isShuffleEnabled() {
        return mShuffleEnabled;
    }

    /**
     * Returns whether Transfer to Local Speaker is enabled for the Preset.
     *
     * @return boolean representing whether Transfer to Local Speaker is enabled.
     */
    public boolean isTransferToSpeakerEnabled() {
        return mTransferToSpeakerEnabled;
    }

    /**
     * Sets the devices to include in the Preset.
     */
    public void setDeviceIds(List deviceIds) {
        // The list is cleared before the copy, so passing this preset's own list from
        // getDeviceIds() would leave it empty. The list object is kept because the field is final
        // and getters may already have handed it out.
        mDeviceIds.clear();
        mDeviceIds.addAll(deviceIds);
    }

    /**
     * Sets whether the Preset has an override volume levels specified for each zone item in {@link #getDeviceIds()}.
     */
    public void setDeviceVolumeOverrideEnabled(List deviceVolumeOverrideEnabled) {
        // Same clear-then-copy rule as setDeviceIds(): do not pass this preset's own list, and
        // null throws NullPointerException.
        mDeviceVolumeOverrideEnabled.clear();
        mDeviceVolumeOverrideEnabled.addAll(deviceVolumeOverrideEnabled);
    }

    /**
     * Sets the level for each zone item in {@link #getDeviceIds()}.
     */
    public void setDeviceVolumes(List deviceVolumes) {
        // Same clear-then-copy rule as setDeviceIds(): do not pass this preset's own list, and
        // null throws NullPointerException.
        mDeviceVolumes.clear();
        mDeviceVolumes.addAll(deviceVolumes);
    }

    /**
     * Sets the preset extra data
     *
     * @param presetExtraData extra data param for the preset
     */
    public void setPresetExtraData(String presetExtraData) {
        mPresetExtraData = presetExtraData;
    }

    @Override
    public String toString() {
        // Every field is included except selected.
        return "Preset{" +
                "mTimeCreated=" + mTimeCreated + '\'' +
                ", mAudioContentSourceDescription='" + mAudioContentSourceDescription + '\'' +
                ", mPresetName='" + mPresetName + '\'' +
                ", mPresetArtUrl='" + mPresetArtUrl + '\'' +
                ", mPresetContainer='" + mPresetContainer + '\'' +
                ", mPresetPath='" + mPresetPath + '\'' +
                ", mPresetExtraData='" + mPresetExtraData + '\'' +
                ", mPresetAudioQuality='" + mPresetAudioQuality + '\'' +
                ", mUsername='" + mUsername + '\'' +
                ", mDeviceIds=" + mDeviceIds + '\'' +
                ", mDeviceVolumes=" + mDeviceVolumes + '\'' +
                ", mDeviceVolumeOverrideEnabled=" + mDeviceVolumeOverrideEnabled + '\'' +
                ", mCriticalListeningEnabled=" + mCriticalListeningEnabled + '\'' +
                ", mShuffleAvailable=" + mShuffleAvailable + '\'' +
                ", mShuffleEnabled=" + mShuffleEnabled + '\'' +
                ", mRepeatModeAvailable=" + mRepeatModeAvailable + '\'' +
                ", mRepeatModeEnum=" + mRepeatModeEnum + '\'' +
                ", mSortPosition=" + mSortPosition + '\'' +
                ", mPresetType=" + mPresetType + '\'' +
                ", mTransferToSpeakerEnabled=" + mTransferToSpeakerEnabled +
                '}';
    }

    /**
     * Copy constructor
     *
     * @param orig   Preset to be copied.
     */
    public Preset(Preset orig) {
        // Strings and the RepeatMode are shared with orig. The three lists get fresh ArrayLists,
        // so editing the copy's device lists leaves orig unchanged. A null orig throws
        // NullPointerException.
        this.mTimeCreated = orig.mTimeCreated;
        this.mAudioContentSourceDescription = orig.mAudioContentSourceDescription;
        this.mPresetName = orig.mPresetName;
        this.mPresetArtUrl = orig.mPresetArtUrl;
        this.mPresetContainer = orig.mPresetContainer;
        this.mPresetPath = orig.mPresetPath;
        this.mPresetExtraData = orig.mPresetExtraData;
        this.mPresetAudioQuality = orig.mPresetAudioQuality;
        this.mUsername = orig.mUsername;
        this.mDeviceIds = new ArrayList<>();
        this.mDeviceIds.addAll(orig.mDeviceIds);
        this.mDeviceVolumes = new ArrayList<>();
        this.mDeviceVolumes.addAll(orig.mDeviceVolumes);
        this.mDeviceVolumeOverrideEnabled = new ArrayList<>();
        this.mDeviceVolumeOverrideEnabled.addAll(orig.mDeviceVolumeOverrideEnabled);
        this.mCriticalListeningEnabled = orig.mCriticalListeningEnabled;
        this.mShuffleAvailable = orig.mShuffleAvailable;
        this.mShuffleEnabled = orig.mShuffleEnabled;
        this.mRepeatModeAvailable = orig.mRepeatModeAvailable;
        this.mRepeatModeEnum = orig.mRepeatModeEnum;
        this.mSortPosition = orig.mSortPosition;
        this.mPresetType = orig.mPresetType;
        this.mTransferToSpeakerEnabled = orig.mTransferToSpeakerEnabled;
    }
}
