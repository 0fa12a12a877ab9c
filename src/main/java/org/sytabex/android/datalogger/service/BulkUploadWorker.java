package org.sytabex.android.datalogger.service;

import com.zaltador.core.net.AcceptXmlRequestHandler;
import com.zaltador.core.net.RemoteResourceManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.sytabex.android.datalogger.ApiConfig;
import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.datalogger.account.AccountManager;
import org.sytabex.android.datalogger.model.RawObservationData;
import org.sytabex.android.datalogger.model.StatusNormalStatistics;
import org.sytabex.android.util.DataUtil;
import org.sytabex.android.util.logging.Logger;
import org.sytabex.common.util.StreamUtil;
import org.sytabex.core.model.RawObservationDataDeserializer;
import org.sytabex.core.model.RawObservationDataSerializer;

/**
 * The Class BulkUploadWorker. This class is responsible for orchestrating the
 * batching and uploading of serialized observations ({@code RawObservationData}
 * objects).
 *
 * <p>This class uses a {@link FilenameFilter} to identify serialized
 * observation data files in the storage directory obtained via the
 * {@link ConfigManager}. The filter only accepts files with the .ser
 * extension.  Files are read, deserialized, and written into a GZIP compressed
 * temp file which is then uploaded via an HTTP POST request to the data store.
 */
class BulkUploadWorker extends RemoteResourceManager implements Runnable {

	/** The constant representing the default maximum upload file size. */
	public static final long MAX_SINGLE_UPLOAD_SIZE_DEFAULT = 10485760L;

	/** Static class object logger. */
	private static final Logger logger = Logger.getLogger(BulkUploadWorker.class);
	
	/** The serializer instance used to write {@code RawObservationData} into the compressed temp file. */
	private final RawObservationDataSerializer<RawObservationData> Serializer =
		new RawObservationDataSerializer<RawObservationData>();

	/** The deserializer instance used to read {@code RawObservationData} files. */
	private final RawObservationDataDeserializer<RawObservationData> Deserializer =
		new RawObservationDataDeserializer<RawObservationData>();

	/** Filter to find any serialized data objects. */
	final FilenameFilter filter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			// Only the name suffix is checked. Directories that match are skipped later in run().
			return name.endsWith(".ser");
		}
	};

	/** The source path. */
	private final String srcpath;

	/** The reference to the settings helper object instance. */
	private final SettingsHelper settingsHelper;

	/** The current state of the Enabled flag. This flag is cleared via the
	 * 'terminate' method, which also interrupts the thread. */
	private boolean enabled;

	/** The current state of the Running flag. */
	private boolean isRunning;
	
	/** Flag to track a Network IO error. */
	private boolean networkError = false;
	
	/** Flag to track an authentication error. */
	private boolean authenticationError = false;
	
	/** The statistics object used to accumulate upload statistics. */
	private final StatusNormalStatistics uploadStats;
	
	/**
	 * The maximum upload size. Once a batch has reached this value, further
	 * files are put into a new batch, which is sent in its own HTTP POST request.
	 */
	private long maxUploadSize = MAX_SINGLE_UPLOAD_SIZE_DEFAULT;

	/**
	 * Our local reference to the thread executing {@link #run()}.
	 */
	private Thread ourThread;

	/**
	 * Class constructor.
	 *
	 * @param settingsHelper the settings helper instance that maintains
	 * up-to-date settings variables
	 */
	BulkUploadWorker(SettingsHelper settingsHelper) {
		super();
		this.settingsHelper = settingsHelper;
		// The path is read once at construction, so later changes to the storage path do not
		// affect this worker.
		srcpath = ConfigManager.getAbsoluteDataStorePath();
		// Stats loaded here are added to by updateCounters() and saved again when run() finishes.
		uploadStats = StatusHelper.readUploadStats();
	}

	/**
	 * Returns a flag indicating whether this worker is currently running.
	 *
	 * @return true, if is running
	 */
	boolean isRunning() {
		return isRunning;
	}

	/**
	 * Terminate our internal thread.
	 */
	void terminate() {
		logger.i("terminate()");
		enabled = false;
		// The interrupt ends a blocking wait in the upload; enabled alone would not be noticed
		// until then.
		ourThread.interrupt();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// The thread is recorded before anything else so that terminate() has a target as soon as
		// the worker starts.
		ourThread = Thread.currentThread();
		isRunning = true;
		enabled = true;
		logger.i("*** STARTING; priority=" + ourThread.getPriority());
		logger.i("loggerLevel=" + logger.getLevel().name());
		
		if (!isNetworkAvailable()) {
			logger.e("No network connectivity.");
			logger.i("*** ENDING");
			isRunning = false;
			return;
		}
		
		if (!AccountManager.isRegistered()) {
			logger.e("No apiKey.");
			logger.i("*** ENDING");
			isRunning = false;
			return;
		}
		
		// Auth token and handler must be set before any request; they apply to every group posted
		// in this run.
		super.setAuthToken(AccountManager.getApiKeyNoWait());
		super.addHandler(new AcceptXmlRequestHandler());
		
		// Define a new file that represents the input directory to read from.
		final File srcdir = new File(srcpath);
		if (!srcdir.isDirectory()) {
			logger.e("srcdir is NOT directory!");
			logger.i("*** ENDING");
			isRunning = false;
			return;
		}
		
		// A list is used to group our files in to batches, each of the provided
		// maximum size. This way, an unexpectedly large batch of files which is much
		// greater than our maximum payload size is split over several uploads.
		ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
		ArrayList<String> group;
		
		// Wrap our anticipated network I/O in a grand try/catch
		try {
			String[] files = srcdir.list(filter);
			// File.list returns null when the directory cannot be read, so null is treated the
			// same as no files.
			if (files == null || files.length == 0) {
				logger.i("No files.");
				logger.i("*** ENDING");
				return;
			}
			
			logger.i("files.length=" + files.length);
			group = new ArrayList<String>();
			groups.add(group);
			long totalBytes = 0;
			
			// Read all files in the directory in to a List of Lists of file paths.
			for (String fname : files) {
				String srcfile = srcpath + "/" + fname;
				File f = new File(srcfile);
				if (f.isDirectory()) {
					logger.e("Directory: " + srcfile);
				} else {
					long len = f.length();
					// The check is made against the size before adding this file, so a group can
					// go past maxUploadSize by one file. For example, with a 10 MiB limit, a group
					// at 9 MiB still takes a 5 MiB file and reaches 14 MiB; the next file starts a
					// new group.
					if (totalBytes < maxUploadSize) {
						group.add(srcfile);
						totalBytes += len;
					} else {
						logger.d("group.size()=" + group.size() + "; totalBytes=" + totalBytes);
						group = new ArrayList<String>();
						groups.add(group);
						group.add(srcfile);
						// The new group's running total starts with this file's length alone.
						totalBytes = len;
					}
				}
			}
			
			logger.d("Last group.size()=" + group.size() + "; totalBytes=" + totalBytes);
			

			// Iterate over the entries of the list of groups
			for(ArrayList<String> entry : groups) {
				// A terminate() stops the groups still pending.
				if (!enabled) {
					break;
				}
				// Connectivity is checked again before each group, because settings can change
				// while earlier groups upload.
				if (!isNetworkAvailable()) {
					logger.e("No network connectivity.");
					break;
				}
				
				try {
					uploadGroup(entry);
					// Clearing only happens after a successful upload; failed groups stay listed,
					// and their files stay on disk.
					entry.clear();
				} catch (IOException e) {
					logger.e(e);
					networkError = true;
					// The first failure stops all remaining groups. Their files are left in place
					// for a later run.
					break;
				} catch (IllegalAccessException le) {
					logger.e(le);
					authenticationError = true;
					break;
				}
				if (networkError) {
					break;
				}
			}
		} catch (Exception ex) {
			// Interruption from terminate() can show up here as InterruptedException thrown by the
			// network layer.
			if (ex instanceof InterruptedException) {
				logger.i("InterruptedException; enabled=" + enabled);
				enabled = false;
			} else {
				logger.e("Terminating...", ex);
				ex.printStackTrace();
			}
		} catch (Throwable tr) {
			logger.e("Terminating...", tr);
			tr.printStackTrace();
		} finally {
			// Stats are always saved, even after an error, and isRunning is cleared on every exit
			// from the try.
			StatusHelper.saveUploadStats(uploadStats);
			isRunning = false;
		}
		logger.i("*** ENDING");
	}
	
	/**
	 * Uploads a group of serialized {@code RawObservationData} files.
	 *
	 * @param entry the paths of the files in the group
	 * @throws IllegalAccessException the illegal access exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void uploadGroup(final ArrayList<String> entry)
			throws IllegalAccessException, IOException {
		int fileCount = 0;
		int itemCount = 0;
		long startTime = System.currentTimeMillis();
		File tmpFile;
		int tmpFileLen;
		String tmpFileStr;
	
		// STEP 1: Concatenate all files in the group to a new temp file.
		tmpFileStr = DataUtil.generateTempFile();
		// This is an empty typed array that only tells the deserializer the element type.
		RawObservationData[] tmpCollection = new RawObservationData[0];
		RawObservationData[] deserializedObj;
		InputStream tmpIn = null;
		GZIPOutputStream tmpOut = null;
		try {
			try {
				tmpOut = new GZIPOutputStream(org.sytabex.android.storage.StorageManager.openExternalFileForWriting(tmpFileStr));
				for (String filename : entry) {
					tmpIn = org.sytabex.android.storage.StorageManager.openExternalFileForReading(filename);
					// Each file is fully deserialized and serialized again into the shared gzip
					// stream, so the upload is one compressed stream holding every file's records.
					deserializedObj = Deserializer.deserialize(tmpCollection, StreamUtil.readFully(tmpIn));
					itemCount += deserializedObj.length;
					byte[] serializedObj = Serializer.serialize(deserializedObj);
					tmpOut.write(serializedObj);
					// Each input is closed right after use so that only one file handle is open at
					// a time; the finally block closes a stream left open by an exception.
					StreamUtil.close(tmpIn);
					tmpIn = null;
					fileCount++;
				}
				tmpOut.flush();
				// finish() writes the gzip trailer; without it the server would get a truncated
				// stream.
				tmpOut.finish();
			} catch (IOException e) {
				logger.e(e);
				org.sytabex.android.storage.StorageManager.deleteExternalFile(tmpFileStr);
				throw e;
			}
		} finally {
			StreamUtil.close(tmpIn);
			StreamUtil.close(tmpOut);
		}

		// STEP 2: Read the temp file and dispatch it to the server, then delete it.
		tmpFile = new File(tmpFileStr);
		// The int cast limits the compressed size to under 2 GiB for the length passed to the
		// POST.
		tmpFileLen = (int) tmpFile.length();
		byte[] responseBody;
		
		// The WiFi state is sampled before the POST so that the stats are filed under the link
		// used at send time.
		final boolean wifiConnected = settingsHelper.isWiFiConnected();
		
		try {
			// Dispatch the file and get the response.
			tmpIn = org.sytabex.android.storage.StorageManager.openExternalFileForReading(tmpFileStr);
			responseBody = super.getResponseBodyByPost(ApiConfig.getDataloggerUrl(), tmpIn, tmpFileLen);
			if (logger.isDebug()) {
				logResponseBody("uploadFile", responseBody);
			}
		} catch (IOException e) {
			logger.e(e);
			throw e;
		} finally {
			// Close the stream handle.
			StreamUtil.close(tmpIn);
			// Delete the local temp file.
			boolean deleted = org.sytabex.android.storage.StorageManager.deleteExternalFile(tmpFile);
			if (deleted) {
				logger.d("File deleted: " + tmpFileStr);
			} else {
				logger.e("COULD NOT DELETE FILE: " + tmpFileStr);
			}
		}
		
		// If the upload was not successful, keep the group's files and signal an error.
		if (responseCode != HttpURLConnection.HTTP_OK)
			throw new IOException("responseCode != HTTP_RESPONSE_OK");

		// Delete all files in the group.
		for (String filename : entry) {
			if (org.sytabex.android.storage.StorageManager.deleteExternalFile(filename)) {
				logger.d("File deleted: " + filename);
			} else {
				logger.e("COULD NOT DELETE FILE: " + filename);
			}
		}

		long endTime = System.currentTimeMillis();
		long elapsed = endTime - startTime;
		// The compressed size is counted here, not the size of the source files.
		updateCounters(itemCount, fileCount, tmpFileLen, wifiConnected);
		if (logger.isDebug()) {
			logger.d("Uploaded observations=" + itemCount);
			logger.d("Uploaded files=" + fileCount);
			logger.d("Uploaded 1 item; bytes=" + tmpFileLen);
			logger.d("Elapsed=" + elapsed + "ms");
		}
	}
	
	/**
	 * Updates the upload statistics and saves them.
	 *
	 * @param itemCount the number of uploaded observations
	 * @param fileCount the number of uploaded files
	 * @param tmpFileLen the number of uploaded bytes
	 * @param wifiConnected whether the upload went over WiFi
	 */
	private void updateCounters(int itemCount, int fileCount, long tmpFileLen, boolean wifiConnected) {
		// Update stats
		long itemsUploaded = uploadStats.getObservationsUploaded();
		itemsUploaded += itemCount;
		uploadStats.setObservationsUploaded(itemsUploaded);

		int filesUploaded = uploadStats.getFilesUploaded();
		filesUploaded += fileCount;
		uploadStats.setFilesUploaded(filesUploaded);

		long bytesUploaded = uploadStats.getBytesUploaded();
		bytesUploaded += tmpFileLen;
		uploadStats.setBytesUploaded(bytesUploaded);
		
		if (wifiConnected) {
			// update the WiFi counters
			long cItemsUploaded = uploadStats.getWiFiObservationsUploaded();
			cItemsUploaded += itemCount;
			uploadStats.setWiFiObservationsUploaded(cItemsUploaded);

			int cFilesUploaded = uploadStats.getWiFiFilesUploaded();
			cFilesUploaded += fileCount;
			uploadStats.setWiFiFilesUploaded(cFilesUploaded);

			long cBytesUploaded = uploadStats.getWiFiBytesUploaded();
			cBytesUploaded += tmpFileLen;
			uploadStats.setWiFiBytesUploaded(cBytesUploaded);
		}
		
		// Saving after each group keeps the totals from earlier groups if a later group fails.
		StatusHelper.saveUploadStats(uploadStats);
	}

	/**
	 * Log response body.
	 *
	 * @param from the name of the calling method
	 * @param body the body
	 */
	private void logResponseBody(String from, byte[] body) {
		// The bytes are decoded with the platform default charset.
		logger.d(from + ".responseBody=" + new String(body));
	}


	/**
	 * Is network availble?
	 *
	 * @return true if the settings allow sending data
	 */
	private boolean isNetworkAvailable() {
		return settingsHelper.isClearToSend();
	}
}
