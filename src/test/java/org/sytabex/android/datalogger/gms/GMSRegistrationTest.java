/*
 * The test starts and binds DataloggerServiceImpl with the intent MainActivity uses, then launches
 * MainActivity twice. The first launch must leave push registration off, and the second must start
 * GMSRegistrationIntentService. Running that service's onHandleIntent by hand must send one local
 * GSM_REGISTRATION_COMPLETE broadcast and set both registration flags. It must also subscribe the
 * instance token to the global topic.
 */
package org.sytabex.android.datalogger.gms;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.datalogger.Device;
import org.sytabex.android.datalogger.MainActivity;
import org.sytabex.android.datalogger.R;
import org.sytabex.android.datalogger.service.DataloggerServiceImpl;
import org.sytabex.android.datalogger.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, started by MainActivity on a launch after the gates were passed. */
@RunWith(RobolectricTestRunner.class)
public class GMSRegistrationTest {

    private ServiceController<DataloggerServiceImpl> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    @Test
    public void laterLaunchRegistersForPush() throws Exception {
        final Application app = Device.setUp();
        Device.passGates();
        final Intent intent = DataloggerServiceImpl.getServiceIntent(app, "DataloggerMainActivity");
        // The service is started and its binder handed to bindService before any activity exists,
        // so MainActivity's bind reaches this instance.
        service = Robolectric.buildService(DataloggerServiceImpl.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataloggerServiceImpl.class), service.get().onBind(intent));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(SettingsManager.isServiceEnabled());
        // After the first launch the service is enabled but push registration has not happened
        // yet.
        assertFalse(SettingsManager.getGMSRegistrationStatus());
        // The started list is cleared so that the loop below only sees services started by the
        // second launch.
        shadowOf(app).clearStartedServices();

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = null;
        // If the registration service was started more than once, the last matching intent is
        // kept.
        for (final Intent next : shadowOf(app).getAllStartedServices()) {
            if (next.getComponent().getClassName().equals(GMSRegistrationIntentService.class.getName())) {
                started = next;
            }
        }
        assertNotNull(started);

        final List<Intent> received = new ArrayList<Intent>();
        // The receiver is registered before the work runs so that it cannot miss the completion
        // broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(ConfigManager.GSM_REGISTRATION_COMPLETE));
        // onHandleIntent is called directly on the test thread, so the registration work is done
        // when it returns.
        Robolectric.buildIntentService(GMSRegistrationIntentService.class, started).create().get().onHandleIntent(started);
        // Idling the main looper delivers the local broadcast into received.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertTrue(SettingsManager.getGMSRegistrationStatus());
        assertTrue(SettingsManager.getGMSSentTokenToServer());
        // The token is asked for again with the same sender id and scope, and the subscription
        // entry is that token, a space and the topic.
        final String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        assertTrue(GcmPubSub.getSubscriptions().contains(token + " /topics/global"));
    }
}
