/*
 * Prints tagged log lines to standard output, each with a GMT timestamp and the thread name and
 * priority. After enableRemoteLogging, each unformatted line is also passed to a RemoteLogger.
 * Static methods do the printing. Instances hold a tag and a level cap that filter warn, info and
 * debug calls before handing them to the static methods.
 */
package com.zaltador.logging;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class Log
{
	static final String ERROR_TAG = "ERROR: ";
	static final String WARN_TAG = "WARN: ";
	static final String INFO_TAG = "INFO: ";
	static final String DEBUG_TAG = "DEBUG: ";
	static final String VERBOSE_TAG = "VERBOSE: ";
	
	
	/**
	 * Instance methods compare these against maxLevel. A call passes when maxLevel is at or above
	 * the call's level.
	 */
	public static final int ERROR_LEVEL = 0;
	public static final int WARN_LEVEL = 1;
	public static final int INFO_LEVEL = 2;
	public static final int VERBOSE_LEVEL = 3;
	public static final int DEBUG_LEVEL = 4;
	
	private static TimeZone timezone = null;
	static
	{
		timezone = TimeZone.getTimeZone("GMT");
		remoteLogger = null;
	}
	
	private static RemoteLogger remoteLogger = null;
	
	private String tag;
	private int maxLevel = DEBUG_LEVEL;
	
	
	
	public Log(String tag, int maxLevel)
	{
		this.tag = tag;
		this.maxLevel = maxLevel;
	}
	
	public Log(String tag)
	{
		this(tag, Log.DEBUG_LEVEL);
	}
	
	
	/**
	 * Error calls are not checked against maxLevel, so they are always printed.
	 */
	public void e(String message)
	{
		e(this.tag, message);
	}
	public void e(Throwable t)
	{
		e(this.tag, t);
	}
	
	public void w(String message)
	{
		if(maxLevel >= WARN_LEVEL)
		{
			w(this.tag, message);
		}
	}
	
	public void i(String message)
	{
		if(maxLevel >= INFO_LEVEL)
		{
			i(this.tag, message);
		}
	}
	
	public void d(String message)
	{
		// Debug passes only when maxLevel is DEBUG_LEVEL (4), the highest value, which is also the
		// default.
		if(maxLevel >= DEBUG_LEVEL)
		{
			d(this.tag, message);
		}
	}
	
	
	
	
	public static void i(String tag, String message)
	{
		println(Log.INFO_TAG + tag + ": " + message);
	}
	
	public static void d(String tag, String message)
	{
		println(Log.DEBUG_TAG + tag + ": " + message);
	}
	
	public static void e(String tag, String message)
	{
		println(Log.ERROR_TAG + tag + ": " + message);
	}
	
	public static void e(String tag, Throwable t)
	{
		println(Log.ERROR_TAG + tag + ": " + t.getClass().getName() + ": " + t.getMessage());
	}
	
	public static void e(String tag, String message, Throwable t)
	{
		println(Log.ERROR_TAG + tag + ": " + message + ": " + t.getClass().getName() + ": " + t.getMessage());
	}
	
	public static void w(String tag, String message)
	{
		println(Log.WARN_TAG + tag + ": " + message);
	}
	
	
	
	
	/**
	 * Standard output gets the timestamped line. The remote logger gets the message without the
	 * timestamp and thread prefix.
	 */
	private static void println(String message)
	{
		String formatted = format(message);
		System.out.println(formatted);
		
		if(remoteLogger != null)
		{
			remoteLogger.log(message);
		}
	}
	
	//[yyyy/mm/dd hh:mm:ss.mmm TZINFO] [THREAD_NAME, THREAD_PRIORITY] MESSAGE
	static String format(String message)
	{
		Calendar cal = Calendar.getInstance(timezone);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("[");
		sb.append(String.valueOf(cal.get(Calendar.YEAR)));
		sb.append("/");
			int month = cal.get(Calendar.MONTH);
			// Calendar.MONTH counts from 0, so January becomes 1 and is padded to "01".
			month++;
			if(month < 10)
			{
				sb.append("0");	
			}
			sb.append(String.valueOf(month));
		sb.append("/");
		sb.append(String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH)));
		sb.append(" ");
		sb.append(String.format(Locale.US, "%02d", cal.get(Calendar.HOUR_OF_DAY)));
		sb.append(":");
		sb.append(String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE)));
		sb.append(":");
		sb.append(String.format(Locale.US, "%02d", cal.get(Calendar.SECOND)));
		sb.append(".");
		sb.append(String.format(Locale.US, "%03d", cal.get(Calendar.MILLISECOND)));
		sb.append(" ");
		sb.append(timezone.getID());
		sb.append("]");
		sb.append(" ");
		sb.append("[");
		sb.append(Thread.currentThread().getName());
		sb.append(", ");
		sb.append(Thread.currentThread().getPriority());
		sb.append("]");
		sb.append(" ");
		sb.append(message);
		
		return sb.toString();
	}
	
	/**
	 * Only the first call creates and starts a logger. Later calls are ignored, even if they pass
	 * a different host or port.
	 */
	public static synchronized void enableRemoteLogging(String host, int port)
	{
		if(remoteLogger == null)
		{
			remoteLogger = new RemoteLogger(host, port);
			remoteLogger.start();
		}
	}
	
}
