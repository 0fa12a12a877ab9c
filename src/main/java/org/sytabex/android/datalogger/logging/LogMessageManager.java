package org.sytabex.android.datalogger.logging;

import java.util.ArrayList;
import java.util.List;

import org.sytabex.android.datalogger.logging.model.LogMessage;

/**
 * Keeps the log messages of this process, in the order they were added.
 */
public final class LogMessageManager {

	/**
	 * Grows without limit for the life of the process. Every access holds this list's lock.
	 */
	private static final List<LogMessage> messages = new ArrayList<LogMessage>();

	private LogMessageManager() {
	}

	public static void add(LogMessage message) {
		synchronized (messages) {
			messages.add(message);
		}
	}

	/**
	 * @return a copy of the messages kept so far
	 */
	public static List<LogMessage> getMessages() {
		synchronized (messages) {
			// Copied under the lock so callers can iterate over it while other threads add
			// messages.
			return new ArrayList<LogMessage>(messages);
		}
	}
}
