package org.sytabex.android.datalogger.settings;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One server of the OTA settings file: its role, url, and the stations and sensors it serves.
 */
@Root(name = "server")
public class ServerConfig {

	/**
	 * role is an attribute of <server> and url is a required element. stations and sensors may be
	 * absent and stay null.
	 */
	@Attribute
	private String role;

	@Element
	private String url;

	@Element(required = false)
	private String stations;

	@Element(required = false)
	private String sensors;

	public String getRole() {
		return role;
	}

	public String getUrl() {
		return url;
	}

	public String getStations() {
		return stations;
	}

	public String getSensors() {
		return sensors;
	}
}
