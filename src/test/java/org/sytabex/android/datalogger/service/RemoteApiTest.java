/*
 * Checks the service's remote API end to end under Robolectric: the bind action must resolve to
 * the service class, and a client proxy built on the service's binder puts records and reads the
 * status through Parcels. Stored records are then read back with the DataloggerServiceTest
 * helpers. The service is started with a start command before it is bound, and it is destroyed in
 * a finally block so that a failed assertion still ends it. A separate StorageWorker that is never
 * run as a thread is filled up to check that a refused record leaves its data file in place.
 */
package org.sytabex.android.datalogger.service;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.sytabex.android.datalogger.Device;
import org.sytabex.android.datalogger.model.RawObservationData;
import org.sytabex.android.datalogger.remote.DataloggerService;
import org.sytabex.core.model.RawObservationType;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteApiTest {

    /** Another app binds with the action, puts records (one with a data file) and reads the status, all through Parcels. */
    @Test
    public void remoteClientPutsRecordsAndReadsStatus() throws Exception {
        Application app = Device.setUp();
        // setPackage makes the intent explicit to this app, so resolveService only matches
        // components that this app declares.
        Intent bind = new Intent(DataloggerServiceImpl.DATALOGGER_SERVICE_INTENT).setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveService(bind, 0);
        // If the manifest lacks the action, resolved is null and this line fails with a
        // NullPointerException instead of an assertion message.
        assertEquals(DataloggerServiceImpl.class.getName(), resolved.serviceInfo.name);
        // bound while not running, then let go: the service ends without a crash
        Robolectric.buildService(DataloggerServiceImpl.class, bind).create().bind().destroy();
        // The service gets a start command and not just create, so it is running when onBind is
        // called on it below.
        ServiceController<DataloggerServiceImpl> controller = Robolectric.buildService(DataloggerServiceImpl.class,
                DataloggerServiceImpl.getServiceIntent(app, "DataloggerMainActivity")).create().startCommand(0, 1);
        try {
            final IBinder binder = controller.get().onBind(bind);
            assertTrue(binder instanceof DataloggerService.Stub);
            // the client's end of another process: calls go through the AIDL proxy and Parcels
            DataloggerService api = DataloggerService.Stub.asInterface(new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    // Forwarding code, flags and both Parcels unchanged means the reply the Stub
                    // writes is exactly what the proxy reads.
                    return binder.transact(code, data, reply, flags);
                }
            });

            api.put(record("remote-1"));
            File data = new File(Environment.getExternalStorageDirectory(), "external.bin");
            Files.write(data.toPath(), new byte[] {1, 2, 3});
            // Only the path crosses the binder, so the file must exist when the call arrives; its
            // deletion and the stored bytes {1, 2, 3} show the service took the data from it.
            api.putHasExternalData(record("remote-2"), data.getAbsolutePath());
            assertFalse(data.exists());
            assertArrayEquals(new float[] {1.5f},
                    DataloggerServiceTest.stored(RawObservationType.NORMAL, "remote-1").getFloatValues(), 0f);
            assertArrayEquals(new byte[] {1, 2, 3},
                    DataloggerServiceTest.stored(RawObservationType.NORMAL, "remote-2").getByteValues());
            // a full queue takes no record: its data file stays
            StorageWorker full = new StorageWorker(null);
            while (full.add(record("x"))) { }
            Files.write(data.toPath(), new byte[] {4});
            // A refused add must not consume the file: exists stays true, unlike the accepted
            // remote-2 put above.
            assertFalse(full.add(record("remote-3"), data.getAbsolutePath()));
            assertTrue(data.exists());

            // With the battery at 42 % and charging on AC, the status read through the proxy must
            // carry these values. The start time is compared with the service's own report, which
            // checks that the Parcel round trip keeps the field.
            DataloggerServiceTest.battery(app, 42, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
            ServiceStatus status = api.getServiceStatus();
            assertEquals(42, status.batteryLevel);
            assertEquals(BatteryManager.BATTERY_PLUGGED_AC, status.batteryPlugged);
            assertEquals(controller.get().getServiceStatus().startTime, status.startTime);
        } finally {
            controller.destroy();
        }
    }

    /**
     * Each record has type NORMAL, station "other-app", a location from Device.fix() and one float
     * value 1.5; only the sensor id differs, and stored looks records up by that id.
     */
    private static RawObservationData record(String sensorId) {
        RawObservationData record = new RawObservationData();
        record.setType(RawObservationType.NORMAL);
        record.setStationId("other-app");
        record.setSensorId(sensorId);
        record.setLocation(Device.fix());
        record.setFloatValues(new float[] {1.5f});
        return record;
    }
}
