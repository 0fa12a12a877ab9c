/*
 * Serializable bean holding the identifiers and API key of this device's account.
 * RegistrationActivity gets it from AccountManager, sets the email and saves it back before it
 * starts a registration.
 */
package org.sytabex.android.datalogger.model;

import java.io.Serializable;

/**
 * The device's account data, kept by AccountManager in the encrypted store.
 */
public class AccountInfo implements Serializable {

	/**
	 * Stored instances are read back by Java serialization, which rejects a stream written with a
	 * different serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	private String deviceId;
	private String phoneNumber;
	private String email;
	private String userId;
	private String apiKey;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}
