package org.sytabex.android.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.sytabex.android.storage.StorageManager;

public class DataUtil {

	/**
	 * Generate a path of a file from the current system time, prefix'd with the given text.
	 * 
	 * @param prefix the text placed before the time in the filename.
	 * @return the absolute path to a file name of the form <prefix><System.currentTimeMillis()>.tmp
	 */
	public static String generateTempFile(String prefix) {
		// The temp directory is always "<external storage>/tmp". It is created here if it is
		// missing, and the result of mkdirs() is not checked.
		File extStorage = Environment.getExternalStorageDirectory();
		StringBuilder tmpFile = new StringBuilder(extStorage.getAbsolutePath());
		tmpFile.append("/tmp");
		File tmpDir = new File(tmpFile.toString());
		if (!tmpDir.isDirectory()) tmpDir.mkdirs();
		tmpFile.append("/");
		tmpFile.append(prefix);
		// The millisecond timestamp is the only unique part of the name. Two calls with the same
		// prefix in the same millisecond return the same path, e.g.
		// "/sdcard/tmp/x1700000000000.tmp".
		tmpFile.append(System.currentTimeMillis());
		tmpFile.append(".tmp");
        return tmpFile.toString();
	}
	
	/**
	 * Generate a path of a file from the current system time.
	 * 
	 * @return the absolute path to a file name of the form <System.currentTimeMillis()>.tmp
	 */
	static public String generateTempFile() {
		return generateTempFile(""); 
	}
	
	/**
	 * Save the supplied data to a temporary file.
	 * @param bytes a byte array containing the data to write to the temporary file.
	 * 
	 * @return the path to the temporary file, or null if it could not be written.
	 */
	public static String saveTempData(byte[] bytes) {
		// The file name carries no prefix, so it is just the timestamp followed by ".tmp".
		String tmpFileName = generateTempFile();
		try {
			StorageManager.saveToExternalFile(tmpFileName, bytes);
		}
		catch(IOException ioe) {
			// Only an IOException is turned into a null return; any other exception reaches the
			// caller.
			tmpFileName = null;
		}
		return tmpFileName;
	}
}
