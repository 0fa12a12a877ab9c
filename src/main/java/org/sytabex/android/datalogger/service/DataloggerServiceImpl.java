/*
 * Runs a long-lived Android service that samples the magnetic field, pressure, temperature and
 * humidity sensors, tracks location, queues observations on a StorageWorker thread, and schedules
 * bulk uploads and remote settings refreshes with alarms. The first onStartCommand calls
 * initialize, which reads settings, starts the workers, registers receivers and sensors, and sets
 * the refresh alarm; a session-start record is then queued through put. Broadcast receivers keep
 * the battery and network fields of the shared ServiceStatus current, and isClearToSend reads
 * them. Clients bind either in-process through LocalBinder or across processes through the AIDL
 * stub. onDestroy undoes the registrations and terminates the workers.
 */
package org.sytabex.android.datalogger.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import java.util.Date;
import java.util.List;

import org.sytabex.android.datalogger.AppManager;
import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.datalogger.R;
import org.sytabex.android.datalogger.logging.LogMessageManager;
import org.sytabex.android.datalogger.logging.model.LogMessage;
import org.sytabex.android.datalogger.model.RawObservationData;
import org.sytabex.android.datalogger.model.StatusNormalSessionStart;
import org.sytabex.android.datalogger.remote.DataloggerService;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.util.logging.Logger;

/**
 * Receives readings from MeasuringSensorEventListener through the SensorDataListener callbacks,
 * and overrides isWiFiConnected, isClearToSend and restartStorageWorker for the other two
 * interfaces it implements.
 */
public class DataloggerServiceImpl extends Service
		implements MeasuringSensorEventListener.SensorDataListener,
				StorageWorker.StorageWorkerController, SettingsHelper {

	/**
	 * Broadcast action of the remote settings alarm. The PendingIntent that is set and the one
	 * later cancelled are both built from this action, so the cancel matches the alarm that was
	 * set.
	 */
	public static final String ACTION_UPDATE_REMOTE_SETTINGS = "org.sytabex.android.action.UPDATE_REMOTE_SETTINGS";
	/**
	 * Broadcast action of the repeating upload alarm; each delivery makes BulkUploadReceiver start
	 * a BulkUploadWorker unless one is still running.
	 */
	public static final String ACTION_UPLOAD_DATA            = "org.sytabex.android.action.UPLOAD_DATA";

	public static final String DATALOGGER_SERVICE_INTENT = "org.sytabex.service.DATALOGGER";

	public static final String NOTIFY_DATALOGGER_SERVICE_UNAVAILABLE = "org.sytabex.android.NOTIFY_DATALOGGER_SERVICE_UNAVAILABLE";
	/**
	 * Sent after every battery or connectivity broadcast, and when checkNetworkConnectivity sees
	 * the network state change; listeners may then call getServiceStatus for a fresh snapshot.
	 */
	public static final String NOTIFY_DATALOGGER_SERVICE_STATUS_UPDATE = "org.sytabex.android.NOTIFY_DATALOGGER_SERVICE_STATUS_UPDATE";

	/**
	 * Milliseconds per minute; turns minute-based settings into alarm intervals, e.g. an upload
	 * interval of 15 gives 900000 ms.
	 */
	private static final int ONE_MINUTE = 60000;

	/**
	 * Latest reading of each sensor as a boxed Float; each field stays null until its sensor has
	 * reported once.
	 */
	public static class LastSensorValues {
		public Float magFieldStrength;
		public Float tempC;
		public Float pressureMb;
		public Float humidity;
	}

	/**
	 * Builds an explicit start intent with no action, tagged with a client name that
	 * onStartCommand logs and passes to initialize.
	 */
	public static Intent getServiceIntent(Context context, String client) {
		Intent intent = new Intent(context, DataloggerServiceImpl.class);
		intent.putExtra("client", client);
		return intent;
	}

	/**
	 * Sampling value passed to getSensorDelay for every sensor registration; on releases older
	 * than Gingerbread, SENSOR_DELAY_NORMAL replaces it.
	 */
	private static final int WISHFUL_SENSOR_DELAY = 1000;
	public static final float DEFAULT_MIN_DISTANCE_LOCATION_UPDATES = 10f; // 10meters
	/**
	 * Five minutes, 300000 ms; together with the 10 m distance this forms the location update
	 * request made in configureLocationManager.
	 */
	public static final long DEFAULT_MIN_TIME_LOCATION_UPDATES = 5 * ONE_MINUTE;

	private static final Logger logger = Logger.getLogger(DataloggerServiceImpl.class);

	private final Context serviceContext = this;

	/**
	 * Set at the end of initialize. Later onStartCommand calls skip setup once it is set, and
	 * onDestroy uses it to decide whether receivers and workers exist.
	 */
	private boolean initialized = false;
	/**
	 * Written only by the bind and unbind callbacks, and read only for logging in the battery
	 * receiver.
	 */
	private boolean isClientBound = false;

	/**
	 * Handed to clients whose bind intent has no action, giving them direct access to this
	 * instance.
	 */
	private final IBinder localBinder = new LocalBinder();

	public boolean hourlyAlarm = false;

	private long minTimeLocationUpdates = DEFAULT_MIN_TIME_LOCATION_UPDATES;
	private float minDistanceLocationUpdates = DEFAULT_MIN_DISTANCE_LOCATION_UPDATES;

	private ConnectivityManager connectivityManager;
	private SensorManager sensorManager;
	private LocationManager locationManager;
	private Location lastLocation;

	/**
	 * Shared mutable status: the receivers update the battery and network fields, the power and
	 * network checks read them, and getServiceStatus hands out clones.
	 */
	private final ServiceStatus status = new ServiceStatus();

	private StorageWorker storageWorker;
	/**
	 * Thread running the current storageWorker at one step above normal priority.
	 */
	private Thread storageWorkerThread;

	private BulkUploadWorker uploadWorker;

	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();

		logger.d("*** onCreate(): STARTING");

		logger.d("*** onCreate(): ENDING");
	}

	/**
	 * Runs setup only on the first start; later starts only log. The notification manager is
	 * fetched after initialize, and the session record is posted last, because put needs the
	 * storage worker and postNormalSessionStart needs the sensor manager, both created in
	 * initialize. START_STICKY asks the system to recreate the service after it is killed and to
	 * call this method again with a null intent, which the client lookup tolerates.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String client = null;
		if (intent != null) client = intent.getStringExtra("client");

		if (logger.isDebug()) {
			logger.d("*** onStartCommand(): STARTING; initialized=" + initialized);
			logger.d("*** onStartCommand(): intent=" + intent);
			logger.d("*** onStartCommand(): client=" + client);
			logger.d("*** onStartCommand(): flags=" + flags);
			logger.d("*** onStartCommand(): startId=" + startId);

			LogMessageManager.add(new LogMessage("onStartCommand: client=" + client));
		}

		if (!initialized) {
			initialize(client);
			notificationManager = (NotificationManager) 
					getSystemService(NOTIFICATION_SERVICE);
			postNormalSessionStart();
			logger.d("*** onStart(): ENDING");
		}

		return Service.START_STICKY;
	}

	/**
	 * The client name is not used here. Settings and system services are read first because the
	 * checks and workers that follow use connectivityManager, sensorManager and the status codes.
	 * The flag is set only after every step has run.
	 */
	private void initialize(String client) {

		// Session start time; postNormalSessionStart also writes it into the session record as the
		// acquisition time.
		status.startTime = TimeManager.currentTimeMillis();

		// Runs before the storage worker is started.
		ConfigManager.createExternalStoragePaths();

		status.powerUsageCode = SettingsManager.getPowerUsageCode();
		status.minBatteryLevel = SettingsManager.getMinBatteryLevel();
		status.networkUsageCode = SettingsManager.getNetworkUsageCode();

		this.connectivityManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		this.sensorManager = 
				(SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Calls stopSelf when no location provider is available; initialize still runs to the end
		// after that.
		configureLocationManager();

		// Needs connectivityManager, which is assigned just above.
		checkNetworkConnectivity();

		startStorageWorker();

		startUploadWorker();

		registerBroadcastReceivers();

		configRemoteSettingsUpdaterAlarm();

		registerSensorListeners();

		initialized = true;
	}

	/**
	 * Registers four receivers; onDestroy unregisters the same four, so a receiver added here
	 * needs a matching unregister there. Because the battery broadcast is sticky, registering for
	 * it delivers the current battery state right away instead of waiting for the next change.
	 */
	private void registerBroadcastReceivers() {

		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(resourcesReceiver, filter);

		filter = new IntentFilter(ACTION_UPDATE_REMOTE_SETTINGS);
		registerReceiver(remoteSettingsUpdateReceiver, filter);

		filter = new IntentFilter(ACTION_UPLOAD_DATA);
		registerReceiver(bulkUploadReceiver, filter);

		filter = new IntentFilter("org.sytabex.android.action.UPLOAD_INTERVAL_CHANGED");
		filter.addAction("org.sytabex.android.action.SENSOR_LISTENER_CALIBRATED");
		registerReceiver(settingsUpdatedReceiver, filter);
	}

	/**
	 * Queues a record marking the start of a normal session, with the station, sensor, stored
	 * location and start time. Duration and period are zero, and a sensor name is null when the
	 * device lacks that sensor.
	 */
	private void postNormalSessionStart() {

		StatusNormalSessionStart session = new StatusNormalSessionStart();

		session.setStationId(SettingsManager.getStationId());
		session.setSensorId(SettingsManager.getSensorId());
		session.setLocation(SettingsManager.getLastLocation());
		session.setAcquisitionTime(status.startTime);
		session.setAcquisitionDuration(0);
		session.setAcquisitionPeriod(0);
		Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		session.setMagneticSensorName(magneticSensor == null ? null : magneticSensor.getName());
		Sensor temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		session.setTemperatureSensorName(temperatureSensor == null ? null : temperatureSensor.getName());
		Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		session.setPressureSensorName(pressureSensor == null ? null : pressureSensor.getName());
		pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		session.setPressureSensorName(pressureSensor == null ? null : pressureSensor.getName());

		put(session);
	}

	/**
	 * Picks a provider through LocationManagerUtil. When there is none, it opens the location
	 * settings screen if GPS is off and then stops the service. Otherwise it requests periodic
	 * updates and seeds lastLocation.
	 */
	private void configureLocationManager() {

		locationManager = (LocationManager) serviceContext.getSystemService(Context.LOCATION_SERVICE);

		if (logger.isDebug()) {
			final List<String> allProviders = locationManager.getAllProviders();
			for (final String provider : allProviders)
				logger.d("provider=" + provider);
		}

		final String locationProvider = LocationManagerUtil.getAvailableLocationProvider();
		if (logger.isDebug()) logger.d("locationProvider=" + locationProvider);

		if (locationProvider == null) {

			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context,
				// which has no task of its own.
				final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			stopSelf();

		} else {

			// Uses the five-minute and ten-meter thresholds held in the fields, which are set to
			// the defaults above.
			locationManager.requestLocationUpdates(
					locationProvider, 
					minTimeLocationUpdates, 
					minDistanceLocationUpdates, locationListener);

			// Reads the last known location only when fine or coarse permission is granted. If the
			// provider has none, the location saved in settings is used; the listener call stores
			// it and ignores a null.
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				lastLocation = locationManager.getLastKnownLocation(locationProvider);
				if (lastLocation == null)
					lastLocation = SettingsManager.getLastLocation();
				locationListener.onLocationChanged(lastLocation);
			}

		}
	}

	/**
	 * Cleanup runs in a fixed order: the notification is cancelled and sensor and location updates
	 * are dropped even for a service that was never started, while receivers and workers are
	 * released only after setup has run.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		logger.d("*** onDestroy()");

		if (notificationManager != null)
			notificationManager.cancel(R.string.service_started);

		unregisterSensorListeners();

		if (locationManager != null)
			locationManager.removeUpdates(locationListener);

		// a service only bound, never started, registered no receivers and has no workers
		if (!initialized)
			return;

		unregisterReceiver(settingsUpdatedReceiver);
		unregisterReceiver(bulkUploadReceiver);
		unregisterReceiver(remoteSettingsUpdateReceiver);
		unregisterReceiver(resourcesReceiver);

		// Workers are terminated and their references cleared, so later put calls are dropped
		// rather than reaching a stopped worker.
		if (uploadWorker != null) {
			uploadWorker.terminate();
			uploadWorker = null;
		}

		if (storageWorker != null) {
			storageWorker.terminate();
			storageWorker = null;
		}

	} // onDestroy()

	/**
	 * Chooses the binder from the intent action. An intent without an action, such as the one
	 * getServiceIntent builds, gets the in-process LocalBinder; any other intent gets the AIDL
	 * stub, which works across processes.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		logger.d("*** onBind()");

		if (logger.isDebug()) {
			logger.d("*** onBind(): action=" + intent.getAction());
			logger.d("*** onBind(): toString=" + intent.toString());
		}

		isClientBound = true;

		return 
				(intent.getAction() == null) ?
						localBinder : remoteBinder;
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (logger.isDebug()) {
			logger.d("*** onUnbind(): action=" + intent.getAction());
			logger.d("*** onUnbind(): toString=" + intent.toString());
		}

		isClientBound = false;

		return true; // used later when rebinding
	}

	/**
	 * Only logs the rebinding intent; no state changes.
	 */
	@Override
	public void onRebind(Intent intent) {

		logger.d("*** onRebind()");

		super.onRebind(intent);

		if (logger.isDebug()) {
			logger.d("*** onUnbind(): action=" + intent.getAction());
			logger.d("*** onUnbind(): toString=" + intent.toString());
		}
	}

	/**
	 * Configuration changes are only logged; no field depends on them.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		logger.d("*** onConfigurationChanged()");
	}

	@Override
    public void onLowMemory() {

        logger.d("*** onLowMemory()");

        super.onLowMemory();
    }

	/**
	 * Stores the network state from AppManager plus the Wi-Fi and mobile connection flags. A
	 * status update is broadcast only when the new state differs from the one held before the
	 * call. A missing NetworkInfo counts as not connected.
	 */
	private void checkNetworkConnectivity() {

		NetworkInfo.State ns = this.status.networkState;

		this.status.networkState = AppManager.getNetworkState();

		{
			NetworkInfo wifiInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			this.status.wifiConnected = (wifiInfo == null) ? false : wifiInfo.isConnected();
			this.status.mobileConnected = (mobileInfo == null) ? false : mobileInfo.isConnected();
		}

		if (ns != this.status.networkState)
			sendBroadcast(new Intent(NOTIFY_DATALOGGER_SERVICE_STATUS_UPDATE));
	}

	/**
	 * Returns the flag kept current by checkNetworkConnectivity and the connectivity receiver.
	 */
	@Override
	public boolean isWiFiConnected() {

		return this.status.wifiConnected;
	}

	/**
	 * True only when both the power rule and the network rule allow sending. Example: power code 0
	 * with level 45 above a minimum of 30 passes, but network code 1 with Wi-Fi down still gives
	 * false.
	 */
	@Override
	public boolean isClearToSend() {

		return isPowerUsageEnabled() && isNetworkUsageEnabled();
	}

	/**
	 * Maps the power usage code to a rule: 0 needs the battery level above the minimum, 1 needs
	 * the battery to be charging, 2 needs AC power, and any other code refuses. Example: code 0
	 * with level 30 and minimum 30 gives false, because the comparison is strict.
	 */
	private boolean isPowerUsageEnabled() {

		boolean isEnabled;

		switch (this.status.powerUsageCode) {

		case 0:
			isEnabled = (status.batteryLevel > status.minBatteryLevel);
			break;

		case 1:
			isEnabled = (status.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING);
			break;

		case 2:
			isEnabled = (status.batteryPlugged == BatteryManager.BATTERY_PLUGGED_AC);
			break;

		default:
			isEnabled = false;
			break;
		}

		return isEnabled;
	}

	/**
	 * Code 0 allows any connection, mobile or Wi-Fi; code 1 allows Wi-Fi only; any other code
	 * leaves the result false.
	 */
	private boolean isNetworkUsageEnabled() {

		boolean isEnabled = false;

		switch (status.networkUsageCode) {

		case 0:
			isEnabled = status.mobileConnected || status.wifiConnected;
			break;
		case 1:
			isEnabled = status.wifiConnected;
			break;
		}

		return isEnabled;
	}

	/**
	 * Runs after each remote settings update. It stops if the app version or the required version
	 * is negative. It posts a notification only when the installed version code is below the
	 * required one, e.g. 12 against 14; tapping the notification opens the app's store page and
	 * dismisses it.
	 */
	private void checkNewSettings() {

		int versionCode = AppManager.getAppVersionCode();
		if (versionCode < 0) {
			logger.e("versionCode < 0");
			return;
		}

		int remoteRequiredVersion = SettingsManager.getRemoteRequiredVersion();
		if (remoteRequiredVersion < 0) {
			logger.e("remoteRequiredVersion < 0");
			return;
		}

		if (logger.isDebug()) {
			logger.d("versionCode=" + versionCode);
			logger.d("remoteRequiredVersion=" + remoteRequiredVersion);
		}

		if (versionCode < remoteRequiredVersion) {

			Intent intent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://play.google.com/store/apps/details?id=" + serviceContext.getApplicationInfo().packageName));
			// Request code 0 and no flags, so an existing matching PendingIntent is reused.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.app_icon)
					.setContentTitle(getString(R.string.new_version_required))
					.setContentText(getString(R.string.new_version_required_message))
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);

			notificationManager.notify(0, mBuilder.build());
		}
	}

	/**
	 * Schedules the next remote settings refresh. With no stored update time, it fires
	 * ConfigManager.ONE_SECOND from now; otherwise it fires at the last update plus the period,
	 * pulled forward to now plus one second if that time is already past. Example: last update at
	 * 10:00, a one-hour period and now 12:00 give 11:00, which is past, so the alarm fires just
	 * after 12:00.
	 */
	private void configRemoteSettingsUpdaterAlarm() {

		long currentTime = System.currentTimeMillis();
		long updatePeriod = SettingsManager.getUpdatePeriod();
		long lastUpdateTime = SettingsManager.getLastUpdateTime();

		long nextUpdateTime = (lastUpdateTime == 0) ? currentTime + ConfigManager.ONE_SECOND : lastUpdateTime + updatePeriod;
		if (nextUpdateTime < currentTime)
			nextUpdateTime = currentTime + ConfigManager.ONE_SECOND;

		PendingIntent pendingIntent = buildRemoteSettingsUpdaterPendingIntent();

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancelling first replaces any earlier alarm for the same intent. RTC does not wake the
		// device, so a sleeping device delivers the alarm when it wakes.
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC, nextUpdateTime, pendingIntent);

		if (logger.isDebug()) {
			logger.d("updatePeriod=" + updatePeriod);
			logger.d("currentTime=" + new Date(currentTime));
			logger.d("lastUpdateTime=" + new Date(lastUpdateTime));
			logger.d("nextUpdateTime=" + new Date(nextUpdateTime));
		}
	}

	/**
	 * Matches the alarm set above because it builds an equal PendingIntent.
	 */
	private void cancelRemoteSettingsUpdaterAlarm() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(buildRemoteSettingsUpdaterPendingIntent());
	}

	private PendingIntent buildRemoteSettingsUpdaterPendingIntent() {
		Intent intent = new Intent(ACTION_UPDATE_REMOTE_SETTINGS);
		return PendingIntent.getBroadcast(this, 0, intent, 0);
	}

	/**
	 * Creates a fresh StorageWorker and thread on each call and overwrites the held references. An
	 * interval of 0 enables the worker's own upload handling.
	 */
	private void startStorageWorker() {

		int dataUploadInterval = SettingsManager.getDataUploadInterval();

		// spawn StorageWorker

		this.storageWorker = new StorageWorker(this);
		
		// an upload interval of 0 lets the StorageWorker drive uploads itself
		if (dataUploadInterval == 0) {
			storageWorker.enableUploadWorker(true);
			logger.i("StorageWorker configured with UploadWorker");
		}

		this.storageWorkerThread = new Thread(this.storageWorker, "StorageWorker");
		this.storageWorkerThread.setPriority(Thread.NORM_PRIORITY + 1);
		this.storageWorkerThread.start();

		if (logger.isDebug()) logger.d("*** Started StorageWorker");
	}

	/**
	 * Reads the same upload interval as startStorageWorker. A nonzero interval, in minutes, starts
	 * a BulkUploadWorker at once and sets a repeating alarm; e.g. 30 becomes 1800000 ms.
	 */
	private void startUploadWorker() {

		int dataUploadInterval = SettingsManager.getDataUploadInterval();

		if (logger.isDebug())
			logger.d("startUploadWorker.dataUploadInterval=" + dataUploadInterval);

		if (dataUploadInterval == 0) {
			// no bulk uploads: the alarm of an earlier nonzero interval is cancelled
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(
					PendingIntent.getBroadcast(this, 0, new Intent(ACTION_UPLOAD_DATA), 0));
			return;
		}

		long intervalInMillisecs = dataUploadInterval * ONE_MINUTE;

		if (logger.isDebug()) logger.d("intervalInMillisecs=" + intervalInMillisecs);

		// spawn BulkUploadWorker
		{
			logger.i("Spawning BulkUploadWorker; time=" + new Date());

			this.uploadWorker = new BulkUploadWorker(this);
			new Thread(this.uploadWorker, "BulkUploadWorker").start();
		}

		// Schedule the upload alarm at the specified interval
		{
			Intent intent = new Intent(ACTION_UPLOAD_DATA);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			// A trigger time of 3000 ms after the epoch is already past, so the first alarm fires
			// right away. Later alarms repeat near the interval, and the system may shift them to
			// batch alarms.
			alarmManager.setInexactRepeating(
					AlarmManager.RTC,
					3000,
					intervalInMillisecs,
					pendingIntent);

			logger.i("Configured 'Upload' alarm: dataUploadInterval=" + dataUploadInterval);
		}
	}

	/**
	 * Part of the StorageWorkerController role handed to each StorageWorker; it starts a new
	 * worker and thread by the same path initialize uses.
	 */
	@Override
	public void restartStorageWorker() {

		startStorageWorker();
	}

	private void stopDataAcquisition() {

	}

	///////////////////////////
	// * Data Access Methods
	///////////////////////////

	public void put(RawObservationData rawData) {
		// Before initialize or after onDestroy the worker is null and the record is dropped
		// silently; add reports whether the worker accepted the record.
		if (this.storageWorker != null) {
			boolean success = this.storageWorker.add(rawData);
			if (logger.isDebug())
				logger.d("*** Got rawData (" + rawData.getSensorId() + "); success=" + success);
		}
	}

	/**
	 * Like put, but also passes dataPath to the worker. The record is dropped when no worker
	 * exists.
	 */
	public void putHasExternalData(RawObservationData rawData, String dataPath) {
		if (this.storageWorker == null)
			return;
		boolean success = this.storageWorker.add(rawData, dataPath);
		logger.d("*** Got rawData (" + rawData.getSensorId() + "); success=" + success);
	}

	/**
	 * Returns the live shared object, not a copy, so callers see later readings in place.
	 */
	public LastSensorValues getLastSensorValues() {
		return this.lastSensorValues;
	}

	/**
	 * Returns a clone, so later changes to the status fields do not show through it. If cloning
	 * fails, the stack trace is printed and null is returned.
	 */
	public ServiceStatus getServiceStatus() {

		ServiceStatus ss = null;
		try {
			ss = this.status.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return ss;
	}

	/**
	 * Receives each reading this service forwards, widened from float to double.
	 */
	public interface ServiceDataListener {

		public void onNewMagneticFieldStrength(double magFieldStrength);
		public void onNewAmbientTemperature(double tempC);
		public void onNewAmbientPressure(double pressureMB);
		public void onNewRelativeHumidity(double humidity);
	}

	private ServiceDataListener serviceDataListener;
	/**
	 * Registers a single listener; further registrations are ignored
	 * while one is set.
	 */
	public void registerServiceDataListener(ServiceDataListener listener) {
		if (this.serviceDataListener == null)
			this.serviceDataListener = listener;
	}

	/**
	 * Clears the slot only when the same instance is passed, so a stale caller cannot remove a
	 * newer listener.
	 */
	public void unregisterServiceDataListener(ServiceDataListener listener) {
		if (this.serviceDataListener == listener)
			this.serviceDataListener = null;
	}

	/**
	 * Before Gingerbread, registerListener accepts only the named delay constants, so defaultValue
	 * is used there; later releases receive the given value directly.
	 */
	private static int getSensorDelay(int msecs, int defaultValue) {
		return
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) ?
						defaultValue : msecs;
	}

	/**
	 * Creates one MeasuringSensorEventListener that reports back to this service and registers it
	 * for four sensor types at the same rate. The samples-per-minute setting is only logged here.
	 */
	private void registerSensorListeners() {

		int samplesPerMin = SettingsManager.getSensorSamplesPerMinute();
		logger.i("MeasuringSensorEventListener calibrated: samplesPerMin=" + samplesPerMin);

		MeasuringSensorEventListener measuringSensorEventListener = new MeasuringSensorEventListener(this);
		measuringSensorEventListener.setSensorDataListener(this);
		this.sensorEventListener = measuringSensorEventListener;

		sensorManager.registerListener(
				sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				getSensorDelay(WISHFUL_SENSOR_DELAY, SensorManager.SENSOR_DELAY_NORMAL));

		sensorManager.registerListener(
				sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
				getSensorDelay(WISHFUL_SENSOR_DELAY, SensorManager.SENSOR_DELAY_NORMAL));

		sensorManager.registerListener(
				sensorEventListener,
				sensorManager.getDefaultSensor(MeasuringSensorEventListener.AMBIENT_TEMPERATURE),
				getSensorDelay(WISHFUL_SENSOR_DELAY, SensorManager.SENSOR_DELAY_NORMAL));

		sensorManager.registerListener(
				sensorEventListener,
				sensorManager.getDefaultSensor(MeasuringSensorEventListener.RELATIVE_HUMIDITY),
				getSensorDelay(WISHFUL_SENSOR_DELAY, SensorManager.SENSOR_DELAY_NORMAL));
	}

	/**
	 * Unregisters the listener from all of its sensors at once; if registration never happened, it
	 * only logs an error.
	 */
	private void unregisterSensorListeners() {
		if (sensorEventListener == null)
			logger.e("sensorEventListener == null");
		else
			sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * Forwards the reading to the registered listener, if any, and then stores it; the three
	 * callbacks below follow the same pattern.
	 */
	@Override
	public void onNewMagneticFieldStrength(float magFieldStrength) {
		if (serviceDataListener != null)
			serviceDataListener.onNewMagneticFieldStrength(magFieldStrength);

		lastSensorValues.magFieldStrength = magFieldStrength;
	}

	@Override
	public void onNewAmbientTemperature(float tempC) {
		if (serviceDataListener != null)
			serviceDataListener.onNewAmbientTemperature(tempC);

		lastSensorValues.tempC = tempC;
	}

	@Override
	public void onNewAmbientPressure(float pressureMb) {
		if (serviceDataListener != null)
			serviceDataListener.onNewAmbientPressure(pressureMb);
		
		lastSensorValues.pressureMb = pressureMb;
	}

	@Override
	public void onNewRelativeHumidity(float humidity) {
		if (serviceDataListener != null)
			serviceDataListener.onNewRelativeHumidity(humidity);
		
		lastSensorValues.humidity = humidity;
	}

	/**
	 * AIDL Binders
	 */
	private final DataloggerService.Stub remoteBinder =
			new DataloggerService.Stub() {

		// Each AIDL call delegates to the outer method. Remote calls run on binder threads of this
		// process, so put and getServiceStatus can be reached from threads other than the main
		// one.
		@Override
		public void put(RawObservationData rawData) {
			DataloggerServiceImpl.this.put(rawData);
		}

		@Override
		public void putHasExternalData(
				RawObservationData rawData, String dataPath) {
			DataloggerServiceImpl.this.putHasExternalData(rawData, dataPath);
		}

		@Override
		public ServiceStatus getServiceStatus() {
			return DataloggerServiceImpl.this.getServiceStatus();
		}

	}; // remoteBinder


	/**
	 * This is what a client will get
	 * after binding to this service
	 */
	public class LocalBinder extends Binder {
		/**
		 * Gives an in-process client the service itself, so it can call public methods such as
		 * getLastSensorValues and registerServiceDataListener directly.
		 */
		public DataloggerServiceImpl getService() {
			return DataloggerServiceImpl.this;
		}
	}


	/**
	 * Keeps track of the last known location
	 */
	private final LocationListener locationListener = new LocationListener() {

		// Ignores null locations, which lets configureLocationManager pass a location that may be
		// missing. Each real location is kept in memory and persisted to settings.
		@Override
		public void onLocationChanged(Location location) {
			if (logger.isDebug())
				logger.d("onLocationChanged; location=" + location);

			if (location != null) {
				lastLocation = location;
				SettingsManager.setLastLocation(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (logger.isDebug())
				logger.d("onProviderDisabled; provider=" + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (logger.isDebug())
				logger.d("onProviderEnabled; provider=" + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (logger.isDebug())
				logger.d("onStatusChanged; provider=" + provider + "; status=" + status);
		}
	}; // ! locationListener


	/**
	 * Listen for battery and connectivity changes
	 */
	private BroadcastReceiver resourcesReceiver = new BroadcastReceiver() {

		// Uses the same logger tag as the outer class.
		private final Logger logger = Logger.getLogger(DataloggerServiceImpl.class);

		// Battery intents refresh the status, level and plug state, each -1 when its extra is
		// absent; connectivity intents refresh the Wi-Fi and mobile flags. A status update is
		// broadcast after every intent, whichever branch ran.
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (logger.isDebug())
				logger.d("onReceive: intentAction=" + intentAction);

			// Compares against the literal action strings that registerBroadcastReceivers adds to
			// the filter through constants.
			if (intentAction.equals("android.intent.action.BATTERY_CHANGED")) {

				status.batteryStatus =
						intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				status.batteryLevel =
						intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				status.batteryPlugged =
						intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

				if (logger.isDebug()) {
					logger.d("batteryStatus=" + status.batteryStatus);
					logger.d("batteryLevel=" + status.batteryLevel);
					logger.d("batteryPlugged=" + status.batteryPlugged);
					logger.d("powerUsageCode=" + status.powerUsageCode);
					logger.d("isClientBound=" + isClientBound);
				}

			} else if (intentAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

				NetworkInfo wifiInfo = 
						connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileInfo = 
						connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				status.wifiConnected = (wifiInfo == null) ? false : wifiInfo.isConnected();
				status.mobileConnected = (mobileInfo == null) ? false : mobileInfo.isConnected();
			}

			sendBroadcast(new Intent(NOTIFY_DATALOGGER_SERVICE_STATUS_UPDATE));
		}
	}; // ! resourcesReceiver


	private final RemoteSettingsUpdateReceiver remoteSettingsUpdateReceiver = new RemoteSettingsUpdateReceiver();

	/**
	 * Triggered by the remote settings alarm that configRemoteSettingsUpdaterAlarm schedules.
	 */
	class RemoteSettingsUpdateReceiver extends BroadcastReceiver {

		private final Logger logger = Logger.getLogger(RemoteSettingsUpdateReceiver.class);

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (logger.isDebug())
				logger.d("onReceive: intentAction=" + intentAction);

			// The pending alarm is cancelled before the update starts. The next alarm is set only
			// from the completion listener below, so the refresh cycle continues once doUpdate
			// reports completion.
			if (intentAction.equals(ACTION_UPDATE_REMOTE_SETTINGS)) {
				cancelRemoteSettingsUpdaterAlarm();
				SettingsManager.doUpdate(onSettingsUpdateListener);
			}
		}
	}

	/**
	 * After each update, checks whether a newer app version is required, then reschedules the
	 * refresh from the stored last update time and period.
	 */
	final SettingsManager.OnUpdateListener onSettingsUpdateListener = new SettingsManager.OnUpdateListener() {

		@Override
		public void onUpdateComplete() {
			checkNewSettings();
			configRemoteSettingsUpdaterAlarm();
		}

	};

	private final BulkUploadReceiver bulkUploadReceiver = new BulkUploadReceiver();

	/**
	 * Runs on each upload alarm. It starts a new worker only when none exists or the previous one
	 * is no longer running.
	 */
	class BulkUploadReceiver extends BroadcastReceiver {

		private final Logger logger = Logger.getLogger(BulkUploadReceiver.class);

		@Override
		public void onReceive(Context context, Intent intent) {

			Date now = new Date();
			String intentAction = intent.getAction();

			if (logger.isDebug())
				logger.d("onReceive: intentAction=" + intentAction);

			if (uploadWorker == null || !uploadWorker.isRunning()) {
				logger.i("Spawning BulkUploadWorker; time=" + now);
				uploadWorker = new BulkUploadWorker(DataloggerServiceImpl.this);
				new Thread(uploadWorker, "BulkUploadWorker").start();
			} else {
				logger.i("Found already running BulkUploadWorker; time=" + now);
			}
		}
	}


	/**
	 * Set by registerSensorListeners and null until then; unregisterSensorListeners checks for
	 * that null.
	 */
	private SensorEventListener sensorEventListener = null;
	/**
	 * Written by the sensor callbacks and handed out live by getLastSensorValues.
	 */
	private final LastSensorValues lastSensorValues = new LastSensorValues();

	private final SettingsUpdatedReceiver settingsUpdatedReceiver = new SettingsUpdatedReceiver();

	/**
	 * Acts only on the upload-interval action; other actions in its filter pass through without
	 * effect.
	 */
	class SettingsUpdatedReceiver extends BroadcastReceiver {

		private final Logger logger = Logger.getLogger(SettingsUpdatedReceiver.class);

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if (logger.isDebug()) {
				logger.d("onReceive: intentAction=" + intentAction);
			}

			// Both workers are stopped and rebuilt so the new interval applies. An interval of 0
			// lets the storage worker handle uploads and cancels the upload alarm; a nonzero value
			// starts a bulk worker and resets the repeating alarm.
			if (intentAction.equals("org.sytabex.android.action.UPLOAD_INTERVAL_CHANGED")) {

				if (storageWorker != null) {
					if (storageWorker.isRunning())
						storageWorker.terminate();
					storageWorker = null;
				}

				if (uploadWorker != null) {
					if (uploadWorker.isRunning())
						uploadWorker.terminate();
					uploadWorker = null;
				}

				startStorageWorker();

				startUploadWorker();
			}
		}
	}

}
