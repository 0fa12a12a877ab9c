package org.sytabex.android.util;

import android.os.Environment;

import com.zaltador.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.sytabex.common.util.StreamUtil;

public final class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

	public final static String MEMCARD_ROOT = "SDCard/";
	public final static String MEMCARD_USER_ROOT = MEMCARD_ROOT;
	public final static String PHONE_ROOT = "store/";
	/**
	 * PHONE_ROOT already ends in '/', so this value contains a double slash: "store//home/user/".
	 */
	public final static String PHONE_USER_ROOT = PHONE_ROOT + "/home/user/";
	
	/**
	 * Determine if the phone supports an SDCard.
	 * 
	 * @return true if the phone supports an SDCard; otherwise, false.
	 */
	public static boolean hasSDCard() {
		String state = Environment.getExternalStorageState();
		Log.d(TAG, "state=" + state);
		// Only MEDIA_MOUNTED counts. A card that is mounted read-only reports false.
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
    public static long getFileSize(String absFileName) throws IOException {
        return -1;
    }
    	
	public static void listFiles(String path) {
	}
	
	/**
	 * Open a file.
	 * 
	 * @param path the path of the file to open.
	 * @return the stream, or null if the file could not be opened
	 */
	public static InputStream openFile(String path) {
		// A FileNotFoundException, which is an IOException, is logged and turns into a null
		// return, so callers must check for null.
		InputStream in = null;
		
		try {
			in = new FileInputStream(path);
		} catch (IOException ioe) {
			Log.e(TAG, "path=" + path);
			Log.e(TAG, ioe.toString());
		}
		
		return in;
	}
	
	/**
	 * Create a file. NOTE: the caller is responsible for 
	 * closing the OutputStream.
	 * 
	 * @param fileName the name of the file
	 * @return an OutputStream
	 * @throws IOException if the file could not be created
	 */
	public static FileOutputStream createFile(String fileName) throws IOException {
		return new FileOutputStream(fileName);
	}
    
    /**
	 * Write the data to the file.
	 * 
	 * @param absFileName the name of the file to write
	 * @param data the bytes to write
	 * @return the number of bytes written.
	 * @throws IOException 
	 */
	public static int writeFile(String absFileName, byte[] data) throws IOException {
		// A null data array is not checked here. Only the file name is validated.
		if (absFileName == null) throw new IllegalArgumentException("path==null");
		OutputStream out = null;
		InputStream in = null;
		int bytesWritten;
	    try {
			// Any existing file is truncated. Both streams are closed in the finally block even if
			// the copy fails.
			out = new FileOutputStream(absFileName);
	        in = new ByteArrayInputStream(data);	        
	        bytesWritten = StreamUtil.copyUntilEOF(in , out);
	    } finally {
			StreamUtil.close(in);
	    	StreamUtil.close(out);
	    }
		return bytesWritten;
	}
	
	/**
	 * Delete a file.
	 * 
	 * @param fileName the name of the file
	 * @return true if the file was deleted. false if the file could not be deleted
	 */
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		return file.delete();
	}
	
	public static String basename(String fileName) {
		// When there is no '/', lastIndexOf gives -1 and idx becomes 0, so the whole name is
		// returned. A name ending in '/' gives "".
		int idx = fileName.lastIndexOf('/') + 1;
		return fileName.substring(idx, fileName.length());
	}
}
