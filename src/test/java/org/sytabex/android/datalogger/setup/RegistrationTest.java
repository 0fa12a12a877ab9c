/*
 * Drives RegistrationActivity through its email field and register button against
 * StationNetServer, using TimeVerificationTest helpers to wait for the outcome. A null dialog from
 * register means success; a dialog means failure and is inspected for its title and message.
 * Device.newProcess checks what was persisted across a restart.
 */
package org.sytabex.android.datalogger.setup;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.sytabex.android.datalogger.Device;
import org.sytabex.android.datalogger.MainActivity;
import org.sytabex.android.datalogger.R;
import org.sytabex.android.datalogger.account.AccountManager;
import org.sytabex.stubs.StationNetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private RegistrationActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // setup takes the activity through create, start and resume, so its views exist before the
        // tests look them up.
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    /**
     * Returns the dialog shown once the answer arrives; the success test expects null here.
     */
    private AlertDialog register(final String email) throws Exception {
        ((EditText) activity.findViewById(R.id.email_edittext)).setText(email);
        activity.findViewById(R.id.register_button).performClick();
        return TimeVerificationTest.await(activity);
    }

    /** Registering stores the write key the server issued and opens MainActivity (AccountManagerTest: it survives a restart). */
    @Test
    public void registeringStoresTheKeyAndOpensMain() throws Exception {
        assertNull(register("user@example.org"));
        final String key = AccountManager.getApiKeyNoWait();
        // The key stored locally must be the one the server issued, and the server must have
        // issued only that one key.
        assertEquals(Collections.singletonList(key), StationNetServer.issuedWriteKeys());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The server's refusal is told in the failure dialog with its reason; the user stays on the screen, unregistered. */
    @Test
    public void refusalShowsTheFailureDialog() throws Exception {
        final AlertDialog dialog = register("not an address");
        assertEquals("Registration failed", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("The email address is not valid"));
        assertFalse(AccountManager.isRegistered());
        assertFalse(activity.isFinishing());
        // After a simulated new process the typed email is still stored, so it is saved even when
        // registration fails.
        Device.newProcess();
        assertEquals("not an address", AccountManager.getAccountInfo().getEmail());
    }

    /** Cancel and Back while registering close the screen; the late answer then opens and shows nothing. */
    @Test
    public void backWhileRegisteringClosesQuietly() throws Exception {
        // A separate controller is built so that leaveWhileWaiting can drive the screen's
        // lifecycle after the click has started registration.
        final ActivityController<RegistrationActivity> screen = Robolectric.buildActivity(RegistrationActivity.class).setup();
        screen.get().findViewById(R.id.register_button).performClick();
        TimeVerificationTest.leaveWhileWaiting(screen);
    }
}
