/*
 * Preference screen that copies edits of the default shared preferences into SettingsManager.
 * onCreate resolves the preference key strings and inflates the screen. onResume registers this
 * activity as the change listener and onPause removes it, so changes are handled only while the
 * screen is in the foreground. Each handled change is parsed and passed to the matching
 * SettingsManager setter. That setter stores the value in its own config file and broadcasts the
 * change.
 */
package org.sytabex.android.datalogger.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.sytabex.android.datalogger.R;
import org.sytabex.android.util.logging.Logger;

/**
 * A {@link PreferenceActivity} that presents a set of application settings in editable form.
 */
public final class SettingsActivity extends PreferenceActivity
		implements OnSharedPreferenceChangeListener
{		
	private static final Logger logger = Logger.getLogger(SettingsActivity.class);

	/**
	 * Key strings come from resources and are filled in onCreate. Until then they are null, and
	 * onSharedPreferenceChanged compares the changed key against them.
	 */
	private String PREF_POWER_USAGE_CODE_KEY;
	private String PREF_POWER_USAGE_MIN_BATTERY_LEVEL;
	private String PREF_NETWORK_USAGE_CODE_KEY;
	private String PREF_SENSORS_ENABLED_KEY;
	private String PREF_DISPLAY_UNITS_KEY;
	private String PREF_DATA_UPLOAD_INTERVAL_KEY;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		PREF_POWER_USAGE_CODE_KEY = getString(R.string.key_pref_power_usage_code);
		PREF_POWER_USAGE_MIN_BATTERY_LEVEL = getString(R.string.key_pref_power_usage_min_battery_level);
		PREF_NETWORK_USAGE_CODE_KEY = getString(R.string.key_pref_network_usage);
		PREF_SENSORS_ENABLED_KEY = getString(R.string.key_pref_sensors_enabled);
		PREF_DISPLAY_UNITS_KEY = getString(R.string.key_pref_display_units);
		PREF_DATA_UPLOAD_INTERVAL_KEY = getString(R.string.key_pref_data_upload_interval);
		
		// load the preferences from the resource file.
		addPreferencesFromResource(R.xml.preferences);
	}

	protected void onResume() {
	    super.onResume();
	    
	    getPreferenceScreen().getSharedPreferences()
	    		.registerOnSharedPreferenceChangeListener(this);
	}

	protected void onPause() {	
	    super.onPause();
	    
	    getPreferenceScreen().getSharedPreferences()
	    		.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Reads the new value as a string from the default preferences instead of the passed-in
	 * instance. Keys that match no branch below are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Context context = this;		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String newValue = prefs.getString(key, "");
		
		// The branches are exclusive, so only the first matching key runs. Each branch logs at
		// debug level before calling the setter and at info level after it.
		if (key.equals(PREF_POWER_USAGE_CODE_KEY))
		{
			logger.d(PREF_POWER_USAGE_CODE_KEY + "=" + newValue);
			// The stored value must be a decimal integer string; for example, "1" becomes 1. An
			// empty or non-numeric string makes parseInt throw NumberFormatException.
			int code = Integer.parseInt(newValue);
			SettingsManager.setPowerUsageCode(code);
			logger.i(PREF_POWER_USAGE_CODE_KEY + " changed to: " + newValue);
		}
		else if (key.equals(PREF_POWER_USAGE_MIN_BATTERY_LEVEL))
		{
			logger.d(PREF_POWER_USAGE_MIN_BATTERY_LEVEL + "=" + newValue);
			int minBatteryLevel = Integer.parseInt(newValue);
			SettingsManager.setMinBatteryLevel(minBatteryLevel);
			logger.i(PREF_POWER_USAGE_MIN_BATTERY_LEVEL + " changed to: " + newValue);
		}
		else if (key.equals(PREF_NETWORK_USAGE_CODE_KEY))
		{
			logger.d(PREF_NETWORK_USAGE_CODE_KEY + "=" + newValue);
			int code = Integer.parseInt(newValue);
			SettingsManager.setNetworkUsageCode(code);
			logger.i(PREF_NETWORK_USAGE_CODE_KEY + " changed to: " + newValue);
		}
		else if (key.equals(PREF_SENSORS_ENABLED_KEY))
		{
			logger.d(PREF_SENSORS_ENABLED_KEY + "=" + newValue);
			// parseBoolean returns true only for "true" in any letter case. Any other string,
			// including the empty default, gives false.
			boolean areEnabled = Boolean.parseBoolean(newValue);
			SettingsManager.setSensorsEnabled(areEnabled);
			logger.i(PREF_SENSORS_ENABLED_KEY + " changed to: " + newValue);
		}
		else if (key.equals(PREF_DATA_UPLOAD_INTERVAL_KEY))
		{
			logger.d(PREF_DATA_UPLOAD_INTERVAL_KEY + "=" + newValue);
			int uploadInterval = Integer.parseInt(newValue);
			SettingsManager.setDataUploadInterval(uploadInterval);
			logger.i(PREF_DATA_UPLOAD_INTERVAL_KEY + " changed to: " + newValue);
		}
		else if (key.equals(PREF_DISPLAY_UNITS_KEY))
		{
			logger.d(PREF_DISPLAY_UNITS_KEY + "=" + newValue);
			int code = Integer.parseInt(newValue);
			SettingsManager.setDisplayUnits(code);
			logger.i(PREF_DISPLAY_UNITS_KEY + " changed to: " + newValue);
		}
	}	
}
