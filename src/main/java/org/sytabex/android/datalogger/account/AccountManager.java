package org.sytabex.android.datalogger.account;

import java.io.IOException;
import java.util.UUID;

import org.sytabex.android.datalogger.AppManager;
import org.sytabex.android.datalogger.model.AccountInfo;
import org.sytabex.android.datalogger.model.dto.RegistrationResponse;
import org.sytabex.android.datalogger.model.dto.ResponseStatusCode;
import org.sytabex.android.storage.StorageManager;
import org.sytabex.android.util.logging.Logger;

/**
 * Singleton used to manage and access the account configuration for this device 
 */
public final class AccountManager {
	
	private static final Logger logger = Logger.getLogger(AccountManager.class);
	
	// Lock Key
	private static final Object mutex = new Object();
	
	/**
	 * The stored record is loaded and saved with the device UUID passed alongside it.
	 */
	private static final String AccountInfoStoreName = "AccountInfo.ser";

	// Static reference to the account info
	private static AccountInfo ACCOUNT_INFO;

	/**
	 * Synchronized on the class, not on mutex. When loading yields null, the file is replaced by a
	 * new record with a random device ID and no api key, so isRegistered is false until
	 * registerDevice succeeds.
	 */
	public static synchronized AccountInfo getAccountInfo() {
		
		if (ACCOUNT_INFO == null) {
			ACCOUNT_INFO = (AccountInfo) StorageManager.load(AccountInfoStoreName, AppManager.getDeviceUUID());
			if (ACCOUNT_INFO == null) {
				// Removes a file that could not be loaded before a fresh record is saved in its
				// place.
				StorageManager.delete(AccountInfoStoreName);
				AccountInfo acctInfo = new AccountInfo();
				String deviceId = UUID.randomUUID().toString();
				acctInfo.setDeviceId(deviceId);
				acctInfo.setPhoneNumber(AppManager.getDevicePhoneNumber());
				save(acctInfo);
			}
		}
		
		return ACCOUNT_INFO;
	}
	
	/**
	 * 
	 * @return api key if already set, or blocks until it is.
	 * @throws InterruptedException 
	 */
	public static String getApiKey() throws InterruptedException {
		
		AccountInfo acctInfo = getAccountInfo();
		
		// Waits until registerDevice stores a key and notifies. That notify wakes a single waiter,
		// so the notify below passes the signal on to any other waiter.
		synchronized (mutex) {
			// Block until the api key is set
			while (acctInfo.getApiKey() == null) {
				// The loop re-reads and re-checks after each wake, so spurious wakeups just wait
				// again. An interrupt propagates to the caller.
				mutex.wait(); // Sleep here until signaled
				acctInfo = getAccountInfo();
			}
			mutex.notify();
		}
		
		return acctInfo.getApiKey();
	}

	/**
	 * 
	 * @return the api key, or null if not yet set
	 */
	public static String getApiKeyNoWait() {
		
		AccountInfo acctInfo = getAccountInfo();
		return acctInfo.getApiKey();
	}
	
	/**
	 * 
	 * @return true if an api key is set
	 */
	public static boolean isRegistered() {

		AccountInfo acctInfo = getAccountInfo();
		return (acctInfo.getApiKey() != null);
	}
	
	/**
	 * Using the ACCOUNT_INFO POJO, this calls the remote server to register the device
	 * in the org.sytabex.android.datalogger system.
	 *
	 * @return RegistrationResponse POJO.
	 * @throws IOException 
	 * @throws IllegalAccessException 
	 **/
	public static RegistrationResponse registerDevice() throws IllegalAccessException, IOException {

		// Requires getAccountInfo to have been called first, since nothing here loads the record.
		if (ACCOUNT_INFO == null)
			throw new IllegalStateException("ACCOUNT_INFO == null");
			
		// Will contain the server response
		RegistrationResponse response;

		RemoteAccountManager accountManager = new RemoteAccountManager();
		response = accountManager.registerDevice(ACCOUNT_INFO);

		// If server returned response, then update your ACCOUNT_POJO
		if (response == null) {
			// The stored account is left unchanged on null and on any non-success code. Both are
			// returned to the caller as they are.
			return null;
		} else if (response.getCode() == ResponseStatusCode.SUCCESS_CODE) {
			// Update the ACCOUNT_INFO
			if (logger.isDebug()) {
				logger.d("userId=" + response.getUserId());
				logger.d("apiReadKey set=" + (response.getApiReadKey() != null));
				logger.d("apiWriteKey set=" + (response.getApiWriteKey() != null));
			}
			
			// Updating, saving and notifying under mutex means a woken getApiKey sees the new key
			// when it re-reads.
			synchronized (mutex) {
				ACCOUNT_INFO.setUserId(response.getUserId());
				// Only the write key is kept as the api key. The read key is not stored.
				ACCOUNT_INFO.setApiKey(response.getApiWriteKey());
				
				save(ACCOUNT_INFO);
				mutex.notify();
			}
		}

		return response;
	}
	
	/**
	 * Copies only email and phone number. ACCOUNT_INFO must already be loaded.
	 */
	public static void saveNewData(AccountInfo acctInfo) {
		ACCOUNT_INFO.setEmail(acctInfo.getEmail());
		ACCOUNT_INFO.setPhoneNumber(acctInfo.getPhoneNumber());
		save(ACCOUNT_INFO);
	}
	/**
	 * Persists first, then replaces the cached reference, so later getters return this object.
	 */
	private static void save(AccountInfo acctInfo) {
		StorageManager.save(AccountInfoStoreName, acctInfo, AppManager.getDeviceUUID());
		ACCOUNT_INFO = acctInfo;
	}
	
}
