package org.sytabex.android.datalogger.service;

import android.net.NetworkInfo;

import org.sytabex.common.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.sytabex.android.datalogger.ApiConfig;
import org.sytabex.android.datalogger.AppManager;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.util.logging.Logger;

public final class TimeManager {

	private static final Logger logger = Logger.getLogger(TimeManager.class);

	/**
	 * Milliseconds added to the device clock to match the server clock; the value is positive when
	 * the device runs behind.
	 */
	private static long offset = 0L;

	/*
	 * Maximum absolute time offset, in milliseconds, for the device time
	 * to be considered within limits.
	 */
	public static final long OFFSET_LIMIT = 60000L; // one minute


	public static long getOffset() {
		return offset;
	}

	/**
	 * The bound is inclusive: an offset of exactly ±60000 ms is still within limits.
	 */
	public static boolean isDeviceTimeWithinLimits() {
		return Math.abs(offset) <= OFFSET_LIMIT;
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis() + offset;
	}

	/**
	 * Ask {@link ApiConfig#getRemoteTimeserverUrl()} what time point
	 * it thinks it is, and attempt to correct our time to match.
	 *
	 * @return true if we were able to connect to the url and obtain a
	 * valid timestamp, or false otherwise.
	 */
	public static boolean getRemoteTime() {

		boolean retVal;

		if (!isNetworkAvailable()) {
			retVal = false;
		} else {

			retVal = false;
			InputStream is = null;
			HttpURLConnection httpConnection = null;

			try {

				long startTime = System.currentTimeMillis();

				httpConnection = (HttpURLConnection) new URL(ApiConfig.getRemoteTimeserverUrl()).openConnection();

				is = httpConnection.getInputStream();
				if (is != null) {
					byte[] data = StreamUtil.readFully(is);
					// The response body must be a plain decimal millisecond timestamp; anything
					// else throws NumberFormatException, which gives false below.
					long timestamp = Long.parseLong(new String(data, "UTF-8").trim());
					long endTime = System.currentTimeMillis();
					long elapsed = System.currentTimeMillis() - startTime;

					// The split into sign and magnitude keeps rawDiff non-negative before half the
					// round trip is applied to it.
					int sign = (endTime > timestamp ? -1 : 1);
					long rawDiff = sign < 0 ? endTime - timestamp : timestamp - endTime;
					// The server stamped the time about half the round trip before endTime, so half
					// of it is added to the server time. Example: server 10000, endTime 9000,
					// elapsed 200 gives rawDiff 1000, adjusted 1100, offset +1100.
					long adjustedDiff = rawDiff + sign * ((elapsed) / 2L);

					// The offset is persisted as well as set in memory, together with the time
					// this check was made.
					offset = (sign * adjustedDiff);
					retVal = true;
					SettingsManager.setTimeOffset(offset);
					SettingsManager.setLastTimeCheckTime(endTime);

					if (logger.isDebug()) {
						logger.d("timestamp=" + timestamp);
						logger.d("endTime=" + endTime);
						logger.d("elapsed=" + elapsed);
						logger.d("rawDiff=" + rawDiff);
						logger.d("adjustedDiff=" + adjustedDiff);
						logger.d("offset=" + offset);
					}
				}

       		} catch (MalformedURLException e) {
            	e.printStackTrace();
       		} catch (IOException e) {
       			e.printStackTrace();
       		} catch (NumberFormatException e) {
       			e.printStackTrace();
       		} finally {
       			StreamUtil.close(is);
       			if (httpConnection != null) {
       				httpConnection.disconnect();
       			}
       		}
		}

		return retVal;
	}

	public static boolean isNetworkAvailable() {
		switch (AppManager.getNetworkState()) {
			case CONNECTED:
				return true;
			default:
				return false;
		}
	}
}
