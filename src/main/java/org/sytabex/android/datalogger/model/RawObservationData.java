/*
 * Adds Android Parcel support and Location conversion to the shared core observation type.
 * writeToParcel stores a length prefix followed by the bytes from the core serializer, and CREATOR
 * reads them back in that same order. A length of zero marks a write that produced no bytes. In
 * that case, and whenever deserialization throws, createFromParcel returns null instead of an
 * object. setLocation copies an Android Location into the core Location type before handing it to
 * the base class.
 */
package org.sytabex.android.datalogger.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.sytabex.core.model.RawObservationDataDeserializer;
import org.sytabex.core.model.RawObservationDataSerializer;

public class RawObservationData extends org.sytabex.core.model.RawObservationData
                                implements Parcelable {
    /**
     * Static instances are shared by every parcel read and write in the process.
     */
    private static final RawObservationDataSerializer<RawObservationData> Serializer
        = new RawObservationDataSerializer<RawObservationData>();
    private static final RawObservationDataDeserializer<RawObservationData> Deserializer
        = new RawObservationDataDeserializer<RawObservationData>();
    public static final Parcelable.Creator<RawObservationData> CREATOR
        = new Parcelable.Creator<RawObservationData>() {
              public RawObservationData createFromParcel(Parcel parcel) {
                  // The int prefix must be read before the array, matching the order in
                  // writeToParcel.
                  int len = parcel.readInt();
                  RawObservationData rawobs = null;

                  // A zero length means the writer failed or serialized nothing, so no array
                  // follows and the result is null.
                  if (len != 0) {
                      // The buffer is sized exactly to the written length, because
                      // Parcel.readByteArray expects a destination of that length.
                      byte[] buff = new byte[len];
                      parcel.readByteArray(buff);

                      try {
                          // Deserializing into a fresh instance of this subclass keeps the result
                          // Parcelable.
                          rawobs = Deserializer.deserialize(new RawObservationData(), buff);
                      } catch (IOException e) {
                          // A failed decode is printed and leaves rawobs null, so the caller
                          // receives null.
                          e.printStackTrace();
                      }
                  }

                  return rawobs;
              }

              public RawObservationData[] newArray(int i) {
                  return new RawObservationData[i];
              }
          };

    /**
     * Copies the provider, latitude, longitude, altitude, bearing, speed, time and accuracy. No
     * other Location data is carried over.
     */
    public void setLocation(Location androidLocation) {
        org.sytabex.core.model.Location myLocation
            = new org.sytabex.core.model.Location(androidLocation.getProvider());
        myLocation.setLatitude(androidLocation.getLatitude());
        myLocation.setLongitude(androidLocation.getLongitude());
        myLocation.setAltitude(androidLocation.getAltitude());
        myLocation.setBearing(androidLocation.getBearing());
        myLocation.setSpeed(androidLocation.getSpeed());
        myLocation.setTime(androidLocation.getTime());
        myLocation.setAccuracy(androidLocation.getAccuracy());
        super.setLocation(myLocation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        byte[] buff = null;

        try {
            buff = Serializer.serialize(this);
        } catch (IOException e) {
            e.printStackTrace();
            // Writing zero and returning lets createFromParcel detect the failure without trying
            // to read an array.
            parcel.writeInt(0);
            return;
        }

        // If the serializer returns an empty buffer, the prefix is zero and the reader treats this
        // as a failure as well.
        parcel.writeInt(buff.length);
        parcel.writeByteArray(buff);
    }
}
