/*
 * Collects sensor events into one-minute windows, timed by event timestamps. Each window keeps
 * running statistics for magnetic-field magnitude, pressure, ambient temperature and relative
 * humidity. When an event's timestamp reaches the window end, the listener builds a
 * RawSensorObservation from the statistics if a last location is known, and hands it to
 * dataloggerServiceImpl.put. It then pushes the means to the optional SensorDataListener, stores
 * the magnetic sample count as samples per minute, and resets everything for the next window.
 * Accuracy gates only magnetic events. For the other sensors it is checked just to log changes.
 */
package org.sytabex.android.datalogger.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.sytabex.android.datalogger.model.RawSensorObservation;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.math.FloatDescriptiveStatistics;
import org.sytabex.android.util.logging.Logger;

public final class MeasuringSensorEventListener implements SensorEventListener {
    private static final Logger logger = Logger.getLogger(MeasuringSensorEventListener.class);

    /**
     * Algorithm id stored with the magnetic-field statistics in each observation.
     */
    private static final short MAGNETIC_FIELD_ALGORITHM = 1;

    public interface SensorDataListener {
        void onNewMagneticFieldStrength(float value);
        void onNewAmbientTemperature(float value);
        void onNewAmbientPressure(float value);
        void onNewRelativeHumidity(float value);
    }

    /** Sensor type ids resolved at runtime through SensorHelper. */
    public static final int RELATIVE_HUMIDITY = SensorHelper.resolveRelativeHumidityId();
    public static final int AMBIENT_TEMPERATURE = SensorHelper.resolveAmbientTemperatureId();
    /**
     * One minute, that is 60,000,000,000 ns. It is compared with SensorEvent.timestamp, which is
     * in nanoseconds.
     */
    private static final long ONE_MINUTE_IN_NANOS = TimeUnit.NANOSECONDS.convert(1, TimeUnit.MINUTES);

    private final DataloggerServiceImpl dataloggerServiceImpl;
    private SensorDataListener sensorDataListener;

    // Stats for all sensors
    private final FloatDescriptiveStatistics tempStats = new FloatDescriptiveStatistics();
    private final FloatDescriptiveStatistics pressureStats = new FloatDescriptiveStatistics();
    private final FloatDescriptiveStatistics humidityStats = new FloatDescriptiveStatistics();
    private final FloatDescriptiveStatistics magFieldStats = new FloatDescriptiveStatistics();

    /**
     * Wall-clock start of the current window in milliseconds. It becomes the observation's
     * acquisition time and is reset when a window closes.
     */
    private long aquisitionStart = TimeManager.currentTimeMillis();
    /**
     * Zero means no window is open. The next event of any type opens one at its own timestamp.
     */
    private long aquisitionStartNanos = 0;
    private long aquisitionEndNanos = 0;
    /**
     * Last accuracy verdict for each sensor name, kept so that verifyAccuracy logs only changes.
     * Sensors that share a name share one entry.
     */
    private final HashMap<String, Boolean> hasAccuracy = new HashMap<String, Boolean>();

    MeasuringSensorEventListener(DataloggerServiceImpl dataloggerServiceImpl) {
        this.dataloggerServiceImpl = dataloggerServiceImpl;
    }

    void setSensorDataListener(SensorDataListener sensorDataListener) {
        this.sensorDataListener = sensorDataListener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        final Sensor sensor = event.sensor;
        final long timestamp = event.timestamp; // nanosecs
        final int type = sensor.getType();

        final float[] values = event.values;
        final int accuracy = event.accuracy;

        if (aquisitionStartNanos == 0) {
            //Aquisition interval just started
            //Init aquisition interval timestamps
            aquisitionStartNanos = timestamp;
            aquisitionEndNanos = aquisitionStartNanos + ONE_MINUTE_IN_NANOS;
            if (logger.isDebug()) {
                logger.d("aquisitionStartNanos=" + aquisitionStartNanos + "ns");
                logger.d("aquisitionEndNanos=" + aquisitionEndNanos + "ns");
                long duration = TimeUnit.MILLISECONDS.convert(
                        (aquisitionEndNanos - aquisitionStartNanos), TimeUnit.NANOSECONDS);
                logger.d("duration=" + duration + "ms");
            }
        }

        switch (type) {
            //Note: MAGNETIC FIELD should be the dominating sensor; an inaccurate
            //  magnetic field event is discarded before the acquisition period check.
            case Sensor.TYPE_MAGNETIC_FIELD:
                if (verifyAccuracy(sensor, accuracy)) {

                    // Euclidean length of the three axis values: for example, (3, 4, 0) gives 5.
                    final double magnitude = Math.sqrt((values[0] * values[0])
                            + (values[1] * values[1])
                            + (values[2] * values[2]));

                    magFieldStats.addValue((float) magnitude);
                } else {
                    return;
                }
                break;
            case Sensor.TYPE_PRESSURE:
                // The result is ignored here, so pressure, temperature and humidity values are
                // kept at any accuracy. The call only logs transitions.
                verifyAccuracy(sensor, accuracy);
                pressureStats.addValue(values[0]);
                break;
        }

        // These ids are computed at runtime rather than being compile-time constants, so they
        // cannot serve as case labels and are matched with if statements instead.
        if (type == AMBIENT_TEMPERATURE) {
            verifyAccuracy(sensor, accuracy);
            tempStats.addValue(values[0]);
        }
        if (type == RELATIVE_HUMIDITY) {
            verifyAccuracy(sensor, accuracy);
            humidityStats.addValue(values[0]);
        }

        // A window closes on the first kept event of any type whose timestamp reaches the end, and
        // that event's value is already in the statistics. A rejected magnetic event returned
        // earlier and cannot close a window.
        if ((timestamp >= aquisitionEndNanos)) {
            //aquisition period ending
            final long aquisitionEnd = TimeManager.currentTimeMillis();
            // Measured on the wall clock, so it can differ from the nominal minute of event time.
            final long acquisitionDuration = (aquisitionEnd-aquisitionStart);
            logger.d("acquisitionDuration=" + acquisitionDuration + "ms");
            Location location = SettingsManager.getLastLocation();
            // Without a last location, no observation is stored, but the statistics are still
            // reset below, so that window's data is dropped.
            if (location != null) {
                RawSensorObservation obs = new RawSensorObservation();
                obs.setStationId(SettingsManager.getStationId());
                obs.setSensorId(SettingsManager.getSensorId());
                obs.setLocation(location);
                obs.setAcquisitionTime(aquisitionStart);
                obs.setAcquisitionDuration(acquisitionDuration);
                obs.setAcquisitionPeriod(0);
                obs.setMagneticField(magFieldStats, MAGNETIC_FIELD_ALGORITHM);
                obs.setAmbientTemperature(tempStats);
                obs.setAmbientPressure(pressureStats);
                obs.setRelativeHumidity(humidityStats);
                dataloggerServiceImpl.put(obs);
            }

            // Update interface values. Use mean of measurements for now.
            if (sensorDataListener != null) {
                sensorDataListener.onNewMagneticFieldStrength((float) magFieldStats.getMean());
                // Temperature, pressure and humidity are reported only when their window had
                // samples, since a device may lack those sensors.
                if (tempStats.getCount() > 0) {
                    sensorDataListener.onNewAmbientTemperature((float) tempStats.getMean());
                }
                if (pressureStats.getCount() > 0) {
                    sensorDataListener.onNewAmbientPressure((float) pressureStats.getMean());
                }
                if (humidityStats.getCount() > 0) {
                    sensorDataListener.onNewRelativeHumidity((float) humidityStats.getMean());
                }
            }

            // Counts only magnetic samples that passed the accuracy check in this window.
            int samplesPerMinute = (int) magFieldStats.getCount();
            logger.i("Acquisition cycle ending: " + "acquisitionDuration=" + acquisitionDuration
                    + "; samplesPerMinute=" + samplesPerMinute);
            SettingsManager.setSensorSamplesPerMinute(samplesPerMinute);

            /* Reset aquisition timing */
            magFieldStats.reset();
            tempStats.reset();
            pressureStats.reset();
            humidityStats.reset();
            aquisitionStart = TimeManager.currentTimeMillis();
            // Setting this to zero lets the next event open a fresh window at its own timestamp.
            aquisitionStartNanos = 0;
        }//END: AquisitionCycle
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (logger.isDebug()) {
            logger.d("onAccuracyChanged: sensor.type=" + sensor.getType());
            logger.d("onAccuracyChanged: sensor.name=" + sensor.getName());
            logger.d("onAccuracyChanged: accuracy=" + accuracy);
        }
    }

    /**
     * Logs when a sensor's accuracy becomes sufficient or insufficient and
     * returns whether the given accuracy is sufficient.
     */
    private boolean verifyAccuracy(Sensor sensor, int accuracy) {
        // Accuracy below SENSOR_STATUS_ACCURACY_MEDIUM is insufficient. For example, a first event
        // with accuracy HIGH logs "Sufficient" and stores true, later HIGH events log nothing, and
        // a following LOW event logs "Insufficient" and stores false.
        final String sensorName = sensor.getName();
        if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            Boolean verified = hasAccuracy.get(sensorName);
            if (verified == null || verified) {
                logger.i("Insufficient Accuracy: Sensor=" + sensor.getName() + "; accuracy="
                        + accuracy);
                hasAccuracy.put(sensorName, false);
            }
            return false;
        } else {
            Boolean verified = hasAccuracy.get(sensorName);
            if (verified == null || !verified) {
                logger.i("Sufficient Accuracy: Sensor=" + sensor.getName()
                        + "; accuracy=" + accuracy);
                hasAccuracy.put(sensorName, true);
            }
            return true;
        }
    }
}
