/*
 * Holds the server addresses and time limits the datalogger uses. Each endpoint URL is a fixed
 * string built when the class loads, by joining API_HOST, the /v1/ path and a resource name, and
 * the getters hand these strings back unchanged.
 */
package org.sytabex.android.datalogger;

public final class ApiConfig {

	// Environment specific server URL's
	public static final String PROD_API_HOST = "http://api.stationnet.example";
	public static final String BETA_API_HOST = "http://api-beta.stationnet.example";
	public static final String DEV_API_HOST = "http://localhost:8080";
	public static final String PROD_WWW_HOST = "http://www.stationnet.example";
	public static final String BETA_WWW_HOST = "http://www-beta.stationnet.example";
	public static final String DEV_WWW_HOST = "http://localhost:8080";
	/**
	 * Changing this moves every endpoint built on API_BASE_URL, e.g. BEACON_URL becomes API_HOST +
	 * "/v1/beacon.do".
	 */
	public static final String API_HOST = PROD_API_HOST;

	// Production
	private static final String API_BASE_URL = API_HOST + "/v1/";
	private static final String ACCOUNT_URL = API_BASE_URL + "account.do";
	private static final String REGISTER_URL = ACCOUNT_URL + "?action=register";
	private static final String BEACON_URL =  API_BASE_URL + "beacon.do";
	private static final String DATALOGGER_URL =  API_BASE_URL + "datalogger.do?v=1";
	
	private static final String REGISTRATION_DOC_TAG = "RegistrationRequest";
	
	// Time limits
	public static final int AUTH_TOKEN_TTL = 15 * ApiConfig.ONE_MINUTE;
	/**
	 * Both values are compile-time constants, so AUTH_TOKEN_TTL above already equals 15 * 60000 =
	 * 900000 ms although it is declared first.
	 */
	public static final int ONE_MINUTE = 60000;

	public static String getRemoteTimeserverUrl() {
		return BEACON_URL;
	}
	
	public static String getAccountInfoUrl() {
		return ACCOUNT_URL;
	}
	
	public static String getAccountRegistrationUrl() {
		return REGISTER_URL;
	}
	
	/**
	 * Built on the production www host, not on API_HOST, so switching API_HOST leaves this URL
	 * unchanged.
	 */
	private static final String REMOTE_SETTINGS_URL = PROD_WWW_HOST + "/ota/datalogger-settings-v1.xml";

	public static String getRemoteSettingsUrl() {
		return REMOTE_SETTINGS_URL;
	}
	
	public static String getDataloggerUrl() {
		return DATALOGGER_URL;
	}

}
