package org.sytabex.android.datalogger.service;

import java.io.IOException;

import org.sytabex.android.datalogger.model.StatusNormalStatistics;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.storage.StorageManager;
import org.sytabex.android.util.logging.Logger;
import org.sytabex.core.model.RawObservationDataDeserializer;
import org.sytabex.core.model.RawObservationDataSerializer;

/**
 * Creates, reads and saves the {@link StatusNormalStatistics} upload
 * statistics kept in persistent storage.
 */
public final class StatusHelper {

	private static final Logger logger = Logger.getLogger(StatusHelper.class);

	public static final String UPLOAD_STATS_FILENAME = "upload-stats.bin";

	/**
	 * Acquisition time comes from TimeManager, so it includes the server-derived clock offset.
	 */
	static StatusNormalStatistics newUploadStats() {
		StatusNormalStatistics uploadStats = new StatusNormalStatistics();
		uploadStats.setStationId(SettingsManager.getStationId());
		uploadStats.setStationId(SettingsManager.getStationId());
		uploadStats.setSensorId(SettingsManager.getSensorId());
		uploadStats.setLocation(SettingsManager.getLastLocation());
		uploadStats.setAcquisitionTime(TimeManager.currentTimeMillis());
		return uploadStats;
	}

	/**
	 * Deserializes <em>upload-stats.bin</em> from persistent storage. If we get an
	 * Exception trying to deserialize or otherwise fail to retrieve a
	 * StatusNormalStatistics instance then we should create one.
	 */
	static StatusNormalStatistics readUploadStats() {
		// Try to read serialized upload statistics
		byte[] bytes = StorageManager.readFile(UPLOAD_STATS_FILENAME);
		StatusNormalStatistics uploadStats;
		// A missing file is treated as a first run and starts fresh statistics.
		if (bytes == null) {
			uploadStats = newUploadStats();
		} else {
			uploadStats = null;
			try {
				RawObservationDataDeserializer<StatusNormalStatistics> Deserializer = new RawObservationDataDeserializer<StatusNormalStatistics>();
				uploadStats = Deserializer.deserialize(new StatusNormalStatistics(), bytes);
			} catch (IOException e) {
				logger.e(e);
			}
			// A failed or empty deserialization also falls back to fresh statistics, so callers
			// never receive null.
			if (uploadStats == null) {
				logger.e("uploadStats == null; reinitializing.");
				uploadStats = newUploadStats();
			}
		}
		return uploadStats;
	}

	/**
	 * Serialization or storage errors are only logged; the caller is not told the save failed.
	 */
	static void saveUploadStats(StatusNormalStatistics stats) {
		RawObservationDataSerializer serializer = new RawObservationDataSerializer<StatusNormalStatistics>();
		try {
			StorageManager.save(UPLOAD_STATS_FILENAME, serializer.serialize(stats));
		} catch (IOException e) {
			logger.e(e);
		}
	}
}
