package app.preset.ui2;

import java.io.Serializable;

/**
 *
 * Holds the volume override settings of one speaker.
 *
 */
class VolumeOverride implements Serializable {

    /** The string ID for this speaker. */
    private final String deviceId;

    /** The name for this speaker. */
    private String deviceName;

    /** The volume for this speaker. */
    private int volume;

    /** Whether volume override is enabled for this speaker. */
    private boolean enabled;

    /**
     * For hardware presets the volume carries a sign: negative means the override is disabled.
     * deviceName holds the value of getAddressByName. The class is Serializable so the list can be
     * saved in a Bundle, which requires every field to stay serializable.
     */
    VolumeOverride(String deviceId, String deviceName, int volume, boolean enabled) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.volume = volume;
        this.enabled = enabled;
    }

    /**
     * Returns the ID of this speaker.
     *
     * @return The ID.
     */
    public String getDeviceId() {
        return deviceId;
    }


    /**
     * Returns the name of this speaker.
     *
     * @return The name.
     */
    public String getDeviceName() {
        return deviceName;
    }


    /**
     * Return the volume level for this speaker.
     *
     * @return The volume.
     */
    public int getVolume() {
        return volume;
    }


    /**
     * Determines whether volume override is enabled for this speaker.
     *
     * @return <code>true</code> if volume override is enabled, <code>false</code> otherwise.
     */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Sets whether volume override is enabled for this speaker.
     *
     * @param inEnabled <code>true</code> if volume override is enabled, <code>false</code> otherwise.
     */
    public void setEnabled(boolean inEnabled) {
        enabled = inEnabled;
    }


    /**
     * Sets the volume level for this speaker.
     *
     * @param inVolume The volume.
     */
    public void setVolume(int inVolume) {
        // No range or sign check is made. The caller sets the sign.
        volume = inVolume;
    }

    /**
     * Returns a string representation of the object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("VolumeOverride{");
        sb.append("mDeviceId =").append(deviceId);
        sb.append(", mDeviceName =").append(deviceName);
        sb.append(", mVolume =").append(volume);
        sb.append(", mbEnabled= ").append(enabled);
        sb.append("}");
        return sb.toString();
    }
}
