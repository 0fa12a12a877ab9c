package org.sytabex.android.datalogger.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.sytabex.android.datalogger.Device;
import org.sytabex.android.datalogger.MainActivity;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.stubs.StationNetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeVerificationTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; serverDownOrClockOffShowsTheFailureDialog leaves the server with
        // a five-minute clock offset and does not reset it itself.
        Device.setUp();
    }

    /** The screen's button with this text, clicked as a user does. */
    static void click(final Activity activity, final String text) {
        final ArrayList<View> views = new ArrayList<View>();
        // Views that are not buttons can carry the same text, so only the first Button found is
        // clicked.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (final View view : views) {
            if (view instanceof Button) {
                view.performClick();
                return;
            }
        }
        // Fails the test instead of silently clicking nothing when the text or screen changes.
        throw new AssertionError("no button " + text);
    }

    /** Waits for the background task's answer: null when the screen closed, else the dialog it shows. */
    static AlertDialog await(final Activity activity) throws Exception {
        // ProgressDialog is a kind of AlertDialog, so while the check runs the progress dialog is
        // the latest one; the wait ends when another dialog replaces it or the screen finishes.
        Device.await(() -> activity.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return activity.isFinishing() ? null : ShadowAlertDialog.getLatestAlertDialog();
    }

    private TimeVerificationActivity activity;

    private AlertDialog pressOk() throws Exception {
        // Kept in the field so the tests can read the activities this screen started.
        activity = Robolectric.buildActivity(TimeVerificationActivity.class).setup().get();
        click(activity, "OK");
        return await(activity);
    }

    /** OK with the server up and the clock right stores the check and opens MainActivity. */
    @Test
    public void okWithTheClockRightPassesAndOpensMain() throws Exception {
        assertNull(pressOk());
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
        // 5 × 60000 ms is five minutes, well past the one-minute limit.
        StationNetServer.setClockOffset(5 * 60000L);
        dialog = pressOk();
        assertEquals("Time check failed", shadowOf(dialog).getTitle().toString());
        assertFalse(SettingsManager.isTimeCheckCompleted());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's work reaches the activity through the main looper; idling it runs that work
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    /** Cancel and Back while the check runs close the screen; the late answer then opens and shows nothing. */
    @Test
    public void backWhileCheckingClosesQuietly() throws Exception {
        final ActivityController<TimeVerificationActivity> screen = Robolectric.buildActivity(TimeVerificationActivity.class).setup();
        click(screen.get(), "OK");
        leaveWhileWaiting(screen);
    }

    /** Cancels the progress dialog, presses Back, lets the screen be destroyed, then runs the task's answer: no screen, no dialog. */
    static void leaveWhileWaiting(final ActivityController<?> screen) throws Exception {
        ShadowDialog.getLatestDialog().cancel();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in order, so this marker counts down only
        // after background work queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Bounded so a hung task fails the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Delivers any answer the task posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        // The progress dialog is still the latest, so no answer dialog was built after leaving.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    /** Exit closes the screen. */
    @Test
    public void exitCloses() {
        activity = Robolectric.buildActivity(TimeVerificationActivity.class).setup().get();
        click(activity, "Exit");
        assertTrue(activity.isFinishing());
    }
}
