/*
 * Lets a DeviceGroup travel inside a Parcel, for example in an Intent or Bundle, by writing it as
 * a Serializable and reading it back through CREATOR into a new wrapper.
 */
package com.solrovia.garrabex.linein;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;

public class GarraBexDeviceWrapper implements Parcelable {
    private final DeviceGroup device;

    public GarraBexDeviceWrapper(DeviceGroup device) {
        this.device = device;
    }

    public DeviceGroup getDevice() {
        return device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The device is written with Java serialization, so DeviceGroup must be Serializable for
        // this to succeed.
        dest.writeSerializable(device);
    }

    public static final Parcelable.Creator<GarraBexDeviceWrapper> CREATOR
            = new Parcelable.Creator<GarraBexDeviceWrapper>() {
        @Override
        public GarraBexDeviceWrapper createFromParcel(Parcel in) {
            // Reads back the single Serializable that writeToParcel wrote; the cast requires that
            // value to be a DeviceGroup.
            DeviceGroup device = (DeviceGroup) in.readSerializable();
            return new GarraBexDeviceWrapper(device);
        }

        @Override
        public GarraBexDeviceWrapper[] newArray(int size) {
            return new GarraBexDeviceWrapper[size];
        }
    };
}
