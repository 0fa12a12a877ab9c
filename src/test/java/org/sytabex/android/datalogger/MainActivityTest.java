/*
 * Robolectric tests of MainActivity, each starting from Device.setUp, which gives a fresh process
 * with sensors, a GPS fix, permissions and the station network. They drive the start dialogs by
 * their buttons and check which activity starts, whether the screen finishes and what the location
 * cells show. dashboard() passes the gates, starts the real DataloggerServiceImpl and registers
 * its binder so the activity's bind reaches that instance. Sensor events and settings changes then
 * flow from the service and SettingsManager into the dashboard cells. The main looper is idled
 * after each click or change, and clock time is advanced with idleFor to close sensor windows and
 * play the drawer slide.
 */
package org.sytabex.android.datalogger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytabex.android.datalogger.logging.LogMessageActivity;
import org.sytabex.android.datalogger.service.DataloggerServiceImpl;
import org.sytabex.android.datalogger.settings.AboutActivity;
import org.sytabex.android.datalogger.settings.SettingsActivity;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.datalogger.setup.TimeVerificationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * Set only by dashboard(); tearDown destroys it so one test's service does not outlive it.
     */
    private ServiceController<DataloggerServiceImpl> service;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
    }

    @After
    public void tearDown() {
        // Tests that never build the dashboard leave this null.
        if (service != null) service.destroy();
    }

    /** Refuse closes the app; Accept opens the time check. */
    @Test
    public void eulaRefuseClosesAcceptOpensTimeCheck() {
        final MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negative button finishes the screen and starts no activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        final MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Accepting starts the time check and finishes MainActivity.
        assertEquals(TimeVerificationActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(accepted.isFinishing());
    }

    /** After the time check and registration, location off gives the location-services dialog. */
    @Test
    public void noLocationProviderAsksForLocationSettings() throws Exception {
        Device.passGates();
        // Clears what passGates started, so the next started activity comes from the screen built
        // below.
        shadowOf(app).clearNextStartedActivities();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);

        final MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With location off, latitude shows "---" and a dialog offers the location settings.
        assertEquals("---", text(settings, R.id.latitude_value));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location services", shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Opening the settings leaves the screen running but does not enable the service.
        assertFalse(settings.isFinishing());
        assertFalse(SettingsManager.isServiceEnabled());

        final MainActivity exit = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negative button of the same dialog finishes the screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(exit.isFinishing());
    }

    /** Without location permission the dashboard opens and asks no updates; a destroyed one gets no more fixes. */
    @Test
    public void locationUpdatesNeedPermissionAndEndWithTheScreen() throws Exception {
        final ActivityController<MainActivity> controller = dashboard();
        // After destroy, a fix at latitude 40 must not reach the screen; it still shows
        // Device.fix's 33.640495 to five decimals.
        controller.pause().stop().destroy();
        final Location moved = Device.fix();
        moved.setLatitude(40);
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(moved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("33.64050\u00B0", text(controller.get(), R.id.latitude_value));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Counted before building a screen without permission; an equal count afterwards shows no
        // update was requested.
        final int listeners = shadowOf(locations).getLocationUpdateListeners().size();
        assertEquals("---", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.latitude_value));
        assertEquals(listeners, shadowOf(locations).getLocationUpdateListeners().size());
    }

    /** A one-minute sensor window of the bound service reaches the cells, in imperial units by default. */
    @Test
    public void dashboardShowsServiceWindowAndLocation() throws Exception {
        final MainActivity activity = dashboard().get();
        assertEquals("33.64050\u00B0", text(activity, R.id.latitude_value));
        assertEquals("-117.84496\u00B0", text(activity, R.id.longitude_value));
        // Altitude 12.5 shows as 12.50m and bearing 90 as 90°; calibrating stays visible until the
        // first window closes.
        assertEquals("12.50m", text(activity, R.id.altitude_value));
        assertEquals("90\u00B0", text(activity, R.id.bearing_value));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calibrating_label).getVisibility());

        // Sensor events carry elapsed-realtime nanoseconds, the clock idleFor advances.
        final long start = SystemClock.elapsedRealtimeNanos();
        sense(Sensor.TYPE_MAGNETIC_FIELD, start, 30f, 40f, 0f);
        sense(Sensor.TYPE_AMBIENT_TEMPERATURE, start, 20f);
        sense(Sensor.TYPE_PRESSURE, start, 1013.25f);
        sense(Sensor.TYPE_RELATIVE_HUMIDITY, start, 45.27f);
        // Before a minute has passed the window is open and the cell still shows "---".
        assertEquals("---", cell(activity, R.id.data_cell_1, R.id.quantity_tv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After a minute a new event ends the window; 75.00 is the mean of the field magnitudes 50
        // for (30,40,0) and 100 for (0,60,80).
        sense(Sensor.TYPE_MAGNETIC_FIELD, SystemClock.elapsedRealtimeNanos(), 0f, 60f, 80f);

        assertEquals(View.GONE, activity.findViewById(R.id.calibrating_label).getVisibility());
        assertEquals("75.00", cell(activity, R.id.data_cell_1, R.id.quantity_tv));
        final int[] cells = {R.id.data_cell_2, R.id.data_cell_3, R.id.data_cell_4};
        // Imperial by default: 20°C is 68.0°F, 1013.25 mb is 29.92 inHg, and 45.27% is rounded to
        // 45.3.
        final String[][] shown = {{"Temperature", "68.0", "\u00B0F"}, {"Pressure", "29.92", "inHg"},
                {"Humidity", "45.3", "%"}};
        for (int i = 0; i < cells.length; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(cells[i]).getVisibility());
            assertEquals(shown[i][0], cell(activity, cells[i], R.id.dimension_tv));
            assertEquals(shown[i][1], cell(activity, cells[i], R.id.quantity_tv));
            assertEquals(shown[i][2], cell(activity, cells[i], R.id.units_tv));
        }
    }

    /** Units relabel live while shown (not once stopped); a sensor the device lacks keeps its cell hidden. */
    @Test
    public void displayUnitsChangeRelabelsShownDashboard() throws Exception {
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without a humidity sensor the fourth cell stays hidden.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY));
        final ActivityController<MainActivity> controller = dashboard();
        final MainActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.data_cell_4).getVisibility());
        assertEquals("\u00B0F", cell(activity, R.id.data_cell_2, R.id.units_tv));

        SettingsManager.setDisplayUnits(SettingsManager.DISPLAY_UNITS_METRIC);
        // Idling delivers the settings change to the shown dashboard, which relabels to °C and mb.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u00B0C", cell(activity, R.id.data_cell_2, R.id.units_tv));
        assertEquals("mb", cell(activity, R.id.data_cell_3, R.id.units_tv));
        // Values pushed straight into the service's callbacks show unconverted in metric.
        service.get().onNewAmbientTemperature(20f);
        service.get().onNewAmbientPressure(1009.8f);
        assertEquals("20.0", cell(activity, R.id.data_cell_2, R.id.quantity_tv));
        assertEquals("1009.8", cell(activity, R.id.data_cell_3, R.id.quantity_tv));

        // Once stopped, a switch to imperial no longer relabels the cells.
        controller.pause().stop();
        SettingsManager.setDisplayUnits(SettingsManager.DISPLAY_UNITS_IMPERIAL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u00B0C", cell(activity, R.id.data_cell_2, R.id.units_tv));
    }

    /** Options and action-mode menus open the screens and Exit stops the service; drawer Map and Back. */
    @Test
    public void menusOpenScreensDrawerOpensMapExitStopsService() throws Exception {
        final MainActivity activity = dashboard().get();
        shadowOf(Looper.getMainLooper()).idle();
        final Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The activity is its own action-mode callback, so both menus reach the same handlers.
        final ActionMode mode = activity.startSupportActionMode(activity);
        final int[] items = {R.id.menu_help, R.id.menu_settings, R.id.menu_logging, R.id.menu_about};
        final Class<?>[] screens = {HelpActivity.class, SettingsActivity.class, LogMessageActivity.class,
                AboutActivity.class};
        // Each item in both menus must start its screen, in the order of items and screens.
        for (Menu menu : new Menu[] {options, mode.getMenu()}) {
            for (int i = 0; i < items.length; i++) {
                menu.performIdentifierAction(items[i], 0);
                assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
        }

        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation; choosing Map starts MapsActivity and begins closing the
        // drawer.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
        assertEquals(MapsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open closes the drawer and does not finish the screen.
        activity.onBackPressed();
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // Exit from either menu stops DataloggerServiceImpl and finishes the screen.
        for (Menu menu : new Menu[] {mode.getMenu(), options}) {
            menu.performIdentifierAction(R.id.menu_exit, 0);
            assertEquals(DataloggerServiceImpl.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    /** The gates passed, the service started, its onBind binder handed to MainActivity's bind. */
    private ActivityController<MainActivity> dashboard() throws Exception {
        Device.passGates();
        shadowOf(app).clearNextStartedActivities();
        final Intent intent = DataloggerServiceImpl.getServiceIntent(app, "DataloggerMainActivity");
        // startCommand(0, 1) starts the service with no flags and start id 1 before the screen
        // binds.
        service = Robolectric.buildService(DataloggerServiceImpl.class, intent).create().startCommand(0, 1);
        // Makes bindService for this component hand back this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataloggerServiceImpl.class), service.get().onBind(intent));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void sense(final int type, final long timestamp, final float... values) {
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Sends one event from the default sensor of the type, at high accuracy, to every
        // registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(timestamp)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    /** The drawer's slide: Android computes its scroll on each drawn frame. */
    private static void frames(final DrawerLayout drawer) {
        // 40 frames of 16 ms is 640 ms; computeScroll is called by hand on each frame since
        // nothing is drawn.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static void click(final AlertDialog dialog, final int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted, such as starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every cell uses the same child ids, so the search is limited to the given cell.
     */
    private static String cell(final Activity activity, final int cell, final int id) {
        return ((TextView) activity.findViewById(cell).findViewById(id)).getText().toString();
    }
}
