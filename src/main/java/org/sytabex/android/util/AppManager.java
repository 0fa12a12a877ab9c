/*
 * Application subclass that stores itself in a static field when constructed, so static helpers
 * can reach a Context for broadcasts, assets and telephony queries without one being passed in.
 * Every static helper reads that field, so none of them can run before the platform constructs the
 * Application.
 */
package org.sytabex.android.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zaltador.logging.Log;

import java.util.UUID;

public class AppManager extends Application {
	protected final static boolean DEBUG = true;
	protected final static String LOGTAG = AppManager.class.getSimpleName();

	protected static Context context;
	
	public AppManager() {
		if (DEBUG) Log.d(LOGTAG, "*** AppManager constructor.");
		// Android creates the Application instance before any activity or service, and this
		// assignment is what makes the static helpers usable from them.
		context = this;
		if (context == null) throw new IllegalStateException("context == null");
	}
	
	public static Context getContext() {
		if (context == null) throw new IllegalStateException("context == null");
		return context;
	}

	public static void sendBroadcast(String intentName) {
		Intent intent = new Intent(intentName);
		context.sendBroadcast(intent);		
	}
	
	/**
	 * @see Context#getAssets()
	 */
	public static AssetManager getAssetManager() {
		return context.getAssets();
	}

	/**
	 * Return the phone number of the device.
	 * 
	 * @return the phone number
	 */
	public static String getDevicePhoneNumber() {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
	
	private static String DeviceUUID;	
	public static String getDeviceUUID() {
		// The first result is cached in a static field, so later calls skip the telephony lookups
		// and the logging.
		if (DeviceUUID != null) return DeviceUUID;
	    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    // Concatenating with "" turns a null result into the text "null", so the hashCode calls
	    // below never meet a null.
	    final String deviceId = "" + tm.getDeviceId();
	    final String simSerialNumber = "" + tm.getSimSerialNumber();
	    final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    
	    Log.d(LOGTAG, "TelephonyManager.deviceId=" + deviceId);
	    Log.d(LOGTAG, "TelephonyManager.simSerialNumber=" + simSerialNumber);
	    Log.d(LOGTAG, "androidId=" + androidId);
	    
	    // The Android ID hash fills the high 64 bits, and the device ID and SIM serial hashes
	    // share the low 64 bits. String hash codes are fixed by the language, so the same three
	    // inputs always give the same UUID string.
	    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)deviceId.hashCode() << 32) | simSerialNumber.hashCode());	    
	    DeviceUUID = deviceUuid.toString();
	    
	    Log.d(LOGTAG, "DeviceUUID=" + DeviceUUID);

	    return DeviceUUID;
	}
}
