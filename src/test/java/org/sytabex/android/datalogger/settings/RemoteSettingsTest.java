/*
 * Checks how the service applies remote settings fetched from StationNetServer. The update alarm
 * is fired by hand, and the test waits for the service to schedule the next one, whose trigger
 * time shows which period was taken. The sequence number decides whether settings are stored, and
 * a required version above the app's own raises a notification. A fresh service is started before
 * each test and destroyed after it.
 */
package org.sytabex.android.datalogger.settings;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.sytabex.android.datalogger.Device;
import org.sytabex.android.datalogger.service.DataloggerServiceImpl;
import org.sytabex.stubs.StationNetServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

    private static final long HOUR = 3600000L;

    private Application app;
    private ServiceController<DataloggerServiceImpl> service;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
        service = Robolectric.buildService(DataloggerServiceImpl.class,
                DataloggerServiceImpl.getServiceIntent(app, "test")).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Builds a minimal settings document with currentVersion and requiredVersion both set to the
     * given value and an empty servers list; settings(5, 3 * HOUR, 2) gives sequence 5, a period
     * of 10800000 ms and version 2.
     */
    private static byte[] settings(final int sequence, final long updatePeriod, final int requiredVersion) {
        return ("<RemoteSettings><sequence>" + sequence + "</sequence><updatePeriod>" + updatePeriod
                + "</updatePeriod><currentVersion>" + requiredVersion + "</currentVersion><requiredVersion>"
                + requiredVersion + "</requiredVersion><servers/></RemoteSettings>").getBytes();
    }

    /** Fires the update alarm (which the service cancels) and waits for the service to set the next; returns when that is due. */
    private static long update() throws Exception {
        Device.alarm(DataloggerServiceImpl.ACTION_UPDATE_REMOTE_SETTINGS).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The new alarm does not yet exist when idle returns, hence the await; triggerAtTime is
        // then read from it.
        Device.await(() -> Device.alarm(DataloggerServiceImpl.ACTION_UPDATE_REMOTE_SETTINGS) != null);
        return Device.alarm(DataloggerServiceImpl.ACTION_UPDATE_REMOTE_SETTINGS).triggerAtTime;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A newer sequence is stored, its slower period taken for the next alarm, and a required version above the app's notified. */
    @Test
    public void newerSettingsAreTakenAndANewVersionIsRequired() throws Exception {
        StationNetServer.setSettings(settings(5, 3 * HOUR, 2));
        final long next = update();
        assertEquals(5, SettingsManager.getSharedPreferences().getInt(SettingsManager.REMOTE_SEQUENCE, 0));
        assertEquals(3 * HOUR, SettingsManager.getUpdatePeriod());
        // The next update is due one new period after the last update time: last update plus
        // 10800000 ms.
        assertEquals(SettingsManager.getLastUpdateTime() + 3 * HOUR, next);
        // Required version 2 is above the app's version, so the first notification must carry this
        // title.
        assertEquals("New version required", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** The network's own file (sequence 1, two hours, this version) is taken without a notification; an older sequence then changes nothing. */
    @Test
    public void olderSettingsChangeNothing() throws Exception {
        update();
        assertEquals(1, SettingsManager.getSharedPreferences().getInt(SettingsManager.REMOTE_SEQUENCE, 0));
        assertEquals(2 * HOUR, SettingsManager.getUpdatePeriod());

        // Sequence 0 is older than the stored 1, so its 5 h period and required version 9 are
        // ignored. The sequence, the period and the required version stay as they were, and no
        // notification appears even though 9 would require a newer app.
        StationNetServer.setSettings(settings(0, 5 * HOUR, 9));
        update();
        assertEquals(1, SettingsManager.getSharedPreferences().getInt(SettingsManager.REMOTE_SEQUENCE, 0));
        assertEquals(2 * HOUR, SettingsManager.getUpdatePeriod());
        assertEquals(1, SettingsManager.getRemoteRequiredVersion());
        assertEquals(0, notifications().size());
    }
}
