package org.sytabex.android.datalogger.service;

import android.hardware.Sensor;
import android.os.Build;

public final class SensorHelper {

    /**
     * Mirror the framework sensor type numbers so they can be used on platform levels that lack
     * the constants; these values must stay equal to the framework's.
     */
    public static final int TYPE_RELATIVE_HUMIDITY = 12;
    public static final int TYPE_AMBIENT_TEMPERATURE = 13;
    public static final int TYPE_MAGNETIC_FIELD_UNCALIBRATED = 14;

    /**
     * We use this convenience method instead of referencing
     * {@link android.hardware.Sensor#TYPE_RELATIVE_HUMIDITY} directly because
     * that constant is not defined on older versions of Android.
     *
     * @return {@link android.hardware.Sensor#TYPE_RELATIVE_HUMIDITY} if the SDK version is
     * 14 or greater, or the value {@value TYPE_RELATIVE_HUMIDITY} if it is less.
     * @see android.hardware.Sensor#TYPE_RELATIVE_HUMIDITY
     */
    public static int resolveRelativeHumidityId() {
        int sensorId;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            sensorId = TYPE_RELATIVE_HUMIDITY;
        } else {
            sensorId = Sensor.TYPE_RELATIVE_HUMIDITY;
        }
        return sensorId;
    }

    /**
     * We use this convenience method instead of referencing
     * {@link android.hardware.Sensor#TYPE_AMBIENT_TEMPERATURE} directly because
     * that constant is not defined on older versions of Android.
     *
     * @return {@link android.hardware.Sensor#TYPE_AMBIENT_TEMPERATURE} if the SDK version is
     * 14 or greater, or {@link android.hardware.Sensor#TYPE_TEMPERATURE} if it is less.
     * @see android.hardware.Sensor#TYPE_AMBIENT_TEMPERATURE
     */
    public static int resolveAmbientTemperatureId() {
        int sensorId;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            sensorId = Sensor.TYPE_TEMPERATURE;
        } else {
            sensorId = Sensor.TYPE_AMBIENT_TEMPERATURE;
        }
        return sensorId;
    }

    /**
     * We use this convenience method instead of referencing
     * {@link android.hardware.Sensor#TYPE_MAGNETIC_FIELD_UNCALIBRATED} directly because
     * that constant is not defined on older versions of Android.
     *
     * @return {@link android.hardware.Sensor#TYPE_MAGNETIC_FIELD_UNCALIBRATED} if the SDK version is
     * 18 or greater, or {@link android.hardware.Sensor#TYPE_MAGNETIC_FIELD} if it is less.
     * @see android.hardware.Sensor#TYPE_MAGNETIC_FIELD_UNCALIBRATED
     */
    public static int resolveMagneticFieldUncalibratedId() {
        int sensorId;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sensorId = Sensor.TYPE_MAGNETIC_FIELD;
        } else {
            sensorId = Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
        }
        return sensorId;
    }
}
