/*
 * Holds a snapshot of the service's battery, power, network and sensor state that can be copied
 * with clone and passed between processes as a Parcelable. writeToParcel writes the long and int
 * fields and then the three flags packed into one boolean array, and CREATOR reads them back in
 * that same order into a fresh instance.
 */
package org.sytabex.android.datalogger.service;

import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;

public final class ServiceStatus implements Parcelable, Cloneable {

    long startTime;
    int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    int batteryLevel = 100;
    int batteryPlugged = 0;
    int powerUsageCode = 0;
    int networkUsageCode = 0;
    int minBatteryLevel = 100;
    boolean sensorsEnabled = true;
    boolean wifiConnected = false;
    boolean mobileConnected = true;
    NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;

    /*
     * Uses super.clone().
     */
    @Override
    protected ServiceStatus clone() throws CloneNotSupportedException {
        // Object.clone copies every field, and all of them are primitives or an enum constant, so
        // the copy shares nothing mutable with the original.
        return (ServiceStatus) super.clone();
    }

    public static final Creator<ServiceStatus> CREATOR = new Creator<ServiceStatus>() {
        @Override
        public ServiceStatus createFromParcel(Parcel source) {
            ServiceStatus status = new ServiceStatus();
            // Reads must follow writeToParcel's order exactly: one long, then six ints, then the
            // flag array; reordering either side shifts every later value.
            status.startTime = source.readLong();
            status.batteryStatus = source.readInt();
            status.batteryLevel = source.readInt();
            status.batteryPlugged = source.readInt();
            status.powerUsageCode = source.readInt();
            status.networkUsageCode = source.readInt();
            status.minBatteryLevel = source.readInt();
            // The length must match the three-element array that writeToParcel writes, or
            // readBooleanArray throws.
            boolean[] values = new boolean[3];
            source.readBooleanArray(values);
            status.sensorsEnabled = values[0];
            status.wifiConnected = values[1];
            status.mobileConnected = values[2];
            return status;
        }

        @Override
        public ServiceStatus[] newArray(int size) {
            return new ServiceStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeInt(batteryStatus);
        dest.writeInt(batteryLevel);
        dest.writeInt(batteryPlugged);
        dest.writeInt(powerUsageCode);
        dest.writeInt(networkUsageCode);
        dest.writeInt(minBatteryLevel);
        // The flag order sensorsEnabled, wifiConnected, mobileConnected fixes the indices that
        // createFromParcel reads.
        dest.writeBooleanArray(new boolean[]{sensorsEnabled, wifiConnected, mobileConnected});
    }
}
