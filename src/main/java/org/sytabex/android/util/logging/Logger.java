/*
 * Caches one logger per class name and filters messages by severity before passing them to the
 * logging library under the class's simple name. A message passes when either the logger's own
 * level or the shared global level allows it, so lowering the global level can only add output.
 * getLogger returns the cached instance but resets its level on every call.
 */
package org.sytabex.android.util.logging;

import com.zaltador.logging.Log;

import java.util.HashMap;

public class Logger {

	public enum Level {TRACE, DEBUG, INFO, WARN, ERROR, FATAL};
	
	private final static HashMap<String, Logger> LoggerMap = new HashMap<String, Logger>();
	
	private static Level DefaultLevel = Level.INFO;
	/**
	 * Starts equal to the default, but a later change to DefaultLevel does not move it.
	 */
	private static Level GlobalLevel = DefaultLevel;
	
	private boolean enabled = true;
	private Level level = Level.INFO;
	private String simpleName;
	private String fqName;
    
	/**
	 * @param clazz the class whose names identify this logger
	 */
	protected Logger(Class<?> clazz) {
		this.fqName = clazz.getName();
		this.simpleName = clazz.getSimpleName();
	}
	
	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz, DefaultLevel);
	}
	
	public static Logger getLogger(Class<?> clazz, Level level) {
		Logger logger = LoggerMap.get(clazz.getName());
		if (logger == null) {
			logger = new Logger(clazz);
			LoggerMap.put(logger.fqName, logger);
		}
		// This also runs on cache hits, so a later getLogger(clazz) without a level puts a custom
		// level back to DefaultLevel.
		logger.setLevel(level);
		return logger;
	}

	public static void setGlobalLevel(Level level) { GlobalLevel = level; }
	public static Level getGlobalLevel() { return GlobalLevel; }

	public static void setDefaultLevel(Level level) { DefaultLevel = level; }
	public static Level getDefaultLevel() { return DefaultLevel; }
	
	public static void setEnabled(String fqName, boolean enabled) {
		Logger logger = LoggerMap.get(fqName);
		if (logger != null) logger.setEnabled(enabled);
	}

	public static boolean isEnabled(String fqName) {
		Logger logger = LoggerMap.get(fqName);
		// Names that were never registered report false, even though a new instance starts
		// enabled.
		return logger != null ? logger.isEnabled() : false;
	}
	
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public boolean isEnabled() { return enabled; }
	
	public void setLevel(Level level) { this.level = level; }
	public Level getLevel() { return level; }
	
	private boolean isLevelEnabled(Level level) {
		// Levels compare by declaration order. With level WARN and global INFO, debug fails both
		// checks, while info passes through the global one.
		return (this.level.compareTo(level) <= 0 || GlobalLevel.compareTo(level) <= 0);
	}
	
	public boolean isDebug() {
		return isLevelEnabled(Level.DEBUG);
	}
	
	public void debug(Object msg) {
		if (isLevelEnabled(Level.DEBUG)) {
			Log.d(simpleName, msg.toString());
		}
	}
	/**
	 * A null msg throws NullPointerException here before debug is reached.
	 */
	public void d(Object msg) { debug(msg.toString()); }
	
	public void info(Object msg) {
		if (isLevelEnabled(Level.INFO)) {
			Log.i(simpleName, msg.toString());
		}
	}
	public void i(Object msg) { info(msg.toString()); }
	
	public void i(Throwable tw) {
		// Unlike the other logging methods, this one logs regardless of level.
		Log.i(simpleName, android.util.Log.getStackTraceString(tw));
	}
	
	public void warn(Object msg) {
		if (isLevelEnabled(Level.WARN)) {
			Log.w(simpleName, msg.toString());
		}
	}
	public void w(Object msg) { warn(msg.toString()); }
	
	public void error(Object msg) {
		if (isLevelEnabled(Level.ERROR)) {
			Log.e(simpleName, msg.toString());
		}
	}
	public void e(Object msg) { error(msg.toString()); }
	
	public void e(Throwable tw) {
		if (isLevelEnabled(Level.ERROR)) {
			Log.e(simpleName, tw);
		}
	}
	public void e(Object msg, Throwable tw) {
		if (isLevelEnabled(Level.ERROR)) {
			Log.e(simpleName, msg.toString(), tw);
		}
	}
}
