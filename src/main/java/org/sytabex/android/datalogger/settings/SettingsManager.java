/*
 * Static store for the datalogger's settings and runtime state. Most values live in a private
 * SharedPreferences file, and the last location lives in a serialized file handled by
 * StorageManager. Each getter reads one key and returns a fixed default when the key is absent.
 * Each setter commits synchronously, and setters for values that running components react to then
 * send a broadcast with a matching action. doUpdate runs a SettingsUpdateWorker on a new thread
 * and hands it the listener. Every access goes through AppManager's context, so that context must
 * be available before any method here is called.
 */
package org.sytabex.android.datalogger.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.preference.PreferenceManager;

import org.sytabex.android.datalogger.AppManager;
import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.storage.StorageManager;

/**
 * The SettingsManager provides getters and setters for raw
 * SharedPreferences data along with pulling any available remote settings,
 * updating overriding local values as-needed.
 */
public final class SettingsManager
{
	/**
	 * Keys in the private config file for the disabled flag, its code and its message.
	 */
	static final String APP_DISABLED = "app-disabled";
	static final String APP_DISABLED_CODE = "app-disabled-code";
	static final String APP_DISABLED_MESSAGE = "app-disabled-message";

	static final String UPDATE_PERIOD = "update-period";
	static final String DATA_UPLOAD_INTERVAL = "data-upload-interval";
	/**
	 * Values stored under DISPLAY_UNITS_CODE; getDisplayUnits falls back to imperial (0).
	 */
	public static final int DISPLAY_UNITS_IMPERIAL = 0;
	public static final int DISPLAY_UNITS_METRIC = 1;
	
	/**
	 * Values stored under POWER_USAGE_CODE; ALWAYS_ON (0) is the default when nothing is stored.
	 */
	public static final int POWER_USAGE_ALWAYS_ON = 0;
	public static final int POWER_USAGE_ONLY_WHEN_CHARGING = 1;
	public static final int POWER_USAGE_ONLY_WHEN_AC = 2;

	/**
	 * Values stored under NETWORK_USAGE_CODE; ANY (0) is the default.
	 */
	public static final int NETWORK_USAGE_ANY = 0;
	public static final int NETWORK_USAGE_WIFI_ONLY = 1;	
	
	public static final boolean GMS_REGISTRATION_STATUS_SENT = true;
	public static final boolean GMS_TOKEN_STATUS_SENT = true;


	/**
	 * Callback to notify callers when the remote settings update has completed.
	 */
	public interface OnUpdateListener {
		void onUpdateComplete();
	}
	
	/**
	 * Name of the private SharedPreferences file used by every getter and setter here except the
	 * last-location pair.
	 */
	private static final String CONFIG_FILENAME = "datalogger.config";	

	/**
	 * One hour. The minimum period is the same hour.
	 */
	static final long DEFAULT_REMOTE_UPDATE_PERIOD = ConfigManager.ONE_HOUR;
	static final long REMOTE_UPDATE_PERIOD_MIN = ConfigManager.ONE_HOUR;
	/**
	 * Defaults returned by getMinBatteryLevel and getDataUploadInterval when no value is stored.
	 */
	static final int DEFAULT_POWER_USAGE_MIN_BATTERY_LEVEL = 25;
	static final int DEFAULT_DATA_UPLOAD_INTERVAL = 60;

	/**
	 * Broadcast actions sent by the setters after they commit, so receivers can reload the related
	 * setting. ACTION_SENSOR_LISTENER_CALIBRATED is sent by setSensorSamplesPerMinute.
	 */
	public static final String ACTION_UPLOAD_INTERVAL_CHANGED
		= "org.sytabex.android.action.UPLOAD_INTERVAL_CHANGED";
	
	public static final String ACTION_POWER_USAGE_CHANGED
		= "org.sytabex.android.action.POWER_USAGE_CHANGED";
	
	public static final String ACTION_NETWORK_USAGE_CHANGED
		= "org.sytabex.android.action.NETWORK_USAGE_CHANGED";
	
	public static final String ACTION_DISPLAY_UNITS_CHANGED
		= "org.sytabex.android.action.DISPLAY_UNITS_CHANGED";
	
	public static final String ACTION_SENSORS_ENABLED_CHANGED
		= "org.sytabex.android.action.SENSORS_ENABLED_CHANGED";	
	
	public static final String ACTION_SENSOR_LISTENER_CALIBRATED
		= "org.sytabex.android.action.SENSOR_LISTENER_CALIBRATED";
	
	// shared preference keys
	static final String SERVICE_ENABLED = "service-enabled";
	static final String TIME_CHECK_COMPLETED = "time-check-completed";
	static final String TIME_LAST_CHECK_TIME = "time-check-last-check-time";
	static final String TIME_OFFSET = "time-offset";
	static final String LAST_STATUS_UPLOAD_TIME = "last-status-upload-time";
	static final String LAST_UPDATE_TIME = "last-update-time";
	static final String REMOTE_REQUIRED_VERSION = "remote-required-version";
	
	static final String REMOTE_SEQUENCE = "remote-sequence";
	static final String REMOTE_UPDATE_PERIOD = "remote-update-period";
	static final String REMOTE_CURRENT_VERSION = "remote-current-version";
	static final String REMOTE_SERVERS = "remote-servers";
	static final String REMOTE_MESSAGE = "remote-message";
	
	static final String LAST_LOCATION_FILE = "last-location";
	static final String DISPLAY_UNITS_CODE = "display-units";
	static final String POWER_USAGE_CODE = "power-usage";
	static final String NETWORK_USAGE_CODE = "network-usage";
	static final String POWER_USAGE_MIN_BATTERY_LEVEL = "power-usage-min-battery-level";
	static final String SENSORS_ENABLED = "sensors-enabled";
	static final String SENSOR_SAMPLES_PER_MINUTE = "sensor-samples-per-minute";
	
	static final String STATION_ID = "station-id";
	static final String SENSOR_ID = "sensor-id";
	
	static final String GMS_TOKEN_STATUS = "gms-sent-token";
	static final String GMS_REGISTRATION_STATUS = "gms-sent-registration";

	/**
	 * Private constructor to enforce noninstantiability.
	 */
	private SettingsManager() { }
	
	/**
	 * Returns at once, because the worker runs on a new thread. What happens to the listener is up
	 * to SettingsUpdateWorker. Calling this twice starts two independent threads.
	 */
	public static void doUpdate(OnUpdateListener listener)
	{
		(new Thread(new SettingsUpdateWorker(listener))).start();
	}
	
	/**
	 * @return the application's private config SharedPreferences.
	 */
	static SharedPreferences getSharedPreferences()
	{
		// MODE_PRIVATE restricts the file to this app. Android caches the instance per file name,
		// so repeated calls here do not reopen the file.
		Context context = AppManager.getContext();
		return context.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * @return the default SharedPreferences managed by the preference screens.
	 */
	static SharedPreferences getManagedSharedPreferences()
	{
		// The file written by preference screens such as SettingsActivity. It is kept separate
		// from the config file used by the getters and setters below.
		Context context = AppManager.getContext();
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isAppDisabled()
	{
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(APP_DISABLED, false);
	}

	public static void setAppDisabled(boolean disabled)
	{
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putBoolean(APP_DISABLED, disabled);
		// commit writes to disk before returning, and its boolean result is ignored here. Every
		// preference setter in this class follows the same pattern.
		editor.commit();
	}
	
	public static int getDisabledCode()
	{
		SharedPreferences prefs = getSharedPreferences();
		// Returns -1 when no disabled code has been stored.
		return prefs.getInt(APP_DISABLED_CODE, -1);
	}
	
	public static void setDisabledCode(int disabledCode)
	{
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putInt(APP_DISABLED_CODE, disabledCode);
		editor.commit();
		
		Context context = AppManager.getContext();
		Intent intent = new Intent(SettingsManager.ACTION_UPLOAD_INTERVAL_CHANGED);
		context.sendBroadcast(intent);
	}
	
	public static String getDisabledMessage()
	{
		SharedPreferences prefs = getSharedPreferences();
		// Returns null when no message has been stored.
		return prefs.getString(APP_DISABLED_MESSAGE, null);
	}
	
	public static void setDisabledMessage(String disabledMessage)
	{
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putString(APP_DISABLED_MESSAGE, disabledMessage);
		editor.commit();
	}

    public static boolean isServiceEnabled() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(SERVICE_ENABLED, false);
    }

    public static void setServiceEnabled(boolean enabled) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putBoolean(SERVICE_ENABLED, enabled);
		editor.commit();
    }

    public static boolean isTimeCheckCompleted() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(TIME_CHECK_COMPLETED, false);
    }

    public static void setTimeCheck(boolean completed) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putBoolean(TIME_CHECK_COMPLETED, completed);
		editor.commit();
    }
	
    public static long getLastTimeCheckTime() {
		SharedPreferences prefs = getSharedPreferences();
		// Returns 0 when no check time has been stored.
		return prefs.getLong(TIME_LAST_CHECK_TIME, 0);
    }
	
    public static void setLastTimeCheckTime(long millisecs) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putLong(TIME_LAST_CHECK_TIME, millisecs);
		editor.commit();
    }
	
    public static long getTimeOffset() {
		SharedPreferences prefs = getSharedPreferences();
		// Returns 0 until an offset has been stored.
		return prefs.getLong(TIME_OFFSET, 0);
    }
	
    public static void setTimeOffset(long offset) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putLong(TIME_OFFSET, offset);
		editor.commit();
    }
	
    public static String getStationId() {		
		SharedPreferences prefs = getSharedPreferences();
		// The fixed default is returned until a station id is stored under STATION_ID.
		return prefs.getString(STATION_ID, "Sytabex-Android-1.0");
    }
	
    public static String getSensorId() {
		SharedPreferences prefs = getSharedPreferences();
		// The device UUID default is computed on every call, even when a sensor id is stored,
		// because Java evaluates the argument before getString runs.
		return prefs.getString(SENSOR_ID, AppManager.getDeviceUUID());
    }
	
    public static long getUpdatePeriod() {
		SharedPreferences prefs = getSharedPreferences();
		// Falls back to DEFAULT_REMOTE_UPDATE_PERIOD, which is ConfigManager.ONE_HOUR. A stored
		// value is returned as is, without comparison to REMOTE_UPDATE_PERIOD_MIN.
		return prefs.getLong(UPDATE_PERIOD, DEFAULT_REMOTE_UPDATE_PERIOD);
    }
	
    public static void setUpdatePeriod(long millisecs) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putLong(UPDATE_PERIOD, millisecs);
		editor.commit();
    }
	
    public static long getLastUpdateTime() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getLong(LAST_UPDATE_TIME, 0);
    }
	
    public static void setLastUpdateTime(long millisecs) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putLong(LAST_UPDATE_TIME, millisecs);
		editor.commit();
    }
	
    /**
     * @return The data upload interval.
     */
    public static int getDataUploadInterval() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getInt(DATA_UPLOAD_INTERVAL, DEFAULT_DATA_UPLOAD_INTERVAL);
    }
    
	/**
	 * Stores the data upload interval and broadcasts the change.
	 */
    public static void setDataUploadInterval(int dataUploadInterval) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putInt(DATA_UPLOAD_INTERVAL, dataUploadInterval);
		editor.commit();
		
		// The broadcast is sent only after commit, so a receiver that reads the value back sees
		// the new one. The other broadcasting setters keep the same order.
		Context context = AppManager.getContext();
		Intent intent = new Intent(SettingsManager.ACTION_UPLOAD_INTERVAL_CHANGED);
		context.sendBroadcast(intent);
    }
	

    public static int getSensorSamplesPerMinute() {
		SharedPreferences prefs = getSharedPreferences();
		// Returns 0 until a calibration value has been stored.
		return prefs.getInt(SENSOR_SAMPLES_PER_MINUTE, 0);
    }
    
	/**
	 * Stores the sensor samples per minute and broadcasts that the
	 * sensor listener has been calibrated.
	 */
    public static void setSensorSamplesPerMinute(int samplePerMinute) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putInt(SENSOR_SAMPLES_PER_MINUTE, samplePerMinute);
		editor.commit();
		
		Context context = AppManager.getContext();
		Intent intent = new Intent(SettingsManager.ACTION_SENSOR_LISTENER_CALIBRATED);
		// Instead of reporting a settings change, this setter announces that the sensor listener
		// was calibrated.
		context.sendBroadcast(intent);
    }

    /**
     * Sets the power usage code.
     * @param powerUsageCode The power usage code setting.
     */
    public static void setPowerUsageCode(int powerUsageCode) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putInt(POWER_USAGE_CODE, powerUsageCode);
		editor.commit();
		
		Context context = AppManager.getContext();
		Intent intent = new Intent(SettingsManager.ACTION_POWER_USAGE_CHANGED);
		context.sendBroadcast(intent);
    }    

    /**
     * @return The power usage code setting.
     */
    public static int getPowerUsageCode() {
		SharedPreferences prefs = getSharedPreferences();
		// Returns POWER_USAGE_ALWAYS_ON when nothing is stored.
		return prefs.getInt(POWER_USAGE_CODE, POWER_USAGE_ALWAYS_ON);
    }
    
    /**
     * Sets the min battery level. 
     * @param minBatteryLevel The min battery level setting.
     */
    public static void setMinBatteryLevel(int minBatteryLevel) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putInt(POWER_USAGE_MIN_BATTERY_LEVEL, minBatteryLevel);
		editor.commit();
		
		Context context = AppManager.getContext();
		// Shares ACTION_POWER_USAGE_CHANGED with setPowerUsageCode, so one receiver handles both
		// the power mode and the battery threshold.
		Intent intent = new Intent(SettingsManager.ACTION_POWER_USAGE_CHANGED);
		context.sendBroadcast(intent);
    }
    	
    /**
     * @return min battery level setting.
     */
    public static int getMinBatteryLevel() {
		SharedPreferences prefs = getSharedPreferences();
		// Falls back to DEFAULT_POWER_USAGE_MIN_BATTERY_LEVEL (25) when no level is stored.
		return prefs.getInt(POWER_USAGE_MIN_BATTERY_LEVEL, DEFAULT_POWER_USAGE_MIN_BATTERY_LEVEL);
    }
    
    /**
     * Sets the sensor enabled setting.
     * @param areEnabled The sensors enabled setting.
     */
    public static void setSensorsEnabled(boolean areEnabled) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putBoolean(SENSORS_ENABLED, areEnabled);
		editor.commit();
		
		Context context = AppManager.getContext();
		Intent intent = new Intent(SettingsManager.ACTION_SENSORS_ENABLED_CHANGED);
		context.sendBroadcast(intent);
    }
    
    /**
     * @return The sensors enabled setting.
     */
    public static boolean areSensorsEnabled() {
		SharedPreferences prefs = getSharedPreferences();
		// Sensors count as enabled until false is stored.
		return prefs.getBoolean(SENSORS_ENABLED, true);
    }
    
    /**
     * Sets the network usage setting.
     * @param networkUsageCode The network usage setting.
     */
    public static void setNetworkUsageCode(int networkUsageCode) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putInt(NETWORK_USAGE_CODE, networkUsageCode);
		editor.commit();
		
		Context context = AppManager.getContext();
		Intent intent = new Intent(SettingsManager.ACTION_NETWORK_USAGE_CHANGED);
		context.sendBroadcast(intent);
    }
    
    /**
     * @return The network usage setting.
     */
    public static int getNetworkUsageCode() {
		SharedPreferences prefs = getSharedPreferences();
		// Returns NETWORK_USAGE_ANY when nothing is stored.
		return prefs.getInt(NETWORK_USAGE_CODE, NETWORK_USAGE_ANY);
    }
    
    /**
     * Sets the display units setting.
     * @param displayUnitsCode The display units setting.
     */
    public static void setDisplayUnits(int displayUnitsCode) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putInt(DISPLAY_UNITS_CODE, displayUnitsCode);
		editor.commit();
		
		Context context = AppManager.getContext();
		Intent intent = new Intent(SettingsManager.ACTION_DISPLAY_UNITS_CHANGED);
		context.sendBroadcast(intent);
    }
    
    /**
     * @return The display units setting.
     */
    public static int getDisplayUnits() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getInt(DISPLAY_UNITS_CODE, DISPLAY_UNITS_IMPERIAL);
    }

    public static void setLastLocation(Location location) {
		// The Location is wrapped in SerializableLocation and saved by StorageManager under
		// LAST_LOCATION_FILE, outside the preferences file.
		SerializableLocation sLocation = new SerializableLocation(location);
		StorageManager.save(LAST_LOCATION_FILE, sLocation);
    }
    
    public static Location getLastLocation() {
    	Location location = null;
    	SerializableLocation sLocation = 
				(SerializableLocation)StorageManager.load(LAST_LOCATION_FILE);
		// Returns null when nothing was loaded; otherwise the stored wrapper is converted back to
		// a Location.
		if (sLocation != null)
			location = sLocation.convert();
		return location;
    }
    
    public static void setLastStatusUploadTime(long millisecs) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putLong(LAST_STATUS_UPLOAD_TIME, millisecs);
		editor.commit();
    }
	
    public static long getLastStatusUploadTime() {	
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getLong(LAST_STATUS_UPLOAD_TIME, 0);
    }

    public static int getRemoteRequiredVersion() {
		SharedPreferences prefs = getSharedPreferences();
		// Returns -1 when no required version has been stored.
		return prefs.getInt(REMOTE_REQUIRED_VERSION, -1);
    }
    
    public static void setGMSRegistrationStatus(boolean isSent) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putBoolean(GMS_REGISTRATION_STATUS, isSent);
		editor.commit();
    }
    
    public static boolean getGMSRegistrationStatus() {
		SharedPreferences prefs = getSharedPreferences();
		// Both GMS flags default to false, so with no stored value neither the registration nor
		// the token is marked as sent.
		return prefs.getBoolean(GMS_REGISTRATION_STATUS, false);
    }

    public static void setGMSSentTokenToServer(boolean isSent) {
		SharedPreferences prefs = getSharedPreferences();
		Editor editor = prefs.edit();
		editor.putBoolean(GMS_TOKEN_STATUS, isSent);
		editor.commit();
    }
    
    public static boolean getGMSSentTokenToServer() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(GMS_TOKEN_STATUS, false);
    }
}
