/*
 * Drives uploads through the running DataloggerServiceImpl and its workers against the
 * StationNetServer stub, counting .ser files in the data store as pending work. In bulk mode files
 * wait for the ACTION_UPLOAD_DATA alarm, with interval 0 each file is uploaded as it is written,
 * and changing the setting switches between the two. Network state is faked with shadow
 * NetworkInfo plus a CONNECTIVITY_ACTION broadcast, and the main looper is idled after each
 * broadcast or alarm so receivers run. Device.await polls for conditions that background threads
 * bring about.
 */
package org.sytabex.android.datalogger.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.datalogger.Device;
import org.sytabex.android.datalogger.account.AccountManager;
import org.sytabex.android.datalogger.model.StatusNormalSessionStart;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.stubs.StationNetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private Application app;
    private ServiceController<DataloggerServiceImpl> service;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
    }

    @After
    public void tearDown() {
        // Not every test starts the service: the last one runs its workers on its own threads.
        if (service != null) service.destroy();
    }

    private void startService() {
        service = Robolectric.buildService(DataloggerServiceImpl.class,
                DataloggerServiceImpl.getServiceIntent(app, "test")).create().startCommand(0, 1);
    }

    private static int files() {
        // list returns null while the directory does not exist yet, which counts as zero. Only
        // names ending in .ser are counted, so other files in the store do not change the count.
        final String[] names = new File(ConfigManager.getAbsoluteDataStorePath()).list();
        int count = 0;
        for (final String name : names == null ? new String[0] : names) {
            if (name.endsWith(".ser")) count++;
        }
        return count;
    }

    private static void fireUploadAlarm() throws Exception {
        // The alarm's operation is sent directly, so the alarm must already be scheduled; idling
        // the main looper then delivers the intent to the service.
        Device.alarm(DataloggerServiceImpl.ACTION_UPLOAD_DATA).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives a worker that must do nothing the time to do it, then checks that nothing was sent and the files stay. */
    private static void assertNothingSent(final int files) throws Exception {
        // A fixed sleep is used because there is no event to wait for when the expected outcome is
        // that nothing happens.
        Thread.sleep(1000);
        assertEquals(0, StationNetServer.acceptedUploads());
        assertEquals(files, files());
    }

    private void setNetwork(final int type, final boolean connected) {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // State, type and the connected flag all follow the connected argument, while subtype 0
        // and available true stay fixed.
        final NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // Both the per-type info and the active info are set, and the broadcast then makes the
        // service's receiver re-read them.
        shadowOf(cm).setNetworkInfo(type, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A record put to the running service, as an app using the remote API does. */
    private void put() {
        service.get().put(record());
    }

    private static StatusNormalSessionStart record() {
        // This is the smallest record the tests need to produce one file: the configured station
        // and sensor ids plus the current time.
        final StatusNormalSessionStart record = new StatusNormalSessionStart();
        record.setStationId(SettingsManager.getStationId());
        record.setSensorId(SettingsManager.getSensorId());
        record.setAcquisitionTime(System.currentTimeMillis());
        return record;
    }

    /** Interval > 0: the files the service wrote are sent when the upload alarm fires, deleted after the 200, and counted. */
    @Test
    public void bulkUploadOnTheAlarmSendsDeletesAndCounts() throws Exception {
        // With the gates passed, the service writes one file when it starts; in bulk mode nothing
        // is sent until the alarm fires.
        Device.passGates();
        startService();
        Device.await(() -> files() == 1);
        assertEquals(0, StationNetServer.acceptedUploads());

        fireUploadAlarm();
        // Deletion and the counter update happen on the worker thread, so both are awaited
        // together.
        Device.await(() -> files() == 0 && StatusHelper.readUploadStats().getFilesUploaded() == 1);
        assertEquals(1, StationNetServer.acceptedUploads());
        // The observations counter must match the number of records the server received, and each
        // record begins with the station id and a "|" separator.
        assertEquals(StatusHelper.readUploadStats().getObservationsUploaded(), StationNetServer.receivedRecords().size());
        assertTrue(StationNetServer.receivedRecords().get(0).startsWith(SettingsManager.getStationId() + "|"));
    }

    /** No key, the network policy saying no (WiFi only, WiFi gone), a 403: nothing sent, files kept; once all allow, the next alarm sends. */
    @Test
    public void noKeyPolicyNoOr403KeepTheFilesUntilAllowed() throws Exception {
        // WiFi only is set and WiFi is connected, but no key exists yet, so the first alarm sends
        // nothing.
        SettingsManager.setNetworkUsageCode(SettingsManager.NETWORK_USAGE_WIFI_ONLY);
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        startService();
        Device.await(() -> files() == 1);
        fireUploadAlarm();
        assertNothingSent(1);

        // Account info is fetched and the device registered; WiFi is then dropped, so the network
        // policy blocks the second alarm.
        AccountManager.getAccountInfo();
        AccountManager.registerDevice();
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        fireUploadAlarm();
        assertNothingSent(1);

        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // WiFi is back but the stub has been cleared, and the third alarm still sends nothing and
        // keeps the file.
        StationNetServer.clear();
        fireUploadAlarm();
        assertNothingSent(1);

        // Only after a new registration does the next alarm upload and delete the file.
        AccountManager.registerDevice();
        fireUploadAlarm();
        Device.await(() -> files() == 0 && StationNetServer.acceptedUploads() == 1);
    }

    /** Interval 0: each file is uploaded as it is written, also after a moment offline. */
    @Test
    public void continuousUploadSendsEachFileAsWritten() throws Exception {
        // The interval is set before the service starts, so it runs in continuous mode and sends
        // the start file without any alarm.
        SettingsManager.setDataUploadInterval(0);
        Device.passGates();
        startService();
        Device.await(() -> files() == 0 && StationNetServer.acceptedUploads() == 1);

        // The record put while mobile data is offline stays as a file. The put after reconnecting
        // sends it along with the new one, giving three records in all.
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        put();
        Device.await(() -> files() == 1);
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        put();
        Device.await(() -> files() == 0 && StationNetServer.receivedRecords().size() == 3);
    }

    /** Changing the interval from bulk to continuous in the settings restarts the workers: files go without an alarm. */
    @Test
    public void intervalChangeRestartsTheWorkers() throws Exception {
        Device.passGates();
        startService();
        Device.await(() -> files() == 1);
        assertEquals(0, StationNetServer.acceptedUploads());

        // Only the setting changes and no alarm is fired, yet the pending file goes out and the
        // upload alarm is gone, so the change restarted the workers in continuous mode.
        SettingsManager.setDataUploadInterval(0);
        Device.await(() -> files() == 0 && StationNetServer.acceptedUploads() == 1);
        assertNull(Device.alarm(DataloggerServiceImpl.ACTION_UPLOAD_DATA));
        put();
        Device.await(() -> files() == 0 && StationNetServer.acceptedUploads() == 2);
    }

    /**
     * Runs a worker on a plain thread outside the service, so the test decides when it starts and
     * ends it with terminate.
     */
    private static Thread run(final Runnable worker) {
        final Thread thread = new Thread(worker);
        thread.start();
        return thread;
    }

    /** terminate() while the continuous worker is busy (nobody waits for its wake-ups) still ends it; a rejected key is tried once, then the worker waits for a new file. */
    @Test
    public void continuousWorkerEndsOnTerminateAndWaitsAfterARejectedKey() throws Exception {
        Device.passGates();
        ConfigManager.createExternalStoragePaths();
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        // Run offline without the service, the worker has nothing to do and waits, so its thread
        // reaches WAITING.
        final ContinuousUploadWorker worker = new ContinuousUploadWorker(null);
        final Thread thread = run(worker);
        Device.await(() -> thread.getState() == Thread.State.WAITING);
        // fileCountMutex is private; reflection lets the test hold the same lock the worker waits
        // on.
        final Field mutex = ContinuousUploadWorker.class.getDeclaredField("fileCountMutex");
        mutex.setAccessible(true);
        // While the test holds the mutex, setNetworkEnabled wakes the worker, but it cannot retake
        // the lock and is BLOCKED. terminate is called in that state, and the join shows the
        // worker still ends once the lock is released.
        synchronized (mutex.get(worker)) {
            worker.setNetworkEnabled(true);
            Thread.sleep(500);
            assertEquals(Thread.State.BLOCKED, thread.getState());
            worker.terminate();
        }
        thread.join(2000);
        assertFalse(thread.isAlive());

        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // A StorageWorker on its own thread writes the one file and is then stopped. The stub is
        // cleared before a new upload worker starts on that file.
        StorageWorker storage = new StorageWorker(null);
        run(storage);
        storage.add(record());
        Device.await(() -> files() == 1);
        storage.terminate();
        StationNetServer.clear();
        final ContinuousUploadWorker rejected = new ContinuousUploadWorker(null);
        run(rejected);
        // The test waits for the first upload attempt to reach the server, then clears the stub's
        // record of it; a second attempt within the following second would set it again.
        Device.await(() -> StationNetServer.lastUploadAccept() != null);
        StationNetServer.clear();
        Thread.sleep(1000);
        rejected.terminate();
        assertNull(StationNetServer.lastUploadAccept());
        // The file is still present, so the rejected attempt did not delete it.
        assertEquals(1, files());
    }
}
