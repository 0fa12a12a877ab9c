/*
 * Exposes six upload counters as typed getters and setters over the longValues array inherited
 * from RawObservationData. The constructor sets the record type to STATUS_NORMAL and sizes the
 * array to exactly six slots, so each counter lives at a fixed index. Every counter starts at zero
 * because the array is new.
 */
package org.sytabex.android.datalogger.model;

import org.sytabex.core.model.RawObservationType;

/**
 * Upload statistics, kept in longValues so that they travel through the core serializer:
 * observations, files and bytes uploaded, then the same over WiFi.
 */
public class StatusNormalStatistics extends RawObservationData {

	/**
	 * Indices into longValues: the totals sit at 0 to 2 and the WiFi share at 3 to 5. Changing an
	 * index moves where that counter sits in the array.
	 */
	private static final int OBSERVATIONS = 0;
	private static final int FILES = 1;
	private static final int BYTES = 2;
	private static final int WIFI_OBSERVATIONS = 3;
	private static final int WIFI_FILES = 4;
	private static final int WIFI_BYTES = 5;

	public StatusNormalStatistics() {
		setType(RawObservationType.STATUS_NORMAL);
		setLongValues(new long[6]);
	}

	public long getObservationsUploaded() {
		return getLongValues()[OBSERVATIONS];
	}

	public void setObservationsUploaded(long count) {
		getLongValues()[OBSERVATIONS] = count;
	}

	/**
	 * File counts are stored as long but returned as int, so a stored value above
	 * Integer.MAX_VALUE wraps; for example, 2147483648 comes back as -2147483648.
	 */
	public int getFilesUploaded() {
		return (int) getLongValues()[FILES];
	}

	/**
	 * The int widens to long with no loss.
	 */
	public void setFilesUploaded(int count) {
		getLongValues()[FILES] = count;
	}

	public long getBytesUploaded() {
		return getLongValues()[BYTES];
	}

	public void setBytesUploaded(long count) {
		getLongValues()[BYTES] = count;
	}

	public long getWiFiObservationsUploaded() {
		return getLongValues()[WIFI_OBSERVATIONS];
	}

	public void setWiFiObservationsUploaded(long count) {
		getLongValues()[WIFI_OBSERVATIONS] = count;
	}

	public int getWiFiFilesUploaded() {
		return (int) getLongValues()[WIFI_FILES];
	}

	public void setWiFiFilesUploaded(int count) {
		getLongValues()[WIFI_FILES] = count;
	}

	public long getWiFiBytesUploaded() {
		return getLongValues()[WIFI_BYTES];
	}

	public void setWiFiBytesUploaded(long count) {
		getLongValues()[WIFI_BYTES] = count;
	}
}
