package org.sytabex.android.datalogger.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytabex.android.datalogger.Device;
import org.sytabex.android.datalogger.MainActivity;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.stubs.StationNetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeVerificationTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /** The screen's button with this text, clicked as a user does. */
    static void click(final Activity activity, final String text) {
        final ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (final View view : views) {
            if (view instanceof Button) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Runs the main looper until the background task has answered (finished or a dialog up), at most 10 s. */
    static AlertDialog await(final Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (activity.isFinishing() || dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return activity.isFinishing() ? null : dialog;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no answer");
    }

    private TimeVerificationActivity activity;

    private AlertDialog pressOk() throws InterruptedException {
        activity = Robolectric.buildActivity(TimeVerificationActivity.class).setup().get();
        click(activity, "OK");
        return await(activity);
    }

    /** OK with the server up and the clock right stores the check and opens MainActivity. */
    @Test
    public void okWithTheClockRightPassesAndOpensMain() throws Exception {
        assertEquals(null, pressOk());
        assertTrue(SettingsManager.isTimeCheckCompleted());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** No answer from the server, or a clock more than a minute off: the failure dialog, whose OK opens the date settings. */
    @Test
    public void serverDownOrClockOffShowsTheFailureDialog() throws Exception {
        StationNetServer.setDown(true);
        AlertDialog dialog = pressOk();
        assertEquals("Time check failed", shadowOf(dialog).getTitle().toString());
        assertFalse(SettingsManager.isTimeCheckCompleted());

        StationNetServer.setDown(false);
        StationNetServer.setClockOffset(5 * 60000L);
        dialog = pressOk();
        assertEquals("Time check failed", shadowOf(dialog).getTitle().toString());
        assertFalse(SettingsManager.isTimeCheckCompleted());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    /** Exit closes the screen. */
    @Test
    public void exitCloses() {
        activity = Robolectric.buildActivity(TimeVerificationActivity.class).setup().get();
        click(activity, "Exit");
        assertTrue(activity.isFinishing());
    }
}
