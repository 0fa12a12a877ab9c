package org.sytabex.android.datalogger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltador.logging.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.sytabex.android.util.logging.Logger;

/**
 * context, LOGTAG and getDeviceUUID come from the base class. The static methods need context set
 * before they are called.
 */
public final class AppManager extends org.sytabex.android.util.AppManager {

	public AppManager() {
		// This runs on every instance creation, not once per class.
		Logger.setDefaultLevel(Logger.Level.DEBUG);
	}
	private static final Logger logger = Logger.getLogger(AppManager.class);
	
    /**
     * Looked up lazily and shared by both network methods. A null lookup is not cached, so the
     * next call retries it.
     */
    private static ConnectivityManager connMgr;
        
	/**
	 * Get the current Application Version Name
	 * 
	 * @return the version name, or null if the package is not found
	 */
	public static String getAppVersionName() {
		String packageName = context.getPackageName();
		logger.d("packageName=" + packageName);
		String versionName = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName,
					0);
			versionName = pInfo.versionName;
			logger.d("versionName=" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Get the current Application Version Code
	 * 
	 * @return the version code, or -1 if the package is not found
	 */
	public static int getAppVersionCode() {
		String packageName = context.getPackageName();
		logger.d("packageName=" + packageName);
		int versionCode = -1;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName,
					0);
			versionCode = pInfo.versionCode;
			String versionName = pInfo.versionName;
			logger.d("versionCode=" + versionCode);
			logger.d("versionName=" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getDeviceEmail() {
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			Log.d(LOGTAG, "account.name: " + account.name);
			Log.d(LOGTAG, "account.type: " + account.type);
			// Returns the first Google account found
			if (account.name.endsWith("@gmail.com")){
				return account.name;
			}
			
		}
		return null;
	}
	
	private static final String EMAIL_PATTERN =
		"^[_A-Za-z0-9-]+" + "(\\.[_A-Za-z0-9-]+)*@" +
		"[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*" +
		"(\\.[A-Za-z]{2,})$";
	
	/**
	 * Never returns null. With no accounts or no matches the array is empty, otherwise names keep
	 * the account order.
	 */
	public static String[] getDeviceEmails() {
		
		String[] emails = {};
		Account[] accounts = AccountManager.get(context).getAccounts();
		if (accounts.length == 0) {
			return emails;
		}
		else {
			Pattern pattern = Pattern.compile(EMAIL_PATTERN);
			ArrayList<String> matchedEmails = new ArrayList<String>();
			for (Account account : accounts) {
				if (pattern.matcher(account.name).matches()) {
					matchedEmails.add(account.name);
				}
			}
			return matchedEmails.toArray(new String[matchedEmails.size()]);
		}
	}
	
	/**
	 * Returns the info of all networks known to the device.
	 * 
	 * @return all network infos, or null if no connectivity service is available
	 */
	public static NetworkInfo[] getAllNetworkInfo() {

		if (connMgr == null) {
			connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr == null) {
				Log.e(LOGTAG, "connMgr == null");
				return null;
			}
		}
		
		// Returns whatever the service reports. Null here means only that no connectivity service
		// was found.
		return connMgr.getAllNetworkInfo();
	}
	
	
	/**
	 * Returns the state of the active network.
	 * 
	 * @return the active network state, or UNKNOWN if it cannot be determined
	 */
	public static NetworkInfo.State getNetworkState() {
		
		if (connMgr == null) {
			connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr == null) {
				Log.e(LOGTAG, "connMgr == null");
				return NetworkInfo.State.UNKNOWN;
			}
		}
		
		// Null when there is no default network, which is reported as UNKNOWN rather than
		// DISCONNECTED.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			Log.e(LOGTAG, "networkInfo == null");
			return NetworkInfo.State.UNKNOWN;
		}
		
		NetworkInfo.State networkState = networkInfo.getState();
		logger.d("networkState=" + networkState.name());
		return networkState;
	}

	
}
