/*
 * Robolectric tests of DataloggerServiceImpl and its workers. start builds each service with the
 * intent its starter would use and keeps the controller so tearDown can destroy it. stored polls
 * the data store's .ser files for a record of a given type. battery and network send the platform
 * broadcasts and idle the main looper so the service's receivers have run before the assertions.
 * The tests cover the session-start record, location updates, the storage worker's file naming,
 * the sensor window statistics, status reporting, the upload policy and the bulk upload's Accept
 * header.
 */
package org.sytabex.android.datalogger.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.datalogger.Device;
import org.sytabex.android.datalogger.model.StatusNormalSessionStart;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.core.model.RawObservationData;
import org.sytabex.core.model.RawObservationDataDeserializer;
import org.sytabex.core.model.RawObservationType;
import org.sytabex.stubs.StationNetServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataloggerServiceTest {

    private Application app;
    /**
     * Every service built by start is added here, and tearDown destroys each one that is still
     * listed.
     */
    private final List<ServiceController<DataloggerServiceImpl>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
    }

    @After
    public void tearDown() {
        for (ServiceController<DataloggerServiceImpl> service : started) service.destroy();
    }

    /** Starts the service with the intent its starter asked for, as Android does. */
    private DataloggerServiceImpl start(Intent intent) {
        started.add(Robolectric.buildService(DataloggerServiceImpl.class, intent).create().startCommand(0, 1));
        return started.get(started.size() - 1).get();
    }

    /** The first record that matches in the data store's .ser files, waited for up to 10 s. */
    static RawObservationData stored(RawObservationType type, String sensorId) throws Exception {
        // The files are checked up to 100 times, 100 ms apart, and every record in every .ser file
        // is tried. A null sensorId matches any sensor, and a missing directory gives null from
        // listFiles, which counts as no files.
        for (int i = 0; i < 100; i++) {
            File[] files = new File(ConfigManager.getAbsoluteDataStorePath()).listFiles((dir, name) -> name.endsWith(".ser"));
            for (File file : files == null ? new File[0] : files) {
                for (RawObservationData record : new RawObservationDataDeserializer<RawObservationData>()
                        .deserialize(new RawObservationData[0], Files.readAllBytes(file.toPath()))) {
                    if (record.getType() == type && (sensorId == null || sensorId.equals(record.getSensorId()))) return record;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " record stored");
    }

    static void battery(Context context, int level, int status, int plugged) {
        // A sticky broadcast also reaches receivers registered later. With EXTRA_SCALE 100, the
        // level is a percentage.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types are set explicitly each time, so the state does not depend on what a
        // previous call set.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** BOOT_COMPLETED: BootReceiver starts the service, which writes the session-start record. */
    @Test
    public void bootStartWritesSessionStart() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered once the main looper idles, and only then does the
        // started-services list hold BootReceiver's intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DataloggerServiceImpl.class.getName(), intent.getComponent().getClassName());
        start(intent);

        RawObservationData session = stored(RawObservationType.SESSION_START_NORMAL, null);
        assertEquals(ConfigManager.DATALOGGER_STATION_ID, session.getStationId());
        assertEquals(SettingsManager.getSensorId(), session.getSensorId());
        assertEquals(Device.LATITUDE, session.getLocation().getLatitude(), 1e-9);

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The running service holds exactly one location listener. Destroying it must remove that
        // listener, and remove(0) keeps tearDown from destroying it a second time.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        started.remove(0).destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /** A device without a magnetometer still starts the service, which writes the session start. */
    @Test
    public void noMagnetometerStillStarts() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The default magnetometer is removed before the service starts, so its startup runs
        // without one.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        start(DataloggerServiceImpl.getServiceIntent(app, "test"));
        stored(RawObservationType.SESSION_START_NORMAL, null);
    }

    /** Records after a quiet spell make a batch of their own second, not of the second the worker last woke. */
    @Test
    public void batchAfterAQuietSpellTakesItsOwnSecond() throws Exception {
        ConfigManager.createExternalStoragePaths();
        // The worker is run on its own thread and left idle for 1.5 s before any record arrives.
        StorageWorker worker = new StorageWorker(null);
        new Thread(worker).start();
        Thread.sleep(1500);
        // The timestamp is taken after the quiet spell. With this fixed-width pattern, file names
        // compare lexicographically in time order.
        String second = new SimpleDateFormat("yyyy.MM.dd-HHmmss").format(new Date());
        StatusNormalSessionStart record = new StatusNormalSessionStart();
        record.setStationId("st");
        record.setSensorId("se");
        for (int i = 0; i < 3; i++) worker.add(record);
        File dir = new File(ConfigManager.getAbsoluteDataStorePath());
        Device.await(() -> dir.list().length > 0);
        worker.terminate();
        // Every stored file name must sort at or after the captured second, so none may carry the
        // second the worker last woke.
        for (String name : dir.list()) assertTrue(name, name.compareTo(second) >= 0);
    }

    /** A one-minute window of sensor events (the service started as MainActivity starts it) gives a stored observation with its statistics. */
    @Test
    public void sensorWindowIsStoredWithItsStatistics() throws Exception {
        start(DataloggerServiceImpl.getServiceIntent(app, "DataloggerMainActivity"));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Event timestamps are nanoseconds: t0 is 1 s, and end is exactly 60 s after it.
        long t0 = 1_000_000_000L;
        long end = t0 + 60_000_000_000L;
        event(sensors, Sensor.TYPE_MAGNETIC_FIELD, t0, 3, 3, 4, 0);
        event(sensors, Sensor.TYPE_AMBIENT_TEMPERATURE, t0 + 1, 3, 20);
        event(sensors, Sensor.TYPE_AMBIENT_TEMPERATURE, t0 + 2, 0, 22);
        event(sensors, Sensor.TYPE_PRESSURE, t0 + 3, 3, 1000);
        event(sensors, Sensor.TYPE_RELATIVE_HUMIDITY, t0 + 4, 3, 40);
        // an inaccurate magnetic event neither counts nor closes the window
        event(sensors, Sensor.TYPE_MAGNETIC_FIELD, end, 1, 30, 40, 0);
        // Magnetic magnitudes are 5 (3,4,0) and 10 (6,8,0), giving a mean of 7.5 and a sample
        // deviation of 3.5355. The magnitude-50 event with accuracy 1 is left out.
        event(sensors, Sensor.TYPE_MAGNETIC_FIELD, end, 3, 6, 8, 0);

        RawObservationData obs = stored(RawObservationType.NORMAL, SettingsManager.getSensorId());
        assertEquals(Device.LONGITUDE, obs.getLocation().getLongitude(), 1e-9);
        assertEquals(1, obs.getMeta1());
        // Each sensor contributes mean, sample deviation, min and max. Temperature 20 and 22 gives
        // 21, 1.4142, 20 and 22, so its accuracy-0 event is counted. A single reading has
        // deviation 0.
        assertArrayEquals(new float[] {7.5f, 3.5355f, 5, 10, 21, 1.4142f, 20, 22, 1000, 0, 1000, 1000, 40, 0, 40, 40},
                obs.getFloatValues(), 1e-3f);
        // These are the event counts per sensor: magnetic 2, temperature 2, pressure 1 and
        // humidity 1.
        assertArrayEquals(new long[] {2, 2, 1, 1}, obs.getLongValues());
    }

    private static void event(SensorManager sensors, int type, long timestamp, int accuracy, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
                .setValues(values).setTimestamp(timestamp).setAccuracy(accuracy).build());
    }

    /** Battery and connectivity broadcasts update the status getServiceStatus returns. */
    @Test
    public void batteryAndConnectivityUpdateStatus() throws Exception {
        // battery and network idle the looper, so the status already reflects both broadcasts when
        // it is read.
        DataloggerServiceImpl service = start(DataloggerServiceImpl.getServiceIntent(app, "DataloggerMainActivity"));
        battery(app, 42, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        network(true, false);
        ServiceStatus status = service.getServiceStatus();
        assertEquals(42, status.batteryLevel);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, status.batteryStatus);
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, status.batteryPlugged);
        assertTrue(status.wifiConnected);
        assertFalse(status.mobileConnected);
    }

    /**
     * The settings are written before each start, and the three services built this way are later
     * expected to decide differently.
     */
    private DataloggerServiceImpl policy(int power, int minBattery, int network) {
        SettingsManager.setPowerUsageCode(power);
        SettingsManager.setMinBatteryLevel(minBattery);
        SettingsManager.setNetworkUsageCode(network);
        return start(DataloggerServiceImpl.getServiceIntent(app, "DataloggerMainActivity"));
    }

    /** The power (always above the minimum level / while charging / on AC) and network (any / Wi-Fi only) policy. */
    @Test
    public void uploadPolicyDecidesClearToSend() throws Exception {
        network(false, true);
        DataloggerServiceImpl always = policy(SettingsManager.POWER_USAGE_ALWAYS_ON, 25, SettingsManager.NETWORK_USAGE_ANY);
        DataloggerServiceImpl charging = policy(SettingsManager.POWER_USAGE_ONLY_WHEN_CHARGING, 25, SettingsManager.NETWORK_USAGE_WIFI_ONLY);
        DataloggerServiceImpl ac = policy(SettingsManager.POWER_USAGE_ONLY_WHEN_AC, 25, SettingsManager.NETWORK_USAGE_ANY);

        // Level 26 is above the minimum of 25 and charging over USB on mobile. always allows it,
        // charging refuses it for lacking Wi-Fi, and ac refuses it for not being on AC.
        battery(app, 26, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(always.isClearToSend());
        assertFalse(charging.isClearToSend()); // mobile only
        assertFalse(ac.isClearToSend());
        network(false, false);
        assertFalse(always.isClearToSend());
        network(true, false);
        assertTrue(charging.isClearToSend());

        // At level 25, which is not above 25, always refuses even on AC. Once discharging at 80,
        // only always sends.
        battery(app, 25, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(always.isClearToSend()); // not above the minimum level
        assertTrue(charging.isClearToSend());
        assertTrue(ac.isClearToSend());
        battery(app, 80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertTrue(always.isClearToSend());
        assertFalse(charging.isClearToSend());
        assertFalse(ac.isClearToSend());
    }

    /** A registered device's bulk upload asks for XML answers (the worker's Accept handler reaches the client). */
    @Test
    public void bulkUploadSendsAcceptXml() throws Exception {
        // The device passes the gates first, and the session-start record must be stored before
        // the upload runs, so there is data to send.
        Device.passGates();
        network(false, true);
        DataloggerServiceImpl service = start(DataloggerServiceImpl.getServiceIntent(app, "DataloggerMainActivity"));
        stored(RawObservationType.SESSION_START_NORMAL, null);
        new BulkUploadWorker(service).run();
        // The stub server is polled up to 100 times, 100 ms apart, until it reports an accepted
        // upload.
        for (int i = 0; i < 100 && StationNetServer.acceptedUploads() == 0; i++) Thread.sleep(100);
        assertTrue(StationNetServer.acceptedUploads() > 0);
        assertEquals("application/xml", StationNetServer.lastUploadAccept());
    }
}
