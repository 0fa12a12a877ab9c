/*
 * Checks StorageManager under Robolectric: serialized maps in internal storage with and without a
 * password, whole-file byte writes, and files on mounted external storage. A failed save returns
 * false and leaves the copy stored earlier intact. Loads of missing or wrongly keyed data return
 * null, except the external map load, which throws IOException.
 */
package org.sytabex.android.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.sytabex.android.util.AppManager;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

	private static HashMap<String, Object> value() {
		HashMap<String, Object> v = new HashMap<String, Object>();
		v.put("apiKey", "k-123");
		v.put("count", 42);
		return v;
	}

	/**
	 * A plain Object is not Serializable, so serializing this map fails and save must report
	 * false.
	 */
	private static HashMap<String, Object> unserializable() {
		HashMap<String, Object> v = value();
		v.put("lock", new Object());
		return v;
	}

	@Test
	public void internalStoreRoundTrip() {
		StorageManager.save("account", value());
		assertEquals(value(), StorageManager.load("account"));
		assertFalse(StorageManager.save("account", unserializable()));
		assertEquals(value(), StorageManager.load("account"));
		StorageManager.delete("account");
		assertNull(StorageManager.load("account"));
	}

	@Test
	public void passwordStoreRoundTripAndWrongPasswordGivesNothing() {
		StorageManager.save("secret", value(), "device-uuid-1");
		assertEquals(value(), StorageManager.load("secret", "device-uuid-1"));
		assertFalse(StorageManager.save("secret", unserializable(), "device-uuid-1"));
		assertEquals(value(), StorageManager.load("secret", "device-uuid-1"));
		// A wrong password and a load with no password both give null rather than an exception,
		// the same answer as a missing name.
		assertNull(StorageManager.load("secret", "other-uuid-2"));
		assertNull(StorageManager.load("secret"));
		assertNull(StorageManager.load("missing", "device-uuid-1"));
	}

	@Test
	public void byteFilesAreReplacedWhole() {
		assertTrue(StorageManager.save("stats.bin", new byte[] { 1, 2, 3, 4 }));
		assertTrue(StorageManager.save("stats.bin", new byte[] { 9 }));
		// The second save replaces the content whole rather than overwriting the first bytes in
		// place, and no ".tmp" sibling is left behind.
		assertArrayEquals(new byte[] { 9 }, StorageManager.readFile("stats.bin"));
		assertFalse(AppManager.getContext().getFileStreamPath("stats.bin.tmp").exists());
		assertNull(StorageManager.readFile("missing.bin"));
	}

	@Test
	public void externalFilesSaveLoadAndDelete() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "datalogger/batch");
		File ser = new File(dir, "1.ser");
		// The batch folder is not created first, so this save has to make the parent directories
		// itself.
		StorageManager.saveToExternalFile(ser.getAbsolutePath(), value());
		assertEquals(value(), StorageManager.loadFromExternalFile(ser));
		assertTrue(StorageManager.deleteExternalFile(ser.getAbsolutePath()));
		// Deleting again returns false; the path overload and the File overload are both
		// exercised.
		assertFalse(StorageManager.deleteExternalFile(ser));
		try {
			StorageManager.loadFromExternalFile(ser.getAbsolutePath());
			fail("missing file loaded");
		} catch (IOException expected) {
		}

		String raw = new File(dir, "sub/raw.bin").getAbsolutePath();
		// A second write to the same path replaces the first, even though the new content is
		// shorter.
		StorageManager.saveToExternalFile(raw, "first");
		StorageManager.saveToExternalFile(raw, "2nd");
		assertArrayEquals("2nd".getBytes(), StorageManager.readFromExternalStorage(raw));
		assertNull(StorageManager.readFromExternalStorage(new File(dir, "none.bin").getAbsolutePath()));

		String enc = new File(dir, "enc/account.ser").getAbsolutePath();
		StorageManager.saveToExternalFile(enc, value(), "device-uuid-1");
		// The raw bytes of the password-protected external file, copied into internal storage,
		// load with the same password, so both stores share one byte format.
		assertTrue(StorageManager.save("copied", StorageManager.readFromExternalStorage(enc)));
		assertEquals(value(), StorageManager.load("copied", "device-uuid-1"));
	}
}
