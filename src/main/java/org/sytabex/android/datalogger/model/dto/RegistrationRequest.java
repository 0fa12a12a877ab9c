/*
 * Simple XML writes this bean as a RegistrationRequest element whose child elements deviceId,
 * email and userAgent take the field names.
 */
package org.sytabex.android.datalogger.model.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The body that RemoteAccountManager posts to register a device.
 */
@Root(name = "RegistrationRequest")
public class RegistrationRequest {

	/**
	 * required = false lets each field be null: Simple XML leaves a null field's element out when
	 * writing and accepts its absence when reading.
	 */
	@Element(required = false)
	private String deviceId;

	@Element(required = false)
	private String email;

	@Element(required = false)
	private String userAgent;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
