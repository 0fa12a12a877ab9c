package org.sytabex.android.datalogger.logging.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A message for the log message screen, stamped with the time it was made.
 */
public class LogMessage {

	private final long time;
	private final String message;

	public LogMessage(String message) {
		this.time = System.currentTimeMillis();
		this.message = message;
	}

	public long getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The text shown in the list: local time, then the message.
	 */
	@Override
	public String toString() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps the digits ASCII, and the time zone is the device default.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time))
				+ " " + message;
	}
}
