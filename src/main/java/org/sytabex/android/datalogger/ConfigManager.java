/*
 * Collects the datalogger's fixed settings (station id, storage path, timing defaults, message
 * limits) and manages its folder on external storage. createExternalStoragePaths makes the data
 * folder and then starts a background removal of an older folder. getModelType guesses the handset
 * from system properties.
 */
package org.sytabex.android.datalogger;

import android.os.Environment;

import com.zaltador.logging.Log;

import java.io.File;

import org.sytabex.common.util.FileUtil;

public final class ConfigManager {

	private static final String LOGTAG = ConfigManager.class.getSimpleName();
	
	/** Station ID */
	public static final String DATALOGGER_STATION_ID = "Sytabex-Android-1.0";
	/**
	 * Relative path that getBaseStorePath joins to the external storage root.
	 */
	public static final String DATA_STORAGE_BASEPATH = "/Android/data/org.sytabex.datalogger"; 

	public static final String[] GSM_TOPICS = {"global"};

	/** Hardware Models */
	public static final int MODEL_UNKNOWN = 0;
	public static final int MODEL_G1 = 1;
	public static final int MODEL_NEXUS_ONE = 2;
    
    public static final boolean ENABLE_REMOTE_LOGGING = false;
    
    /** Default messages to send */
	public static final byte DEFAULT_MAX_MESSAGES = 3;

	/** Default max network attempts if endpoint is not responding correctly */
    public static final byte DEFAULT_MAX_NETWORK_ATTEMPTS = 3;
    
    // Time
    public static final int ONE_SECOND = 1000;
    public static final int ONE_MINUTE = 60000;
    public static final int ONE_HOUR = 60 * ONE_MINUTE;

    /** Handler Message constants */
	public static final String GSM_REGISTRATION_COMPLETE = "org.sytabex.android.datalogger.action.GSM_REGISTRATION_COMPLETE";

    // Default timing values
	public static final int DEFAULT_POLLING_INTERVAL = 8 * ONE_MINUTE;
	/**
	 * Timing values are in milliseconds: 8 * 60000 = 480000 for polling, and 300000 for each
	 * 5-minute value.
	 */
	public static final int DEFAULT_POLLING_INTERVAL_SLOP = 5 * ONE_MINUTE;
    public static final int DEFAULT_RESCHEDULE_DELAY = 5 * ONE_MINUTE;
    public static final int DEFAULT_MAX_WORKER_THREAD_TIME_SLICE = 5 * ONE_MINUTE;
    
    public static final boolean TEST_VERSION = true;
	public static final boolean RESET_DATA = false;
    

	/**
	 * The kernel check comes first, so a device with a 2.6.29 kernel counts as G1 even if its
	 * agent names Nexus One.
	 */
	public static int getModelType() {
		String osVersion = System.getProperty("os.version");
		if (osVersion.startsWith("2.6.29"))
			return MODEL_G1;
		if(System.getProperty("http.agent").contains("Nexus One"))
			return MODEL_NEXUS_ONE;
		return MODEL_UNKNOWN;
	}
	
	/** Path prefix for application assets */ 
	public static final String ANDROID_ASSET_PREFIX = "file:///android_asset/";
	
    /**
     * Returns true when the folder already existed or mkdirs created it. The legacy cleanup runs
     * either way and does not change the result.
     */
    public static boolean createExternalStoragePaths() {
    	
    	final File dataDir = new File(getAbsoluteDataStorePath());
    	boolean success = true;
		// mkdirs is skipped for an existing folder because it would return false there and report
		// a failure.
		if(!dataDir.isDirectory()) {
			success = dataDir.mkdirs();
		}

		if (!success)
			Log.e(LOGTAG, "Could not create: " + dataDir.getAbsolutePath());

		deleteExternalLegacyPaths();
		
		return success;
	}
	
    /**
     * Deletes the old data directory on external storage, if it exists,
     * in a background thread.
     */
	private static void deleteExternalLegacyPaths() {
		
		// Only an existing directory is removed, on its own thread so the caller is not blocked.
		// Errors are printed, not thrown.
		final File dataDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/org.globalsensorweb.datalogger");
		if(dataDir.isDirectory()) {
			new Thread(new Runnable() {
				public void run() {
					try {
						FileUtil.deleteDirectory(dataDir);
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			}).start();
		}
	}

	public static String getAbsoluteDataStorePath() {
		return getBaseStorePath().getAbsolutePath();
	}

	public static File getBaseStorePath() {
		File baseDir = Environment.getExternalStorageDirectory();
		return new File(baseDir, DATA_STORAGE_BASEPATH);
	}
    
}
