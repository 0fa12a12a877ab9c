/*
 * One Robolectric test that resolves the launcher intent from the manifest, starts MainActivity
 * with it on a fresh setup, and checks that the licence dialog is showing with its title and both
 * buttons.
 */
package org.sytabex.android.datalogger;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A fresh install started from the launcher shows the EULA with Accept and Refuse. */
    @Test
    public void freshInstallShowsEula() throws Exception {
        Device.setUp();
        // The launch intent comes from the manifest, so this also checks that MainActivity is the
        // launcher activity.
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.sytabex.android.datalogger");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The dialog is the latest AlertDialog shown, so any dialog shown after the EULA during
        // setup would be read here instead.
        final AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals("Licence agreement", shadowOf(eula).getTitle().toString());
        assertEquals("Accept", eula.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Refuse", eula.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
