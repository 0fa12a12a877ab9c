/*
 * Checks the Android-side helpers under Robolectric with a shadowed external storage state:
 * FileUtil's write, open, delete and mount check, DataUtil's temp files, and Eula's disclaimer
 * dialog. Each test sets the storage state itself because that state decides whether external
 * writes succeed.
 */
package org.sytabex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.sytabex.android.datalogger.R;
import org.sytabex.common.util.StreamUtil;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {

	@Test
	public void fileUtilWritesOpensAndDeletes() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(FileUtil.hasSDCard());
		String path = new File(Environment.getExternalStorageDirectory(), "obs.bin").getAbsolutePath();
		// writeFile returns the number of bytes written, 3 here.
		assertEquals(3, FileUtil.writeFile(path, new byte[] { 4, 5, 6 }));
		InputStream in = FileUtil.openFile(path);
		assertArrayEquals(new byte[] { 4, 5, 6 }, StreamUtil.readFully(in));
		in.close();
		assertEquals("obs.bin", FileUtil.basename(path));
		assertTrue(FileUtil.deleteFile(path));
		// Once the file is deleted, openFile returns null rather than throwing.
		assertNull(FileUtil.openFile(path));

		// Read-only media counts as no card: hasSDCard returns true only for fully mounted
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(FileUtil.hasSDCard());
	}

	@Test
	public void tempDataIsSavedUnderExternalTmpUnlessStorageIsGone() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = DataUtil.saveTempData(new byte[] { 1, 2 });
		File tmp = new File(path);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "tmp"), tmp.getParentFile());
		// The file name is all digits followed by ".tmp"; the test does not fix which number.
		assertTrue(tmp.getName().matches("\\d+\\.tmp"));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(tmp.toPath()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the card removed, saveTempData returns null instead of throwing.
		assertNull(DataUtil.saveTempData(new byte[] { 3 }));
	}

	@Test
	public void disclaimerShowsTheRawTextAndAcceptDismisses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A platform raw resource serves as the disclaimer text; the dialog message holds that
		// text as read, with the HTML markup unrendered.
		Eula.showDisclaimer(activity, R.string.eula_title, android.R.raw.nodomain, R.string.label_ok);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("Licence agreement", shadow.getTitle().toString());
		String message = shadow.getMessage().toString();
		assertTrue(message, message.startsWith("<html>\n    <head>\n") && message.endsWith("</html>\n"));
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the work posted by the click finish before isShowing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
