/*
 * Holds an immutable snapshot of a device group, a flag for new Chromecast support and three cast
 * setting strings. It can be copied with some fields replaced, compared by value and passed
 * through an Android Parcel. The constructor and copy reject null for the device and the three
 * strings, so every instance, including one rebuilt from a parcel, has all four set. writeToParcel
 * and the nested creator must handle the fields in the same order, because that order is the whole
 * parcel format.
 */
package com.solrovia.garrabex.chromecast.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import kotlin.jvm.internal.Intrinsics;

public final class CastState implements Parcelable {

    private final DeviceGroup device;
    private final boolean supportNewChromecast;
    private final String castEnabled;
    private final String castReportingEnabled;
    private final String castVersion;

    /**
     * Only the boolean is left unchecked. Each checkNotNullParameter call throws at once on null,
     * naming the parameter, so no instance is ever built with a null reference field.
     */
    public CastState(
        DeviceGroup device,
        boolean supportNewChromecast,
        String castEnabled,
        String castReportingEnabled,
        String castVersion) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(castEnabled, "castEnabled");
        Intrinsics.checkNotNullParameter(castReportingEnabled, "castReportingEnabled");
        Intrinsics.checkNotNullParameter(castVersion, "castVersion");
        this.device = device;
        this.supportNewChromecast = supportNewChromecast;
        this.castEnabled = castEnabled;
        this.castReportingEnabled = castReportingEnabled;
        this.castVersion = castVersion;
    }

    // Each set bit of mask keeps the current value of that field instead of the argument.
    public static CastState copy$default(
        CastState castState,
        DeviceGroup device,
        boolean supportNewChromecast,
        String castEnabled,
        String castReportingEnabled,
        String castVersion,
        int mask,
        Object obj) {
        // Mask bits: device=1, supportNewChromecast=2, castEnabled=4, castReportingEnabled=8,
        // castVersion=16. For example, mask=6 keeps the current flag and castEnabled and takes the
        // other three from the arguments.
        if ((mask & 1) != 0) {
            device = castState.device;
        }
        if ((mask & 2) != 0) {
            supportNewChromecast = castState.supportNewChromecast;
        }
        if ((mask & 4) != 0) {
            castEnabled = castState.castEnabled;
        }
        if ((mask & 8) != 0) {
            castReportingEnabled = castState.castReportingEnabled;
        }
        if ((mask & 16) != 0) {
            castVersion = castState.castVersion;
        }
        // The merged values go through copy, so a null argument whose mask bit is clear is
        // rejected just as the constructor would reject it.
        return castState.copy(device, supportNewChromecast, castEnabled, castReportingEnabled, castVersion);
    }

    public final CastState copy(DeviceGroup device, boolean supportNewChromecast, String castEnabled, String castReportingEnabled, String castVersion) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(castEnabled, "castEnabled");
        Intrinsics.checkNotNullParameter(castReportingEnabled, "castReportingEnabled");
        Intrinsics.checkNotNullParameter(castVersion, "castVersion");
        return new CastState(device, supportNewChromecast, castEnabled, castReportingEnabled, castVersion);
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CastState)) {
            return false;
        }
        CastState castState = (CastState) obj;
        // Equality uses all five fields, which is the same set hashCode combines, so equal states
        // always produce equal hashes and can serve as map keys.
        if (!Intrinsics.areEqual(this.device, castState.device) || this.supportNewChromecast != castState.supportNewChromecast
            || !Intrinsics.areEqual(this.castEnabled, castState.castEnabled) || !Intrinsics.areEqual(this.castReportingEnabled, castState.castReportingEnabled)
            || !Intrinsics.areEqual(this.castVersion, castState.castVersion)) {
            return false;
        }
        return true;
    }

    public final String getCastEnabled() {
        return castEnabled;
    }

    public final String getCastReportingEnabled() {
        return castReportingEnabled;
    }

    public final DeviceGroup getDevice() {
        return device;
    }

    public final boolean getSupportNewChromecast() {
        return supportNewChromecast;
    }

    public int hashCode() {
        // Fields are folded in declaration order, multiplying the running value by 31 before
        // adding each one. If a field is added to equals, it must be added here too, or equal
        // objects could hash differently.
        return (((device.hashCode() * 31 + Boolean.hashCode(supportNewChromecast)) * 31 + castEnabled.hashCode()) * 31
            + castReportingEnabled.hashCode()) * 31 + castVersion.hashCode();
    }

    public String toString() {
        return "CastState(device=" + device + ", supportNewChromecast=" + supportNewChromecast + ", castEnabled=" + castEnabled + ", castReportingEnabled=" + castReportingEnabled + ", castVersion=" + castVersion + ")";
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The label passed here is only the name reported in the exception text; a null parcel
        // throws before anything is written.
        Intrinsics.checkNotNullParameter(parcel, "out");
        // The write order of device, flag and three strings is the parcel layout; createFromParcel
        // reads in exactly this order, so reordering one side without the other mixes up the
        // fields.
        parcel.writeSerializable(device);
        // Parcel has no plain boolean writer here, so the flag is stored as 1 or 0, and the reader
        // treats any nonzero int as true.
        parcel.writeInt(supportNewChromecast ? 1 : 0);
        parcel.writeString(castEnabled);
        parcel.writeString(castReportingEnabled);
        parcel.writeString(castVersion);
    }

    public static final class CastStateCreator implements Parcelable.Creator<CastState> {

        public final CastState createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Values come back in write order and pass through the constructor, so a null device
            // or string read from the parcel throws rather than producing a partial state.
            return new CastState(
                (DeviceGroup) parcel.readSerializable(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString());
        }

        public final CastState[] newArray(int size) {
            return new CastState[size];
        }
    }

    /**
     * Android finds the creator through this public static CREATOR field when unparcelling, so the
     * field name and type must stay as they are.
     */
    public static final Creator<CastState> CREATOR = new CastStateCreator();
}
