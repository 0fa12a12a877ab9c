/*
 * Checks the registration file that AccountManager writes: the API key must not appear in its
 * bytes, it must still be read after Device.newProcess, and it must not be read once the Android
 * id has changed.
 */
package org.sytabex.android.datalogger.account;

import android.app.Application;
import android.provider.Settings;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytabex.android.datalogger.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /** The registration is stored encrypted under the device's id: it survives a restart, and another device id reads nothing. */
    @Test
    public void registrationSurvivesRestartEncrypted() throws Exception {
        Application app = Device.setUp();
        Device.passGates();
        String key = AccountManager.getApiKeyNoWait();
        assertNotNull(key);
        byte[] stored = Files.readAllBytes(app.getFileStreamPath("AccountInfo.ser").toPath());
        // Decoding as ISO-8859-1 maps each byte to one char, so a plain copy of the key anywhere
        // in the file would be found.
        assertFalse(new String(stored, "ISO-8859-1").contains(key));

        Device.newProcess();
        assertTrue(AccountManager.isRegistered());
        assertEquals(key, AccountManager.getApiKeyNoWait());

        Device.newProcess();
        // Only the secure ANDROID_ID changes here; the same file is still on disk and must no
        // longer read as registered.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertFalse(AccountManager.isRegistered());
    }
}
