/*
 * Main screen of the datalogger. It checks the start conditions in order, enables and binds the
 * datalogger service, and then shows the service's latest sensor readings and the device location.
 * onCreate lays out up to four data cells: cell 0 holds the magnetic field, and temperature,
 * pressure and humidity take the next free cells in that order, each only when the device reports
 * the matching sensor. Once the service connects, this activity registers as its data listener,
 * shows the cached readings, and formats each later reading in metric or imperial units. Location
 * comes from the best enabled fine-accuracy provider and is saved through SettingsManager. Calls
 * are paired across the lifecycle: the settings receiver is registered in onStart and unregistered
 * in onStop, the service is bound in onResume and unbound in onStop, and the local receiver is
 * registered in onResume and unregistered in onPause.
 */
package org.sytabex.android.datalogger;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.sytabex.android.datalogger.account.AccountManager;
import org.sytabex.android.datalogger.gms.GMSRegistrationIntentService;
import org.sytabex.android.datalogger.logging.LogMessageActivity;
import org.sytabex.android.datalogger.service.DataloggerServiceImpl;
import org.sytabex.android.datalogger.service.LocationManagerUtil;
import org.sytabex.android.datalogger.service.SensorHelper;
import org.sytabex.android.datalogger.settings.AboutActivity;
import org.sytabex.android.datalogger.settings.SettingsActivity;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.datalogger.setup.RegistrationActivity;
import org.sytabex.android.datalogger.setup.TimeVerificationActivity;
import org.sytabex.android.util.Eula;
import org.sytabex.android.util.logging.Logger;

/**
 * Acts as its own drawer, action-mode and service-data callback. All view fields are filled in
 * onCreate, so every callback that touches views depends on onCreate having run.
 */
public final class MainActivity
        extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        ActionMode.Callback,
        DataloggerServiceImpl.ServiceDataListener
{
    private final static Logger logger = Logger.getLogger(MainActivity.class);
    /**
     * Always true, so provider listing in postUI_Initialization and the startService trace
     * messages are always logged.
     */
    private final static boolean DEBUG = true;

    private final static int ONE_MINUTE = 60 * 1000;
    /**
     * Five minutes, 5 * 60 * 1000 = 300000 ms, used as the minimum time between location updates.
     */
    private final static long DEFAULT_MIN_TIME_LOCATION_UPDATES = 5L * ONE_MINUTE;
    /**
     * Minimum distance in meters between location updates, as requestLocationUpdates defines it.
     */
    private final static float DEFAULT_MIN_DISTANCE_LOCATION_UPDATES = 10;
    /**
     * These two fields are not reassigned in this class, so the defaults are what
     * postUI_Initialization passes to requestLocationUpdates.
     */
    private long minTimeLocationUpdates = DEFAULT_MIN_TIME_LOCATION_UPDATES;
    private float minDistanceLocationUpdates = DEFAULT_MIN_DISTANCE_LOCATION_UPDATES;

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Placeholder for a location field that has no value yet, and for a bearing the fix does not
     * carry.
     */
    private static final String VALUE_UNAVAIL_INDICATOR = "---";
    private static final int MAIN_DATA_GROUP_SIZE = 4;
    /**
     * Four cells split over two layouts of two cells each; 4 / 2 = 2 is the index threshold that
     * onCreate uses to reveal the second layout.
     */
    private static final int DATA_LAYOUT_GROUP_SIZE = 2;

    /**
     * Set true in onResume and false in onPause.
     */
    private boolean isVisible;
    /**
     * Holds the result of bindService, so doUnbindService calls unbindService only when a bind
     * request was accepted.
     */
    private boolean isBound;

    /**
     * Two decimals, for example 48.3 prints as "48.30"; shared by all instances as static
     * formatters.
     */
    private static final DecimalFormat magFieldFormatter = new DecimalFormat("##0.00");
    private static final DecimalFormat tempFormatter = new DecimalFormat("##0.0");
    /**
     * Millibar pressure has one decimal, for example 1013.27 prints as "1013.3"; inHg uses two
     * decimals.
     */
    private static final DecimalFormat pressureFormatterMb = new DecimalFormat("###0.0");
    private static final DecimalFormat pressureFormatterInHg = new DecimalFormat("#0.00");

    private TextView tempTextView;
    private TextView magfieldTextView;
    private TextView humidityTextView;
    private TextView pressureTextView;
    private TextView calibratingTextView;

    /**
     * Index 1 may point to the same layout as index 0 when the screen has only one data layout.
     */
    private final ViewGroup[] dataLayout = new ViewGroup[DATA_LAYOUT_GROUP_SIZE];

    private final ViewGroup[] mainDataGroup = new ViewGroup[MAIN_DATA_GROUP_SIZE];
    private final TextView[] mainDataValue = new TextView[MAIN_DATA_GROUP_SIZE];
    private final TextView[] mainDataUnit = new TextView[MAIN_DATA_GROUP_SIZE];

    private TextView latitudeView;
    private TextView longitudeView;
    private TextView altitudeView;
    private TextView bearingView;

    /**
     * -1 means the sensor is absent and no cell was assigned; updateDisplayUnits tests for a value
     * above 0 before touching the cell.
     */
    private int tempGroupIndex = -1;
    private int pressureGroupIndex = -1;
    private int humidityGroupIndex = -1;

    private TextView batteryStatusView;
    private TextView statusView;
    private TextView statusDescView;
    private TextView networkStatusView;
    /**
     * Loaded from the assets in onCreate and applied to every value text view and the calibrating
     * label.
     */
    private Typeface typeface;

    /**
     * Always this activity; used where an explicit context is passed to system services, dialogs
     * and intents.
     */
    private final Context activityContext;
    private final Handler handler;
    private final SettingsReceiver settingsReceiver;

    /**
     * Null until a resume passes every start gate; onPause checks for null before stopping it.
     */
    private AnimationDrawable logoAnimation;

    /**
     * Built lazily by startService(); it is both the bind target and the intent that the exit menu
     * item stops.
     */
    private Intent dataloggerServiceIntent;
    /**
     * Only logs the registration-complete action; registered with LocalBroadcastManager on each
     * gated resume.
     */
    private final BroadcastReceiver registrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            logger.d("Received org.sytabex.android.datalogger.action.GSM_REGISTRATION_COMPLETE");
        }
    };

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private DataloggerServiceImpl dataloggerService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            dataloggerService = ((DataloggerServiceImpl.LocalBinder) service).getService();
            // Registers this activity for readings and pushes the service's cached values to the
            // screen at once.
            notifyServiceReady();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            notifyServiceDisconnected();
            // Cleared after the notification so doUnbindService will not try to unregister from a
            // lost service.
            dataloggerService = null;
            Toast.makeText(MainActivity.this, R.string.service_disconnected,
                    Toast.LENGTH_SHORT).show();
        }
    };

    private Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Each non-null fix updates the views and is stored through SettingsManager, so a later start
     * can show it before a new fix arrives.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            logger.d("onLocationChanged; location=" + location);
            if (location != null) {
                updateLocationView(location);
                // The assignment updates the field and passes the same location to storage in one
                // step.
                SettingsManager.setLastLocation(lastLocation = location);
            }
        }
        @Override
        public void onProviderDisabled(final String provider) {
            logger.d("onProviderDisabled; provider=" + provider);
        }
        @Override
        public void onProviderEnabled(final String provider) {
            logger.d("onProviderEnabled; provider=" + provider);
        }
        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            logger.d("onStatusChanged; provider=" + provider + "; status=" + status);
        }
    };

    private final static long STATUS_UPDATE_INTERVAL = 5L * 60L * 1000L;

    /**
     * Requires dataloggerService to be set; it is called only from onServiceConnected, right after
     * that assignment.
     */
    private void notifyServiceReady() {
        logger.d("onServiceReady()");
        dataloggerService.registerServiceDataListener(this);
        updateDisplay();
    }

    private void notifyServiceDisconnected() {
        logger.d("onServiceDisconnected()");
    }

    /**
     * On accept, opens time verification as a fresh task and closes this screen. On decline,
     * closes this screen only.
     */
    private final Eula.EulaDispositionListener eulaDispositionListener = new Eula.EulaDispositionListener() {
        @Override
        public void onAccepted() {
            logger.d("onAccepted()");
            startActivity(buildTimeVerificationIntent());
            finish();
        }
        @Override
        public void onDeclined() {
            logger.d("onDeclined()");
            finish();
        }
    };

    /**
     * Runs before any lifecycle callback, so the location formatters exist before location updates
     * can arrive.
     */
    public MainActivity() {
        this.activityContext = this;
        this.handler = new Handler();
        this.settingsReceiver = new SettingsReceiver();

        latitudeFormatter = new DecimalFormat("##0.00000");
        longitudeFormatter = new DecimalFormat("###0.00000");
        altitudeFormatter = new DecimalFormat("##0.00");
        headingFormatter = new DecimalFormat("##0");
    }

    /**
     * Five decimals for coordinates, for example a latitude of 47.6062095 prints as "47.60621";
     * altitude has two decimals and heading none.
     */
    private final DecimalFormat latitudeFormatter;
    private final DecimalFormat longitudeFormatter;
    private final DecimalFormat altitudeFormatter;
    private final DecimalFormat headingFormatter;
    
    /**
     * Stays true until the first reading of any kind arrives; doFirstValue then hides the
     * calibrating label.
     */
    private boolean firstValue = true;
    
    /**
     * Read by the temperature and pressure callbacks when they format values; refreshed in
     * onCreate and updateDisplayUnits.
     */
    private boolean imperialUnits = false;

    /**
     * The service is started before it is bound, so it stays started on its own and outlives this
     * binding. BIND_AUTO_CREATE creates it if it is not yet running.
     */
    private void doBindService() {
        startService();
        isBound = bindService(dataloggerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The listener is removed before unbinding, so the service stops calling back into this
     * activity once it leaves the screen.
     */
    private void doUnbindService() {
        if (dataloggerService != null) dataloggerService.unregisterServiceDataListener(this);
        if (isBound) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // initialize runs before the layout is inflated; it may already start the service when the
        // enabled setting is on.
        super.onCreate(savedInstanceState);

        initialize();

        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer state; syncState sets the icon
        // to match the current state.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The font file must exist in the assets folder, because every value view below uses this
        // typeface.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Clockopia.ttf");

        final ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);

        final ViewGroup latLonLayout = (ViewGroup) mainLayout.findViewById(R.id.latlon_layout);

        latitudeView = (TextView) latLonLayout.findViewById(R.id.latitude_value);
        longitudeView = (TextView) latLonLayout.findViewById(R.id.longitude_value);

        final ViewGroup altHeadingLayout = (ViewGroup) findViewById(R.id.altitude_bearing_layout);

        altitudeView = (TextView) altHeadingLayout.findViewById(R.id.altitude_value);
        bearingView = (TextView) altHeadingLayout.findViewById(R.id.bearing_value);

        // Location views start with the placeholder and keep it until updateLocationView runs.
        latitudeView.setText(VALUE_UNAVAIL_INDICATOR);
        longitudeView.setText(VALUE_UNAVAIL_INDICATOR);
        altitudeView.setText(VALUE_UNAVAIL_INDICATOR);
        bearingView.setText(VALUE_UNAVAIL_INDICATOR);
 
        dataLayout[0] = (ViewGroup) findViewById(R.id.data_layout1);
        dataLayout[1] = (ViewGroup) findViewById(R.id.data_layout2);

        // Fall back to a single data layout when the second one is absent
        if (dataLayout[1] == null) dataLayout[1] = dataLayout[0];

        mainDataGroup[0] = (ViewGroup) dataLayout[0].findViewById(R.id.data_cell_1);
        mainDataGroup[1] = (ViewGroup) dataLayout[0].findViewById(R.id.data_cell_2);

        // When the fallback above applied, cells 3 and 4 are looked up inside the first layout.
        mainDataGroup[2] = (ViewGroup) dataLayout[1].findViewById(R.id.data_cell_3);
        mainDataGroup[3] = (ViewGroup) dataLayout[1].findViewById(R.id.data_cell_4);

        // Cell 0 is always the magnetic field; no sensor check is made for it.
        magfieldTextView = (TextView) mainDataGroup[0].findViewById(R.id.quantity_tv);
        magfieldTextView.setTypeface(typeface);

        // Only temperature and pressure format differently by unit; the unit labels themselves are
        // set later by updateDisplayUnits in onResume.
        imperialUnits = SettingsManager.getDisplayUnits() == SettingsManager.DISPLAY_UNITS_IMPERIAL;

        // For example, with temperature and humidity sensors but no pressure sensor: temperature
        // takes cell 1, humidity takes cell 2, pressureGroupIndex stays -1, and index ends at 3,
        // which reveals the second layout.
        int index = 1;
        final SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // SensorHelper resolves which sensor type id to look up; a null result leaves tempTextView
        // null, and updateDisplay tests that before forwarding values.
        Sensor tempSensor = sensorManager.getDefaultSensor(SensorHelper.resolveAmbientTemperatureId());
        if (tempSensor != null) {
            tempGroupIndex = index++;

            mainDataGroup[tempGroupIndex].setVisibility(View.VISIBLE);
            tempTextView = (TextView) mainDataGroup[tempGroupIndex].findViewById(R.id.quantity_tv);
            tempTextView.setTypeface(typeface);
            ((TextView) mainDataGroup[tempGroupIndex].findViewById(R.id.dimension_tv)).setText(R.string.label_dimension_temperature);
        }

        Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor != null) {
            pressureGroupIndex = index++;

            mainDataGroup[pressureGroupIndex].setVisibility(View.VISIBLE);
            pressureTextView = (TextView) mainDataGroup[pressureGroupIndex].findViewById(R.id.quantity_tv);
            pressureTextView.setTypeface(typeface);
            ((TextView) mainDataGroup[pressureGroupIndex].findViewById(R.id.dimension_tv)).setText(R.string.label_dimension_pressure);
        }

        Sensor humiditySensor = sensorManager.getDefaultSensor(SensorHelper.resolveRelativeHumidityId());
        if (humiditySensor != null) {
            humidityGroupIndex = index++;

            mainDataGroup[humidityGroupIndex].setVisibility(View.VISIBLE);
            humidityTextView = (TextView) mainDataGroup[humidityGroupIndex].findViewById(R.id.quantity_tv);
            humidityTextView.setTypeface(typeface);
            ((TextView) mainDataGroup[humidityGroupIndex].findViewById(R.id.units_tv)).setText(R.string.label_humidity);
            ((TextView) mainDataGroup[humidityGroupIndex].findViewById(R.id.dimension_tv)).setText(R.string.label_dimension_humidity);
        }

        calibratingTextView = (TextView) findViewById(R.id.calibrating_label);
        calibratingTextView.setTypeface(typeface);

        // index starts at 1 because cell 0 always holds the magnetic field, so each sensor found
        // takes the next free cell (1, 2, 3). Only once index passes 2 does the second data layout
        // hold a used cell. With only a temperature sensor, index ends at 2 and layout 2 stays
        // hidden.
        if (index > MAIN_DATA_GROUP_SIZE / DATA_LAYOUT_GROUP_SIZE) {
            dataLayout[1].setVisibility(View.VISIBLE);
        }
        
       // Runs after all views exist, because a known last location is drawn straight into the
       // location views.
       postUI_Initialization();
    }

    /**
     * Logs diagnostics in debug mode, creates the external storage paths, and, only when the
     * service is already enabled, starts it and begins Play Services registration. On a first run
     * the enabled flag is set later, in onResume, after every start gate passes.
     */
    private void initialize() {
        final boolean isServiceEnabled = SettingsManager.isServiceEnabled();

        logger.d("initialize(): *** STARTING; serviceEnabled=" + isServiceEnabled);

        if (logger.isDebug()) {
            final Properties props = System.getProperties();
            final Iterator<Object> itr = props.keySet().iterator();
            while (itr.hasNext()) {
                final String key = (String) itr.next();
                logger.d(key + ": " + props.getProperty(key));
            }
            final List<Sensor> unmodifiable = ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL);
            // The sensor list is copied into an ArrayList, so the sort works on the copy and not
            // on the list the system returned.
            final ArrayList<Sensor> list = new ArrayList<Sensor>(unmodifiable);
            Collections.sort(list, new Comparator<Sensor>() {
                @Override
                public int compare(Sensor lhs, Sensor rhs) {
                    // Sorts by numeric sensor type so the logged sensor list comes out in type
                    // order.
                    return Integer.valueOf(lhs.getType()).compareTo(Integer.valueOf(rhs.getType()));
                }
            });
            for (Sensor sensor : list) {
                logger.d("type=" + sensor.getType() + "; name=" + sensor.getName());
            }
        }

        // Runs on every create, whether or not the service is enabled.
        ConfigManager.createExternalStoragePaths();

        if (!SettingsManager.isServiceEnabled()) {
            logger.d("initialize(): *** COMPLETED");
        } else {
            startService();

            // Check device for Play Services APK. If check succeeds, proceed with
            //  GCM registration.
            if (checkPlayServices()) {
                // Start IntentService to register this application with GCM.
                Intent intent = new Intent(this, GMSRegistrationIntentService.class);
                startService(intent);
            }

            logger.d("initialize(): *** COMPLETED");
        }
    }

    /**
     * Requests location updates from the best enabled fine-accuracy provider and shows a first
     * location. locationManager is assigned before any early return, so onDestroy can call
     * removeUpdates on it.
     */
    private void postUI_Initialization() {
        logger.d("postUI_Initialization(): *** STARTED");
        locationManager = (LocationManager) activityContext.getSystemService(Context.LOCATION_SERVICE);

        if (DEBUG) {
            final List<String> providerNames = locationManager.getAllProviders();
            for (String provider : providerNames) {
                logger.d("provider=" + provider);
            }
        }

        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

        // enabledOnly true makes this null when no suitable provider is turned on; the method then
        // returns and no updates are requested.
        final String locationProvider = locationManager.getBestProvider(criteria, true /* enabledOnly */);

        logger.d("locationProvider=" + locationProvider);

        if (locationProvider == null) return;

        // Without either location permission, the method returns before requesting updates and
        // reading the last known location. Location views then keep showing "---".
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager.requestLocationUpdates(locationProvider,
                minTimeLocationUpdates, minDistanceLocationUpdates, locationListener);

        lastLocation = locationManager.getLastKnownLocation(locationProvider);

        // When there is no fresh last-known fix, the location saved earlier is only displayed and
        // is not stored again. When there is a fresh fix, it goes through the listener, which both
        // displays and stores it.
        if (lastLocation == null) {
            lastLocation = SettingsManager.getLastLocation();
            if (lastLocation != null) updateLocationView(lastLocation);
        } else {
            locationListener.onLocationChanged(lastLocation);
        }
        logger.d("postUI_Initialization(): *** COMPLETED");
    }
    
    /**
     * Works once per activity instance: the intent is built and the service started only while
     * dataloggerServiceIntent is null. After that, later calls from initialize or doBindService do
     * nothing.
     */
    private void startService() {
        if (DEBUG) logger.d("startService(): *** STARTING");
        if (dataloggerServiceIntent == null) {
            // The single-argument startService call below is Context.startService(Intent), not a
            // recursive call to this method.
            dataloggerServiceIntent = DataloggerServiceImpl.getServiceIntent(this, "DataloggerMainActivity");
            // Start the service using startService just in case it's not already running
            startService(dataloggerServiceIntent);

            if (DEBUG) logger.d("startService(): *** COMPLETED");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        final boolean isAvailable = resultCode == ConnectionResult.SUCCESS;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                logger.i("This device is not supported.");
                finish();
            }
        }
        return isAvailable;
    }

    /**
     * Pushes the service's cached readings through the same callbacks used for live data; null
     * entries are skipped. Temperature, pressure and humidity are forwarded only when their cell
     * was set up, because those callbacks write to their views without a null check.
     */
    private void updateDisplay() {
        final DataloggerServiceImpl.LastSensorValues lastSensorValues = dataloggerService.getLastSensorValues();
        if (lastSensorValues.magFieldStrength != null)
                onNewMagneticFieldStrength(lastSensorValues.magFieldStrength.floatValue());
        if (tempTextView != null)
                if (lastSensorValues.tempC != null) onNewAmbientTemperature(lastSensorValues.tempC.floatValue());
        if (pressureTextView != null)
                if (lastSensorValues.pressureMb != null) onNewAmbientPressure(lastSensorValues.pressureMb.floatValue());
        if (humidityTextView != null)
                if (lastSensorValues.humidity != null) onNewRelativeHumidity(lastSensorValues.humidity.floatValue());
    }

    private void updateStatusView(final int resid, final String description) {
        statusView.setText(resid);
        if (description == null) {
            statusDescView.setText("");
            statusDescView.setVisibility(View.GONE);
        } else {
            statusDescView.setText(description);
            statusDescView.setVisibility(View.VISIBLE);
        }
    }

    private void updateBatteryStatusView(final int batteryStatus, final int batteryLevel,
            final int batteryPluggedState) {
        final StringBuilder sb = new StringBuilder(String.valueOf(batteryLevel)).append('%').append(' ');
        String label = null;
        switch (batteryStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                label = "charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                label = "discharging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                label = "full";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                label = "not charging";
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                label = "unknown";
                break;
        }
        sb.append('(').append(label);
        label = null;
        switch (batteryPluggedState) {
            case 0:
                label = null;
                break;
            case BatteryManager.BATTERY_PLUGGED_AC:
                label = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                label = "USB";
                break;
        }
        if (label != null) sb.append('/').append(label);
        sb.append(')');
        batteryStatusView.setText(sb.toString());
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRestart() {
        logger.d("onRestart");
        super.onRestart();
    }

    /**
     * Checks the start gates in order: EULA, time check, account registration, then an available
     * location provider. Only the first failing gate acts. The last branch runs only when every
     * gate passes.
     */
    @Override
    protected void onResume() {
        logger.d("onResume");
        super.onResume();
        isVisible = true;
        // The EULA dialog's listener decides what happens next; this resume does nothing more.
        if (!Eula.isEulaAccepted(this)) {
            Eula.showEula(this, R.string.eula_title, R.string.eula_text,
                    R.string.eula_accept, R.string.eula_refuse, eulaDispositionListener);
        } else if (!SettingsManager.isTimeCheckCompleted()) {
            // Each redirect clears the task and also finishes this activity, so Back does not
            // return to an unready main screen.
            startActivity(buildTimeVerificationIntent());
            finish();
        } else if (!AccountManager.isRegistered()) {
            startActivity(buildRegistrationIntent());
            finish();
        } else if (LocationManagerUtil.getAvailableLocationProvider() == null) {
            // Not cancelable, so the user must pick a button. OK opens location settings and
            // leaves this activity in place; returning triggers onResume again, which rechecks
            // every gate. Exit finishes the activity.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setTitle(R.string.title_location_services);
            builder.setMessage(R.string.content_location_services);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.label_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finish();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            logger.d("All start condition have been met; setServiceEnabled(true)");
            // Storing the flag makes the next onCreate's initialize start the service and Play
            // Services registration on its own.
            SettingsManager.setServiceEnabled(true);
            // Binding happens on each resume that passes the gates; doUnbindService in onStop
            // undoes it.
            doBindService();
            // This receiver is registered on every resume that passes the gates and unregistered in
            // onPause.
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationBroadcastReceiver,
                    new IntentFilter("org.sytabex.android.datalogger.action.GSM_REGISTRATION_COMPLETE"));
            final ImageView img = (ImageView) findViewById(R.id.logo_view);
            img.setBackgroundResource(R.drawable.logo_anim);
            logoAnimation = (AnimationDrawable) img.getBackground();
            // The animation start is queued on the view's message queue rather than run inline
            // during onResume.
            img.post(new Runnable() {
                @Override
                public void run() {
                    logoAnimation.start();
                }
            });
            // Refreshes the unit labels on each resume. The settings receiver is unregistered
            // while the activity is stopped, so a unit change made then would otherwise go
            // unnoticed.
            updateDisplayUnits();
        }
    }

    private Intent buildTimeVerificationIntent() {
        final Intent intent = new Intent(this, TimeVerificationActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the current task's activities, so the target
        // becomes the root of a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private Intent buildRegistrationIntent() {
        final Intent intent = new Intent(this, RegistrationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public void onPause() {
        logger.d("onPause");
        super.onPause();
        isVisible = false;
        if (logoAnimation != null) logoAnimation.stop();
        // Pairs with the local registration made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationBroadcastReceiver);
    }

    @Override
    protected void onStop() {
        logger.d("onStop");
        super.onStop();
        // Pairs with the registration in onStart; onStop then unbinds the service.
        unregisterReceiver(settingsReceiver);
        doUnbindService();
    }

    @Override
    public void onDestroy() {
        logger.d("onDestroy");
        super.onDestroy();
        // Stops location callbacks once the activity is gone; locationManager is set in
        // postUI_Initialization during onCreate.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onRestoreInstanceState(final Bundle state) {
        logger.d("onRestoreInstanceState()");
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        logger.d("onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        logger.d("onConfigurationChanged()");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        logger.d("onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Help, settings, logging and about open their screens. Exit stops the service and finishes.
     * Any other item goes to the superclass. A started service that is still bound keeps running
     * until it is also unbound, which happens here in onStop as the activity finishes.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        logger.d("onOptionsItemSelected: menuItem.title=" + menuItem.getTitle());
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_logging:
                startActivity(new Intent(this, LogMessageActivity.class));
                break;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.menu_exit:
                stopService(dataloggerServiceIntent);
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    /**
     * Only the map item opens a screen, but the drawer closes for every item, and returning true
     * marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_map:
                startActivity(new Intent(activityContext, MapsActivity.class));
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        logger.d("onCreateActionMode: actionMode.title=" + actionMode.getTitle());
        actionMode.getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        logger.d("onPrepareActionMode: actionMode.title=" + actionMode.getTitle());
        // False tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        logger.d("onActionItemClicked: actionMode.title=" + actionMode.getTitle());
        logger.d("onActionItemClicked: menuItem.title=" + menuItem.getTitle());
        switch (menuItem.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_logging:
                startActivity(new Intent(this, LogMessageActivity.class));
                break;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.menu_exit:
                stopService(dataloggerServiceIntent);
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        logger.d("onDestroyActionMode: actionMode.title=" + actionMode.getTitle());
    }

    /**
     * Does nothing if the views have not been looked up yet. Coordinates and bearing get a degree
     * sign and altitude an "m" suffix, so a latitude of 47.6062095 shows as "47.60621°". A fix
     * without bearing shows the placeholder.
     */
    private void updateLocationView(final Location location) {
        if (latitudeView != null) {
            latitudeView.setText(latitudeFormatter.format(location.getLatitude()) + '\u00B0');
            longitudeView.setText(longitudeFormatter.format(location.getLongitude()) + '\u00B0');
            altitudeView.setText(altitudeFormatter.format(location.getAltitude()) + 'm');
            if (location.hasBearing()) {
                bearingView.setText(headingFormatter.format(location.getBearing()) + '\u00B0');
            } else {
                bearingView.setText(VALUE_UNAVAIL_INDICATOR);
            }
        }
    }

    @Override
    public void onNewMagneticFieldStrength(double value) {
        doFirstValue();
        magfieldTextView.setText(magFieldFormatter.format(value));
    }

    @Override
    public void onNewAmbientTemperature(double value) {
        doFirstValue();
        // Celsius to Fahrenheit as 1.8 * C + 32, for example 20 gives 68.0 and prints as "68.0".
        tempTextView.setText(tempFormatter.format(imperialUnits ? 1.8 * value + 32 : value));
    }

    @Override
    public void onNewAmbientPressure(double value) {
        doFirstValue();
        if (imperialUnits) {
            // millibars to inches of mercury
            pressureTextView.setText(pressureFormatterInHg.format(value / 33.8638866667));
        } else {
            pressureTextView.setText(pressureFormatterMb.format(value));
        }
    }

    @Override
    public void onNewRelativeHumidity(double value) {
        doFirstValue();
        // Humidity reuses the one-decimal temperature format, so 45.67 shows as "45.7".
        humidityTextView.setText(tempFormatter.format(value));
    }

    /**
     * Hides the calibrating label the first time any reading arrives; later calls only test the
     * flag.
     */
    private void doFirstValue() {
        if (firstValue) {
            calibratingTextView.setVisibility(View.GONE);
            firstValue = false;
        }
    }

    /**
     * Re-reads the unit setting and relabels the temperature and pressure cells that exist. Values
     * already on screen keep their old units until the next reading of that kind arrives. The test
     * for an index above 0 skips absent sensors, whose index is -1.
     */
    private final void updateDisplayUnits() {
        imperialUnits = SettingsManager.getDisplayUnits() == SettingsManager.DISPLAY_UNITS_IMPERIAL;
        if (imperialUnits) {
            if (tempGroupIndex > 0) ((TextView) mainDataGroup[tempGroupIndex]
                    .findViewById(R.id.units_tv)).setText(R.string.label_degrees_F);
            if (pressureGroupIndex > 0) ((TextView) mainDataGroup[pressureGroupIndex]
                    .findViewById(R.id.units_tv)).setText(R.string.label_pressure_inhg);
        } else {
            if (tempGroupIndex > 0) ((TextView) mainDataGroup[tempGroupIndex]
                    .findViewById(R.id.units_tv)).setText(R.string.label_degrees_C);
            if (pressureGroupIndex > 0) ((TextView) mainDataGroup[pressureGroupIndex]
                    .findViewById(R.id.units_tv)).setText(R.string.label_pressure_mb);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered with the system context, not LocalBroadcastManager, so it receives global
        // broadcasts until onStop unregisters it.
        registerReceiver(settingsReceiver, settingsReceiver.getIntentFilter());
    }

    /**
     * A non-static inner class, so a units-changed broadcast relabels this activity's cells
     * directly through updateDisplayUnits.
     */
    class SettingsReceiver extends BroadcastReceiver {
        private final IntentFilter intentFilter = new IntentFilter("org.sytabex.android.action.DISPLAY_UNITS_CHANGED");

        public IntentFilter getIntentFilter() {
            return intentFilter;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (logger.isDebug()) logger.d("onReceive: action=" + action);
            if (action.equals("org.sytabex.android.action.DISPLAY_UNITS_CHANGED")) {
                updateDisplayUnits();
            }
        }
    }
}
