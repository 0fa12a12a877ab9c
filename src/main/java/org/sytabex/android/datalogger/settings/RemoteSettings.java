package org.sytabex.android.datalogger.settings;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The OTA settings file: its sequence, the update period in ms, the current and required app
 * versions, a message and the servers.
 */
@Root(name = "RemoteSettings")
public class RemoteSettings {

	/**
	 * These four elements are required, and a file missing any of them fails to parse.
	 */
	@Element
	private int sequence;

	@Element
	private long updatePeriod;

	@Element
	private int currentVersion;

	@Element
	private int requiredVersion;

	@Element(required = false)
	private String message;

	/**
	 * Each server is a <server> entry. When there are none, the list stays null.
	 */
	@ElementList(entry = "server", required = false)
	private List<ServerConfig> servers;

	public int getSequence() {
		return sequence;
	}

	public long getUpdatePeriod() {
		return updatePeriod;
	}

	public int getCurrentVersion() {
		return currentVersion;
	}

	public int getRequiredVersion() {
		return requiredVersion;
	}

	public String getMessage() {
		return message;
	}

	public List<ServerConfig> getServers() {
		return servers;
	}
}
