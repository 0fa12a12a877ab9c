package org.sytabex.android.datalogger;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.sytabex.android.datalogger.account.AccountManager;
import org.sytabex.android.datalogger.service.TimeManager;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.stubs.StationNetServer;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the device a user has (the four sensors, a location fix, granted location
 * permissions, mounted external storage, the station network up) and the start gates passed the
 * way a user passes them.
 */
public final class Device {

    /**
     * The dashboard tests expect these values as shown, for example 33.640495 shown as
     * "33.64050°".
     */
    public static final double LATITUDE = 33.640495;
    public static final double LONGITUDE = -117.844961;

    /** A fresh install in a new process: the station network up, the device's sensors, fix, permissions and storage. */
    public static Application setUp() throws Exception {
        // Statics are cleared first so no earlier test's account, device id, connection manager or
        // time offset carries over.
        newProcess();
        StationNetServer.start();
        // The server may still be running from an earlier test; clearing drops what it recorded.
        StationNetServer.clear();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // These are the four sensor types the dashboard has cells for.
        for (int type : new int[] {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_AMBIENT_TEMPERATURE,
                Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A last-known fix lets the dashboard show a location before any update arrives.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
        return app;
    }

    /** Clears the statics a new process starts without (the app's files stay). */
    public static void newProcess() throws Exception {
        clear(AccountManager.class, "ACCOUNT_INFO", null);
        // Two classes are named AppManager: the qualified one lives in org.sytabex.android.util,
        // the unqualified one in this package.
        clear(org.sytabex.android.util.AppManager.class, "DeviceUUID", null);
        clear(AppManager.class, "connMgr", null);
        clear(TimeManager.class, "offset", 0L);
    }

    private static void clear(final Class<?> type, final String name, final Object value) throws Exception {
        final java.lang.reflect.Field field = type.getDeclaredField(name);
        // The fields are private statics, so access must be opened before setting them.
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Location fix() {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setAltitude(12.5);
        fix.setBearing(90f);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Accepts the EULA by its button, then the time check and registration through the app's own calls. */
    public static void passGates() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        final AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The stub server must answer the remote time request before the limit check can pass.
        assertTrue(TimeManager.getRemoteTime());
        SettingsManager.setTimeCheck(TimeManager.isDeviceTimeWithinLimits());
        AccountManager.getAccountInfo();
        // Registration against the stub must return code 0.
        assertEquals(0, AccountManager.registerDevice().getCode());
    }

    /** Runs the main looper until the condition holds (background threads at work), at most 10 s. */
    public static void await(final Callable<Boolean> condition) throws Exception {
        // At most 100 rounds of 100 ms, so 10 s. The final check makes a timeout fail as an
        // assertion.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** The scheduled alarm whose PendingIntent broadcasts this action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(final String action) {
        final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The first alarm whose saved intent has this action wins.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
