/*
 * Persists Serializable objects and raw byte arrays, either in the app's private internal file
 * area (through the context from AppManager) or at absolute paths on external storage. Object
 * saves first serialize into an in-memory byte array, optionally passed through a DES cipher keyed
 * from a password. They then hand the bytes to the byte-array save, which writes a ".tmp" sibling
 * and renames it over the target. Internal loads read back through an ObjectInputStream, with
 * matching DES decryption when a password is given, and log failures and return null rather than
 * throwing. External-storage methods instead throw IOException on most failures and create missing
 * directories before writing; all members are static and the logger is the only shared state.
 */
package org.sytabex.android.storage;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.sytabex.android.util.AppManager;
import org.sytabex.android.util.logging.Logger;
import org.sytabex.common.util.StreamUtil;
import org.sytabex.common.util.StringUtil;

public final class StorageManager {

    private static final Logger logger = Logger.getLogger(StorageManager.class);

    /**
     * Serializing fully into memory first means a serialization failure returns false before any
     * file is touched; the bytes then go through the temp-file-and-rename save below.
     */
    public static boolean save(String store, Serializable object) {
        logger.d("Saving: " + store);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream stream = null;

        try {
            stream = new ObjectOutputStream(bytes);
            stream.writeObject(object);
            stream.flush();
        } catch (Exception ex) {
            logger.e(ex.getMessage());
            return false;
        } finally {
            StreamUtil.close(stream);
        }

        return save(store, bytes.toByteArray());
    }

    /**
     * Deserializes one object from the private file named store. A missing file, data that is not
     * a serialized object, and a class mismatch are all logged and yield null, so callers cannot
     * tell an absent store from an unreadable one; only a null name throws.
     */
    public static Serializable load(String store) {
	    if (store == null) {
		    throw new IllegalArgumentException("store == null");
	    }

        logger.d("Loading: " + store);

        ObjectInputStream stream = null;
        Serializable obj = null;
        Context context = AppManager.getContext();

        try {
            stream = new ObjectInputStream(context.openFileInput(store));
            obj = (Serializable) stream.readObject();
        } catch (FileNotFoundException ex) {
            logger.e(ex.getMessage());
        } catch (Throwable t) {
            String msg = t.getMessage();
            // Some throwables carry no message, so the simple class name is logged instead.
            logger.e(msg == null ? t.getClass().getSimpleName() : msg);
        } finally {
            StreamUtil.close(stream);
        }

        logger.d("Loaded: " + obj);

        return obj;
    }

    /**
     * DESKeySpec takes the first eight bytes of the password in the platform default charset, so
     * "secret12345" and "secret12" give the same key. A password shorter than eight bytes, or a
     * null password, throws inside the try and makes the method return false.
     */
    public static boolean save(String store, Serializable object, String password) {
    
    	
    	logger.d("Saving: " + store);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream stream = null;
		   
		    try {
		    	// Create the key
	            DESKeySpec keySpec = new DESKeySpec(password.getBytes());
	            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	            SecretKey key = keyFactory.generateSecret(keySpec);
	            
	           
	            // Create the cipher 
	            Cipher cipher = Cipher.getInstance("DES");
	             
	            // Initialize the cipher for encryption
	            cipher.init(Cipher.ENCRYPT_MODE, key);
	            
	            stream = new ObjectOutputStream(new CipherOutputStream(bytes, cipher));
	            stream.writeObject(object);
	            // Closing, not just flushing, makes the cipher stream emit its final padded block
	            // into bytes; reading bytes before this would miss the tail.
	            stream.close();
	        } catch (Exception ex) {
	            logger.e(ex.getMessage());
	            return false;
	        } finally {
	            StreamUtil.close(stream);
	        }

	        // Ciphertext is stored through the same temp-and-rename path as plaintext saves.
	        return save(store, bytes.toByteArray());
	    }
    
    /**
     * The key must come from the same password bytes used to save. A wrong password makes
     * decryption or deserialization fail, and that failure is caught and returned as null like any
     * other error.
     */
    public static Serializable load(String store, String password) {
	    if (store == null) {
		    throw new IllegalArgumentException("store == null");
	    }

        logger.d("Loading: " + store);

        ObjectInputStream is = null;
        Serializable obj = null;
        Context context = AppManager.getContext();
  
        try {
        	 // Create the key
            DESKeySpec keySpec = new DESKeySpec(password.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            
            // Create the cipher 
            Cipher cipher = Cipher.getInstance("DES");
                
            // Initialize the cipher for decryption
            cipher.init(Cipher.DECRYPT_MODE, key);
            
            is = new ObjectInputStream(new CipherInputStream(context.openFileInput(store),cipher ));
            obj = (Serializable) is.readObject();         
        } catch (FileNotFoundException ex) {
            logger.e(ex.getMessage());
        } catch (Throwable t) {
            String msg = t.getMessage();
            logger.e(msg == null ? t.getClass().getSimpleName() : msg);
        } finally {
            StreamUtil.close(is);
        }

        logger.d("Loaded: " + obj);

        return obj;
    }

    /**
     * The boolean from deleteFile is not passed on, so callers cannot tell whether anything was
     * removed.
     */
    public static void delete(String store) {
        logger.d("Deleting: " + store);
        AppManager.getContext().deleteFile(store);
        logger.d("Deleted: " + store);
    }

    public static FileInputStream openFileInput(String filename) throws IOException {
        return AppManager.getContext().openFileInput(filename);
    }

    /**
     * MODE_PRIVATE truncates an existing file rather than appending to it.
     */
    public static FileOutputStream openFileOutput(String filename) throws IOException {
        return AppManager.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
    }

    /**
     * Writes to filename + ".tmp", then deletes the old target and renames the temp onto it, so a
     * failure while writing leaves the previous file intact. For example, save("prefs", b) writes
     * prefs.tmp and then replaces prefs. It returns true only when every step succeeds; exceptions
     * are logged and give false.
     */
    public static boolean save(String filename, byte[] bytes) {
        logger.d("Saving: " + filename);
        String tmp = filename + ".tmp";
        FileOutputStream os = null;
        boolean success = false;

        try {
            File tmpFile = AppManager.getContext().getFileStreamPath(tmp);
            File finalFile = AppManager.getContext().getFileStreamPath(filename);

            // A leftover temp from an interrupted save is removed first; if that fails, nothing is
            // written.
            if (tmpFile.exists()) {
                boolean deleted = tmpFile.delete();
                if (!deleted) {
                    return false;
                }
            }

            os = openFileOutput(tmp);
            os.write(bytes);
            os.flush();
            // Closing and nulling before the rename puts the data fully on disk and keeps the
            // finally block from closing the stream again.
            StreamUtil.close(os);
            os = null;

            // The target is removed before the rename; if the rename then fails, the new data
            // exists only in the temp file.
            if (finalFile.exists() && !finalFile.delete()) {
                throw new IOException("Can't delete file: " + finalFile.getAbsolutePath());
            }

            if (!tmpFile.renameTo(finalFile)) {
                throw new IOException("Can't rename file: " + tmpFile.getAbsolutePath());
            }

            success = true;
            logger.d("Saved: " + filename);
        } catch (Exception e) {
            logger.e(e.getMessage());
        } finally {
            StreamUtil.close(os);
        }

        return success;
    }

    /**
     * Returns the whole content of a private file, or null when it cannot be opened or read; the
     * error is only logged.
     */
    public static byte[] readFile(String filename) {
        logger.d("Reading: " + filename);
        FileInputStream is = null;
        byte[] bytes = null;

        try {
            is = openFileInput(filename);
            bytes = StreamUtil.readFully(is);
        } catch (Exception e) {
            logger.e(e.getMessage());
        } finally {
            StreamUtil.close(is);
        }

        return bytes;
    }

    public static void saveToExternalFile(String absPath, Serializable object) throws IOException {
	    if (absPath == null) {
		    throw new IllegalArgumentException("absPath == null");
	    }
	    if (object == null) {
		    throw new IllegalArgumentException("object == null");
	    }
	    saveToExternalFile(new File(absPath), object);
    }

	/**
	 * Unlike the internal saves, failures here propagate as IOException carrying the original
	 * message, while bad arguments throw IllegalArgumentException before anything is touched.
	 */
	public static void saveToExternalFile(File file, Serializable object) throws IOException {
	    if (file == null) {
		    throw new IllegalArgumentException("file == null");
	    }
	    if (object == null) {
		    throw new IllegalArgumentException("object == null");
	    }

	    logger.d("Saving: " + file.getAbsolutePath());
        ObjectOutputStream stream = null;

        try {
            // Removes a previous copy first; a missing file just yields false and writing
            // continues.
            deleteExternalFile(file);
            stream = new ObjectOutputStream(openExternalFileForWriting(file));
            stream.writeObject(object);
            stream.flush();
        } catch (Exception ex) {
            String msg = ex.getMessage();
            logger.e(msg);
            // Rewrapping turns runtime errors from serialization or opening into the declared
            // checked type.
            throw new IOException(msg);
        } finally {
            if (stream != null) {
	            StreamUtil.close(stream);
            }
        }

        logger.d("Saved: " + file.getAbsolutePath());
    }

    /**
     * Encrypts as the internal encrypted save does, then writes the ciphertext as raw bytes
     * through the byte-array overload. The result can be read back with readFromExternalStorage
     * and decrypted by the caller, but not with loadFromExternalFile, which expects a plain object
     * stream. Security exceptions become IOException.
     */
    public static void saveToExternalFile(String absPath, Serializable object, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(password.getBytes())));
            ObjectOutputStream stream = new ObjectOutputStream(new CipherOutputStream(bytes, cipher));
            stream.writeObject(object);
            // Close flushes the final cipher block into bytes before they are written out.
            stream.close();
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex.getMessage());
        }
        saveToExternalFile(absPath, bytes.toByteArray());
    }

    public static Serializable loadFromExternalFile(String absPath) throws IOException {
	    if (absPath == null) {
		    throw new IllegalArgumentException("absPath == null");
	    }
	    return loadFromExternalFile(new File(absPath));
    }

	/**
	 * For a missing or unreadable file, openExternalFileForReading returns null and the
	 * ObjectInputStream constructor fails. That failure, like every other one, is logged and
	 * rethrown as IOException, using toString when the throwable has no message.
	 */
	public static Serializable loadFromExternalFile(File file) throws IOException {
	    if (file == null) {
		    throw new IllegalArgumentException("file == null");
	    }
		
	    logger.d("Loading: " + file.getAbsolutePath());

	    ObjectInputStream is = null;
	    Serializable obj = null;

	    try {
	        is = new ObjectInputStream(openExternalFileForReading(file));
	        obj = (Serializable) is.readObject();
            
	    } catch (FileNotFoundException ex) {
		    logger.e(ex.getMessage());
		    throw new IOException(ex.getMessage());
	    } catch (Throwable t) {
		    String message = t.getMessage();
		    if (message == null) {
			    message = t.toString();
		    }
		    logger.e(message);
		    throw new IOException(message);
	    } finally {
		    if (is != null) {
			    StreamUtil.close(is);
		    }
	    }

	    logger.d("Loaded: " + obj);

	    return obj;
    }

    public static boolean deleteExternalFile(String absPath) {
	    if (absPath == null) {
		    throw new IllegalArgumentException("absPath == null");
	    }
	    return deleteExternalFile(new File(absPath));
    }

	public static boolean deleteExternalFile(File file) {
	    if (file == null) {
		    throw new IllegalArgumentException("file == null");
	    }
	    // Returns false without deleting when the path is not a regular file, so directories are
	    // never removed here.
	    return !file.isFile() ? false : file.delete();
    }

    /**
     * Creates the directory component that StringUtil.parseComponents returns for absPath before
     * opening; the FileOutputStream truncates any existing file.
     */
    public static FileOutputStream openExternalFileForWriting(String absPath) throws IOException {
	    if (!isExternalStorageAvailable()) {
			throw new IOException("External storage unavailable.");
		}

	    //Make sure the path exists...
	    String[] components = StringUtil.parseComponents(absPath);
	    File dest = new File(components[StringUtil.DIRECTORY]);

	    // A failed mkdirs is fatal here, since the stream could not be opened in a missing
	    // directory.
	    if (!dest.exists()) {
		    boolean success = dest.mkdirs();
		    if (!success) {
			    throw new IOException("mkdirs failed: " + components[StringUtil.DIRECTORY]);
		    }
	    }
        
	    return new FileOutputStream(absPath);
    }

	/**
	 * Same steps as the String overload, with the path taken from the File.
	 */
	public static FileOutputStream openExternalFileForWriting(File file) throws IOException {
		if (!isExternalStorageAvailable()) {
			throw new IOException("External storage unavailable.");
		}

		//Make sure the path exists...
		String[] components = StringUtil.parseComponents(file.getAbsolutePath());
		File dest = new File(components[StringUtil.DIRECTORY]);

		if (!dest.exists()) {
			boolean success = dest.mkdirs();
			if (!success) {
				throw new IOException("mkdirs failed: " + components[StringUtil.DIRECTORY]);
			}
		}

		return new FileOutputStream(file);
	}

	public static FileInputStream openExternalFileForReading(String absPath) throws IOException {
		File file = new File(absPath);
		// Returns null instead of throwing when the file is missing or unreadable, so callers must
		// check the result.
		return file.exists() && file.canRead() ? new FileInputStream(absPath) : null;
	}

	public static FileInputStream openExternalFileForReading(File file) throws IOException {
		return file.exists() && file.canRead() ? new FileInputStream(file) : null;
	}

    public static void saveToExternalFile(String absPath, String s) throws IOException {
	    if (s == null) {
		    throw new IllegalArgumentException("s == null");
	    }
	    // getBytes uses the platform default charset.
	    saveToExternalFile(absPath, s.getBytes());
    }

    /**
     * Overwrites absPath with exactly these bytes. There is no temp file here, so a write that
     * fails midway can leave a partial file.
     */
    public static void saveToExternalFile(String absPath, byte[] bytes) throws IOException {
	    if (absPath == null) {
		    throw new IllegalArgumentException("absPath == null");
	    }
	    if (bytes == null) {
		    throw new IllegalArgumentException("bytes == null");
	    }

        File file = new File(absPath);
        if (file.exists()) {
            file.delete();
        }
	    FileOutputStream fos = openExternalFileForWriting(file);
	    try {
		    fos.write(bytes);
	    } finally {
		    // Closing in finally releases the descriptor even when write throws; the write
		    // exception still propagates.
		    fos.close();
	    }
    }

    /**
     * Allocates a buffer the size of the file and fills it with a single read, returning it only
     * when that read delivered exactly the file length. An existing empty file gives an empty
     * array, since read on a zero-length buffer returns 0. A missing file has length 0 and a null
     * stream whose read throws, so the result is null.
     */
    public static byte[] readFromExternalStorage(String absPath) {
	    if (absPath == null) {
		    throw new IllegalArgumentException("absPath == null");
	    }
	    FileInputStream fis = null;
	    File file = new File(absPath);
	    byte[] buffer = null;
	    try {
		    buffer = new byte[(int) file.length()];            
            fis = openExternalFileForReading(file);
            int count = fis.read(buffer);
            if (count == buffer.length) {
                return buffer;
            }
            logger.e("count != buffer.length");
        } catch (Throwable t) {
            logger.e(t.getMessage());
        } finally {
		    StreamUtil.close(fis);
        }

	    return null;
    }

	/**
	 * Returns true for both MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY, and false for every other
	 * state.
	 */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable;
		boolean mExternalStorageWriteable;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;   
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
	    } else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can't write.
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		return mExternalStorageAvailable;
	}
}
