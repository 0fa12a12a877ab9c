/*
 * Robolectric tests of the settings, about, help and log screens, each on the Application that
 * Device.setUp returns. The service controller is only filled by the log test, and tearDown
 * destroys it.
 */
package org.sytabex.android.datalogger;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.sytabex.android.datalogger.logging.LogMessageActivity;
import org.sytabex.android.datalogger.service.DataloggerServiceImpl;
import org.sytabex.android.datalogger.settings.AboutActivity;
import org.sytabex.android.datalogger.settings.SettingsActivity;
import org.sytabex.android.datalogger.settings.SettingsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    private ServiceController<DataloggerServiceImpl> service;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
    }

    @After
    public void tearDown() {
        // The null check is needed because only logMessagesListBootReceiverAndService builds a
        // service.
        if (service != null) service.destroy();
    }

    /** Each of the five preferences, and the sensors-enabled key, is copied into SettingsManager's config with its broadcast. */
    @Test
    public void settingsStoreEachPreferenceAndBroadcastIt() {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each row holds a preference key resource, the value to set, and the broadcast action
        // that change must send.
        final Object[][] changes = {
                {R.string.key_pref_power_usage_code, "2", SettingsManager.ACTION_POWER_USAGE_CHANGED},
                {R.string.key_pref_power_usage_min_battery_level, "50", SettingsManager.ACTION_POWER_USAGE_CHANGED},
                {R.string.key_pref_network_usage, "1", SettingsManager.ACTION_NETWORK_USAGE_CHANGED},
                {R.string.key_pref_display_units, "1", SettingsManager.ACTION_DISPLAY_UNITS_CHANGED},
                {R.string.key_pref_data_upload_interval, "15", SettingsManager.ACTION_UPLOAD_INTERVAL_CHANGED}};
        for (Object[] change : changes) {
            ((ListPreference) settings.findPreference(app.getString((Integer) change[0]))).setValue((String) change[1]);
            final List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(change[2], sent.get(sent.size() - 1).getAction());
        }
        // The values were set as strings and are read back from SettingsManager as ints.
        assertEquals(2, SettingsManager.getPowerUsageCode());
        assertEquals(50, SettingsManager.getMinBatteryLevel());
        assertEquals(1, SettingsManager.getNetworkUsageCode());
        assertEquals(1, SettingsManager.getDisplayUnits());
        assertEquals(15, SettingsManager.getDataUploadInterval());
        // The sensors-enabled key is written straight into the default shared preferences, not
        // through the activity. commit() writes synchronously, so areSensorsEnabled already sees
        // false on the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_pref_sensors_enabled), "false").commit();
        assertFalse(SettingsManager.areSensorsEnabled());
    }

    /** About shows the manifest's version name and the about content. */
    @Test
    public void aboutShowsVersionAndContent() {
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", text(about, R.id.version_textview));
        assertTrue(text(about, R.id.content_textview).contains("uploads them to the station network"));
    }

    /** Help shows the help content. */
    @Test
    public void helpShowsContent() {
        final HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(text(help, R.id.help_textview).contains("Open the drawer and choose Map"));
    }

    /** BOOT_COMPLETED: BootReceiver and the service it starts add the messages the log screen lists. */
    @Test
    public void logMessagesListBootReceiverAndService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast, so BootReceiver has started the service
        // before the next line asks for it.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DataloggerServiceImpl.class.getName(), started.getComponent().getClassName());
        // The service is built from the intent BootReceiver started, so onStartCommand sees that
        // intent's client.
        service = Robolectric.buildService(DataloggerServiceImpl.class, started).create().startCommand(0, 1);

        final ListView list = (ListView) Robolectric.buildActivity(LogMessageActivity.class).setup().get()
                .findViewById(R.id.logmessages_listview);
        // The last two entries must be the receiver's message followed by the service's. endsWith
        // leaves unchecked whatever prefix each entry carries.
        final int count = list.getAdapter().getCount();
        assertTrue(list.getAdapter().getItem(count - 2).toString()
                .endsWith(" BootReceiver: action=android.intent.action.BOOT_COMPLETED"));
        assertTrue(list.getAdapter().getItem(count - 1).toString().endsWith(" onStartCommand: client=BootReceiver"));
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
