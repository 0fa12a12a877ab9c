/*
 * Uploads the serialized observation files (".ser") found in the data store directory by POSTing
 * each file's zipped records to the datalogger URL, and deletes each file once the server answers
 * HTTP 200. run() is the worker loop. It fetches the API key, counts the files already present,
 * then repeats three steps: wait for the network, upload every listed file, and wait for new files
 * if the pass had no I/O error. The loop shares two monitors with other threads.
 * networkEnabledMutex guards networkEnabled, which checkNetworkConnectivity sets from AppManager's
 * network state. fileCountMutex guards fileCount, which notifyFileAdded raises. terminate() clears
 * enabled and wakes both waits. If run() ends while enabled is still true, the controller is asked
 * to restart the worker.
 */
package org.sytabex.android.datalogger.service;

import android.net.NetworkInfo;

import com.zaltador.logging.Log;
import com.zaltador.core.net.RemoteResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

import org.sytabex.android.datalogger.ApiConfig;
import org.sytabex.android.datalogger.AppManager;
import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.datalogger.account.AccountManager;
import org.sytabex.android.datalogger.model.RawObservationData;
import org.sytabex.android.storage.StorageManager;
import org.sytabex.common.util.StreamUtil;
import org.sytabex.core.model.RawObservationDataDeserializer;
import org.sytabex.core.model.RawObservationDataSerializer;

class ContinuousUploadWorker extends RemoteResourceManager implements Runnable {
    private static final String LOGTAG = ContinuousUploadWorker.class.getSimpleName();
    private static final boolean DEBUG = true;

    private static final RawObservationDataSerializer<RawObservationData> Serializer = new RawObservationDataSerializer<RawObservationData>();
    private static final RawObservationDataDeserializer<RawObservationData> Deserializer = new RawObservationDataDeserializer<RawObservationData>();
    private static final RawObservationData[] empty = new RawObservationData[0];

    /**
     * Callback used by restart(), which run()'s finally block calls when the loop ends without
     * terminate() or an interrupt having cleared enabled.
     */
    interface UploadWorkerController {
        void restartUploadWorker();
    }

    private final UploadWorkerController uploadWorkerController;
    /**
     * Read once at construction. Files are listed from this directory, and upload paths are built
     * as srcpath + "/" + name.
     */
    private final String srcpath;

    private File srcdir;
    /**
     * Pending-file count as the worker sees it. It is set from the directory listing at start,
     * raised by notifyFileAdded, lowered once per file handled (including unloadable files that
     * were deleted) and zeroed on an auth failure. The file wait sleeps only while it is zero.
     */
    private int fileCount = 0;

    private Object fileCountMutex = new Object();
    private Object networkEnabledMutex = new Object();
    private boolean networkEnabled = false;

    private boolean enabled;
    private boolean isRunning;
    private boolean networkError = false;
    private boolean authenticationError = false;

    /* STATISTICS */
    private int uploadCounter = 0;
    /**
     * Each duration is summed in milliseconds alongside its counter, and the getAvg* methods
     * divide one by the other.
     */
    private long uploadDuration = 0L;  //Cummulative time in MILLIS.
    private int filesUploaded = 0;
    private int dataCounter = 0;

    private int fileLoadCounter = 0;
    private long fileLoadDuration = 0L; //Cummulative time in MILLIS.

    private int zippedCounter = 0;
    private long zippedDuration = 0L;   //Cummulative time in MILLIS.

    ContinuousUploadWorker(UploadWorkerController uploadWorkerController) {
        this.uploadWorkerController = uploadWorkerController;
        this.srcpath = ConfigManager.getAbsoluteDataStorePath();
    }

    boolean isRunning() {
        return isRunning;
    }

    /**
     * enabled is cleared before the notifies, so a waiter woken by them sees !enabled and breaks
     * out of the loop. Both monitors are notified because run() may be blocked in either wait.
     */
    void terminate() {
        Log.i(LOGTAG, "terminate()");
        enabled = false;
        synchronized (fileCountMutex) {
            fileCountMutex.notify();
        }
        synchronized (networkEnabledMutex) {
            networkEnabledMutex.notify();
        }
    }

    private void restart() {
        if (uploadWorkerController == null) {
            Log.w(LOGTAG, "storageWorkerController == null; Cannot restart.");
        } else {
            uploadWorkerController.restartUploadWorker();
        }
    }

    /**
     * The notify wakes the network wait in run(). That wait re-tests networkEnabled after waking,
     * so a false value keeps it asleep.
     */
    void setNetworkEnabled(boolean t) {
        synchronized (networkEnabledMutex) {
            networkEnabled = t;
            networkEnabledMutex.notify();
        }
    }

    /**
     * The connectivity check after the increment may also wake run() from the network wait, not
     * only from the file wait.
     */
    void notifyFileAdded() {
        synchronized (fileCountMutex) {
            fileCount++;
            fileCountMutex.notify();
        }
        checkNetworkConnectivity();
    }

    /**
     * @return Average upload time in MILLISECONDS
     */
    public long getAvgUploadTime() {
        // Integer division with zero guarded: for example, 1000 ms over 3 uploads gives 333, and
        // no uploads gives 0.
        long ms = 0L;
        if (uploadCounter > 0) {
            ms = uploadDuration / uploadCounter;
        }
        return ms;
    }

    @Override
    public void run() {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".ser");
            }
        };

        isRunning = true;
        enabled = true;
        if (DEBUG) Log.d(LOGTAG, "*** STARTING; priority=" + Thread.currentThread().getPriority());

        try {
            if (DEBUG) Log.d(LOGTAG, "Requesting AccountManager.getApiKey()");
            // getApiKey may block and can throw InterruptedException. In that case the interrupt
            // flag is restored and run() returns before any upload.
            setAuthToken(AccountManager.getApiKey());
            if (DEBUG) Log.d(LOGTAG, "Got AccountManager.getApiKey()");
        } catch (InterruptedException e) {
            Log.i(LOGTAG, e.getMessage());
            if (DEBUG) Log.d(LOGTAG, "*** ENDING");
            Thread.currentThread().interrupt();
            return;
        }

        srcdir = new File(srcpath);
        if (!srcdir.isDirectory()) {
            Log.e(LOGTAG, "srcdir is NOT directory!");
        } else {
            String[] files;

            //Init fileCount
            synchronized (fileCountMutex) {
                // File.list returns null on an I/O error, which is counted as no files.
                files = srcdir.list(filter);
                if (files == null) {
                    fileCount = 0;
                } else {
                    fileCount = files.length;
                }
                if (DEBUG) Log.d(LOGTAG, "files.length=" + (files == null ? 0 : files.length) + "; fileCount=" + fileCount);
            }

            try {
                network_wait_label:
                while (enabled) {
                    // Refreshes networkEnabled before the wait below, so a connected network skips
                    // the wait entirely.
                    checkNetworkConnectivity();

                    // Wait if network is NOT enabled
                    synchronized (networkEnabledMutex) {
                        // The condition is tested again after each wake, because a notify may come
                        // from terminate() or from setNetworkEnabled(false).
                        while (!networkEnabled) {
                            if (DEBUG) Log.d(LOGTAG, "networkEnabledMutex.wait()");
                            try {
                                networkEnabledMutex.wait();
                            } catch (InterruptedException ie) {
                                Log.i(LOGTAG, "networkEnabledMutex INTERRUPTED");
                                enabled = false;
                                Thread.currentThread().interrupt();
                                break network_wait_label;
                            }
                            if (DEBUG) Log.d(LOGTAG, "networkEnabledMutex WAKE");
                            if (!enabled) {
                                break network_wait_label;
                            }
                        }
                    }

                    // The directory is listed afresh on each pass, so files added since the last
                    // pass are included whatever fileCount says.
                    files = srcdir.list(filter);
                    if (DEBUG)
                        Log.d(LOGTAG, "files.length=" + files.length + "; fileCount=" + fileCount);
                    // A new flag for each pass. It decides below whether to wait for files or to
                    // loop straight back.
                    boolean networkError = false;
                    for (String filename : files) {
                        try {
                            // The first failure stops the batch. An auth failure sets
                            // authenticationError, leaves the local networkError false and clears
                            // fileCount, so the worker then waits for new files instead of
                            // retrying at once.
                            dataCounter += uploadFile(filename);
                            synchronized (fileCountMutex) {
                                fileCount--;
                            }
                        } catch (IOException ioe) {
                            Log.e(LOGTAG, ioe);
                            networkError = true;
                            break;
                        } catch (IllegalAccessException iae) {
                            Log.e(LOGTAG, iae);
                            authenticationError = true;
                            synchronized (fileCountMutex) {
                                fileCount = 0;
                            }
                            break;
                        }
                    }

                    if (DEBUG) Log.d(LOGTAG, "dataCounter=" + dataCounter);
                    if (DEBUG) Log.d(LOGTAG, "fileLoadCounter= " + fileLoadCounter);
                    if (DEBUG) Log.d(LOGTAG, "fileLoadDuration=" + fileLoadDuration + "ms");
                    if (DEBUG)
                        Log.d(LOGTAG, "Average file load time= " + getAvgFileLoadTime() + "ms");
                    if (DEBUG) Log.d(LOGTAG, "zippedCounter= " + zippedCounter);
                    if (DEBUG) Log.d(LOGTAG, "zippedDuration=" + zippedDuration + "ms");
                    if (DEBUG) Log.d(LOGTAG, "Average file zip time= " + getAvgZipTime() + "ms");
                    if (DEBUG) Log.d(LOGTAG, "uploadCounter= " + uploadCounter);
                    if (DEBUG) Log.d(LOGTAG, "uploadDuration=" + uploadDuration + "ms");
                    if (DEBUG)
                        Log.d(LOGTAG, "Average cummulative upload time= " + getAvgUploadTime() + "ms");

                    // Only wait if there was no network error since there were no files
                    if (!networkError) {
                        // Wait for files to be added
                        synchronized (fileCountMutex) {
                            // Sleeps only while no files are counted. A notifyFileAdded() between
                            // the upload pass and this check still leaves fileCount above zero, so
                            // that signal is not lost.
                            // enabled is checked before each wait too: a terminate() during the
                            // pass had no waiter to wake.
                            while (fileCount == 0 && enabled) {
                                if (DEBUG) Log.d(LOGTAG, "fileCountMutex.wait()");
                                try {
                                    fileCountMutex.wait();
                                } catch (InterruptedException e) {
                                    Log.i(LOGTAG, "fileCountMutex INTERRUPTED");
                                    enabled = false;
                                    Thread.currentThread().interrupt();
                                    break network_wait_label;
                                }
                                if (DEBUG) Log.d(LOGTAG, "fileCountMutex WAKE");
                                if (!enabled) {
                                    break network_wait_label;
                                }
                            }
                        }
                        // Connectivity is checked again at the top of the loop
                        continue network_wait_label;
                    }

                    // Only reached after an I/O error. Connectivity is refreshed, so if the
                    // network is still up the next pass retries at once, and if it is down the
                    // network wait blocks.
                    checkNetworkConnectivity();
                }//END: while(enabled)
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Log.i(LOGTAG, "InterruptedException; enabled=" + enabled);
                    enabled = false;
                } else {
                    Log.e(LOGTAG, "Terminating...", e);
                    e.printStackTrace();
                }
            } catch (Throwable t) {
                Log.e(LOGTAG, "Terminating...", t);
                t.printStackTrace();
            } finally {
                isRunning = false;

                // Both terminate() and the interrupt paths clear enabled, so a restart happens
                // only after an unexpected exception or error.
                if (enabled) {
                    Log.e(LOGTAG, "UploadWorker Ending but enabled=true, initiating restart");
                    restart();
                }
            }
            if (DEBUG) Log.d(LOGTAG, "*** ENDING");
        }//END: else
    }//END: run()

    /**
     * Returns the number of records uploaded. A file that could not be loaded counts as 0 and is
     * not treated as an error. A 403 (API key rejected) throws IllegalAccessException, any other
     * response but HTTP 200 throws IOException; both leave the file in place for a retry.
     */
    private int uploadFile(String filename) throws IllegalAccessException, IOException {
        long uploadFileStartTime = System.currentTimeMillis();

        StringBuilder sb = new StringBuilder(srcpath);
        sb.append("/");
        sb.append(filename);

        String srcfile = sb.toString();

        long fileLoadStartTime = System.currentTimeMillis();

        // loadFile deletes any file it cannot read or deserialize, so a null result means the file
        // is already gone.
        final RawObservationData[] ra = loadFile(srcfile);

        if (ra == null) {
            Log.e(LOGTAG, "ra==null");
            // Returning 0 without throwing lets run() decrement fileCount for the deleted file.
            return 0;
        } else {
            fileLoadCounter++;
            fileLoadDuration += System.currentTimeMillis() - fileLoadStartTime;
            final long zipStartTime = System.currentTimeMillis();
            byte[] zba = Serializer.serializeAndZip(ra);
            zippedCounter++;
            zippedDuration += System.currentTimeMillis() - zipStartTime;
            // responseCode, checked below, is the field of the base class that this POST sets.
            byte[] responseBody = getResponseBodyByPost(ApiConfig.getDataloggerUrl(), zba);

            logResponseBody("uploadFile", responseBody);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A failed delete is only logged, so that file is uploaded again on a later pass.
                final boolean fileDeleted = StorageManager.deleteExternalFile(srcfile);
                if (fileDeleted) {
                    if (DEBUG) Log.d(LOGTAG, "File deleted: " + srcfile);
                } else {
                    Log.e(LOGTAG, "COULD NOT DELETE FILE: " + srcfile);
                }

                // The elapsed time covers loading, zipping and the POST, not just the network
                // call.
                long elapsed = System.currentTimeMillis() - uploadFileStartTime;
                uploadCounter++;
                uploadDuration += elapsed;
                if (DEBUG) Log.d(LOGTAG, "Uploaded " + ra.length + " items.");
                if (DEBUG) Log.d(LOGTAG, "Elapsed=" + elapsed + "ms");
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new IllegalAccessException("API key rejected");
            } else {
                throw new IOException("responseCode != HTTP_RESPONSE_OK");
            }
        }

        return ra.length;
    }

    /**
     * Any Throwable from reading or deserializing is logged and turned into null.
     */
    private RawObservationData[] loadFile(String srcfile) {
        boolean fileDeleted = false;
        RawObservationData[] ra = null;

        try {
            byte[] ba = StorageManager.readFromExternalStorage(srcfile);
            ra = Deserializer.deserialize(empty, ba);
            if (ra != null) {
                return ra;
            } else {
                return null;
            }
        } catch (Throwable t) {
            Log.e(LOGTAG, t);
            Log.e(LOGTAG, "Object was not of type: RawObservationData[]");
            return null;
        } finally {
            // Runs on both a null result and an exception, so an unreadable file is removed
            // instead of failing on every pass.
            if (!fileDeleted && ra == null) {
                Log.i(LOGTAG, "Could not load data; removing: " + srcfile);
                fileDeleted = StorageManager.deleteExternalFile(srcfile);
            }
        }
    }

    /**
     * @return Average file load time in MILLISECONDS
     */
    public long getAvgFileLoadTime() {
        long ms = 0L;
        if (fileLoadCounter > 0) {
            ms = fileLoadDuration / fileLoadCounter;
        }
        return ms;
    }

    /**
     * @return Average zip time in MILLISECONDS
     */
    public long getAvgZipTime() {
        long ms = 0L;
        if (zippedCounter > 0) {
            ms = zippedDuration / zippedCounter;
        }
        return ms;
    }

    private void logResponseBody(String methodName, byte[] responseBody) {
        String postResponse = new String(responseBody);
        if (DEBUG) Log.d(LOGTAG, methodName + ".responseBody=" + postResponse);
    }

    /**
     * Serializes object graph into GZIP compressed byte array.
     *
     * @param object Object to be serialized
     * @return Byte array of serialized and GZIP compressed object or null on I/O failure
     */
    public byte[] toZippedBytes(Serializable object) {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream bos = null;
        byte[] ba = null;
        try {
            bos = new ByteArrayOutputStream();
            // Records written to oos are gzip-compressed into the in-memory buffer.
            oos = new ObjectOutputStream(new GZIPOutputStream(bos));
            oos.writeObject(object);
            oos.flush();
            bos.flush();
            // oos is closed before toByteArray so the GZIP trailer reaches bos. The close calls in
            // finally run again on streams that are already closed.
            StreamUtil.close(oos);
            ba = bos.toByteArray();
        } catch (IOException e) {
            Log.d(LOGTAG, (e.getMessage() == null ? e.toString() : e.getMessage()));
        } finally {
            StreamUtil.close(bos);
            StreamUtil.close(oos);
        }
        return ba;
    }

    private void checkNetworkConnectivity() {
        final NetworkInfo.State networkState = AppManager.getNetworkState();
        // Only CONNECTED enables uploads. Every other state, including CONNECTING, disables them
        // and makes run() wait.
        switch (networkState) {
            case CONNECTED:
                setNetworkEnabled(true);
                break;
            default:
                setNetworkEnabled(false);
                break;
        }
    }
}
