/*
 * Runs on its own thread, taking observations from a bounded queue and writing them out in
 * batches, one serialized file per batch named after the second the batch started. Producers call
 * add, which never blocks and returns false when the queue is full. run waits for a first item,
 * keeps collecting until about one second has passed, saves the list and tells the upload worker,
 * if one exists, that a file was added. enableUploadWorker must be called before run for the
 * upload thread to be started there. If the loop ends while still enabled, the controller is asked
 * to restart the worker.
 */
package org.sytabex.android.datalogger.service;

import org.sytabex.android.storage.StorageManager;
import com.zaltador.logging.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.datalogger.model.RawObservationData;
import org.sytabex.core.model.RawObservationDataSerializer;

final class StorageWorker implements Runnable, ContinuousUploadWorker.UploadWorkerController {

	private static final String LOGTAG = StorageWorker.class.getSimpleName();
	private static final boolean DEBUG = true;

	private static final RawObservationDataSerializer<RawObservationData> Serializer = new RawObservationDataSerializer<RawObservationData>();
	private static final RawObservationData[] empty = new RawObservationData[0];

	/**
	 * offer returns false instead of waiting when all 1000 slots are taken.
	 */
	private final ArrayBlockingQueue<RawObservationData> queue = new ArrayBlockingQueue<RawObservationData>(1000);
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HHmmss");

	private final String storePath;

	private Thread ourThread;
	private Thread uploadWorkerThread;
	private ContinuousUploadWorker uploadWorker;
	private final StorageWorkerController storageWorkerController;
	private boolean enabled;
	private boolean isRunning;
	private int sampleCount;

	StorageWorker(StorageWorkerController storageWorkerController) {
		super();
		this.storageWorkerController = storageWorkerController;
		this.storePath = ConfigManager.getAbsoluteDataStorePath();
	}

	/**
	 * Only builds the upload thread; run starts it, so this must come before run. Passing false
	 * leaves any existing worker untouched.
	 */
	void enableUploadWorker(boolean enabled) {
		if (enabled) {
			this.uploadWorker = new ContinuousUploadWorker(this);
			this.uploadWorkerThread = new Thread(uploadWorker, "UploadWorker");
			this.uploadWorkerThread.setPriority(Thread.NORM_PRIORITY + 1);
		}
	}

	boolean add(RawObservationData rawData) {
		return queue.offer(rawData);
	}

	/**
	 * The source file is deleted only once its contents are queued; if the queue is full it stays.
	 */
	boolean add(RawObservationData rawData, String filename) {
		// On a null read nothing is queued and the file is kept.
		byte[] data = StorageManager.readFromExternalStorage(filename);
		if (data == null) {
			return false;
		} else {
			rawData.setValues(data);
			boolean queued = queue.offer(rawData);
			if (queued) StorageManager.deleteExternalFile(filename);
			return queued;
		}
	}

	boolean isRunning() {
		return isRunning;
	}

	/**
	 * run must already have started, since ourThread is assigned there. Clearing enabled first
	 * makes run's finally block shut down instead of restarting.
	 */
	void terminate() {
		Log.i(LOGTAG, "terminate()");
		enabled = false;
		ourThread.interrupt();
	}

	private void restart() {
		if (storageWorkerController == null) {
			Log.w(LOGTAG, "storageWorkerController == null; Cannot restart.");
		} else {
			storageWorkerController.restartStorageWorker();
		}
	}

	private void startUploadWorker() {
		uploadWorkerThread.start();
		Log.d(LOGTAG, "*** Started UploadWorker");
	}

	@Override
	public void restartUploadWorker() {
		// The worker is replaced rather than restarted because a Thread can be started only once.
		uploadWorker.terminate();
		uploadWorker = new ContinuousUploadWorker(this);
		uploadWorkerThread = new Thread(uploadWorker, "UploadWorker");
		uploadWorkerThread.setPriority(Thread.NORM_PRIORITY + 1);
		startUploadWorker();
	}

	@Override
	public void run() {
		// Kept so terminate can interrupt this thread while it blocks in take or poll.
		ourThread = Thread.currentThread();
		isRunning = true;
		enabled = true;
		Log.d(LOGTAG, "*** STARTING; priority=" + ourThread.getPriority() + "; uploadWorker=" + uploadWorker);
		if (uploadWorkerThread != null) startUploadWorker();

		// The first pass has an empty list and resets cal after take, so this value only seeds it.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		long now = cal.getTimeInMillis();

		ArrayList<RawObservationData> list = new ArrayList<RawObservationData>();

		try {
			// Time elapsed since the current one-second batch started, as of the last added item
			long duration = 0L;
			while (enabled) {

				RawObservationData rawData;
				if (list.size() > 0) {
					// Waits only for the rest of the batch's second; with duration 700 it waits
					// ONE_SECOND - 700 ms, and a null result means time ran out.
					rawData = queue.poll(ConfigManager.ONE_SECOND - duration, TimeUnit.MILLISECONDS);
				} else {
					// With nothing collected there is no deadline, so this blocks until an item
					// arrives or the thread is interrupted.
					rawData = queue.take();
					// The batch starts at the second its first item arrives.
					cal.setTimeInMillis(System.currentTimeMillis());
					cal.set(Calendar.MILLISECOND, 0);
					now = cal.getTimeInMillis();
				}
				if (rawData != null) {
					list.add(rawData);
					sampleCount++;
					duration = System.currentTimeMillis() - now;
					// A null poll skips this check and falls through to the save.
					if (duration < ConfigManager.ONE_SECOND) continue;
				}

				// The file name comes from the batch's start second held in cal.
				saveData(list, cal.getTime());
				list.clear();
				if (uploadWorker != null) uploadWorker.notifyFileAdded();

				cal.setTimeInMillis(System.currentTimeMillis());
				cal.set(Calendar.MILLISECOND, 0);
				now = cal.getTimeInMillis();
			}
		} catch (InterruptedException e) {
			// Clearing enabled and restoring the interrupt flag make finally stop the upload
			// worker instead of requesting a restart.
			Log.e(LOGTAG, "InterruptedException; enabled=" + enabled);
			enabled = false;
			Thread.currentThread().interrupt();
		} catch (Throwable t) {
			// Any other error leaves enabled true, so finally asks the controller for a restart.
			Log.e(LOGTAG, "Terminating...", t);
			t.printStackTrace();
		} finally {
			isRunning = false;
			// Collected items are written before exit; items still in the queue are not.
			if (list.size() > 0) saveData(list, cal.getTime());
			if (enabled) {
				Log.e(LOGTAG, "StorageWorker Ending but enabled=true, initiating restart");
				restart();
			} else {
				if (uploadWorkerThread != null) {
					uploadWorker.terminate();
					uploadWorkerThread = null;
					uploadWorker = null;
				}
			}

			Log.d(LOGTAG, "*** ENDING");
		}
	}

	/**
	 * Failures are only logged and the caller clears the list anyway, so a batch that fails to
	 * write is not retried.
	 */
	private void saveData(ArrayList<RawObservationData> list, Date date) {
		String filename = storePath + "/" + dateFormat.format(date) + ".ser";
		try {
			RawObservationData[] rawArray = list.toArray(empty);
			StorageManager.saveToExternalFile(filename, Serializer.serialize(rawArray));
		} catch (Throwable t) {
			t.printStackTrace();
			String msg = t.getMessage();
			Log.e(LOGTAG, (msg == null ? "<Exception has now message.>" : msg));
		}
		Log.i(LOGTAG, "Wrote " + list.size() + " items: " + filename);
	}

	/**
	 * Called when run ends while enabled is still true.
	 */
	interface StorageWorkerController {
		void restartStorageWorker();
	}
}
