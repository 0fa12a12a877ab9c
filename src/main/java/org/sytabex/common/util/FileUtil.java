/*
 * Reads whole files into memory, moves a file by copying its bytes and then deleting the source,
 * and deletes directory trees. Deletion is mutually recursive: deleteDirectory empties a directory
 * through cleanDirectory, which calls forceDelete on each entry, which calls deleteDirectory again
 * for subdirectories. isSymlink keeps that recursion from descending through a symbolic link, so
 * only the link is removed and its target's contents stay. Streams are always closed through
 * StreamUtil.close in finally blocks.
 */
package org.sytabex.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtil {

	public static byte[] readFile(String filepath) throws IOException {
		byte[] data = null;
		FileInputStream fis = null;
		
			try {
				fis = new FileInputStream(filepath);
				data = StreamUtil.readFully(fis);
			} finally {
				StreamUtil.close(fis);
			}
			
		return data;
	}

	public static void move(File from, File to) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		// The target is treated as a directory: from "/a/x.txt" and to "/b" give "/b/x.txt".
		String newName = to.getAbsoluteFile() + "/" + from.getName();

		try {
			fis = new FileInputStream(from);
			fos = new FileOutputStream(newName); 
			
			StreamUtil.copyUntilEOF(fis, fos);
			
			// Reached only after the whole copy finished without an exception, so a failed copy
			// leaves the source in place.
			from.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Either stream may still be null if its constructor threw; close skips nulls.
			StreamUtil.close(fis);
			StreamUtil.close(fos);
		}
	}

     /**
     * Deletes a directory recursively.
     * 
     * @param directory
     *            directory to delete
     * @throws IOException
     *             in case deletion is unsuccessful
     */
    public static  void deleteDirectory(File directory) throws IOException {
    	
        // A missing directory counts as already deleted.
        if (!directory.exists()) {
            return;
        }
        
        // For a link, only the link itself is deleted below, never the target's files.
        if (!isSymlink(directory)) {
        	cleanDirectory(directory);
        }

        if (!directory.delete()) {
            String message =
              "Unable to delete directory " + directory + ".";
            throw new IOException(message);
        }
    }

    /**
     * Cleans a directory without deleting it.
     * 
     * @param directory
     *            directory to clean
     * @throws IOException
     *             in case cleaning is unsuccessful
     */
    public static void cleanDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            throw new IllegalArgumentException(directory + " does not exist");
        }

        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }

        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error, unlike an empty array for an empty directory.
        if (files == null) {
            throw new IOException("Failed to list contents of " + directory);
        }

        // The loop keeps going after a failure so every entry gets a delete attempt; only the last
        // failure is rethrown.
        IOException exception = null;
        for (int i = 0, length = files.length; i < length; i++) {
            File file = files[i];
            try {
                forceDelete(file);                
            } catch (IOException ioe) {
                exception = ioe;
            }
        }

        if (null != exception) {
            throw exception;
        }
    }
    
    
    public static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else {
            // Existence is checked before deleting so a failed delete can be reported as a missing
            // file rather than a generic error.
            boolean filePresent = file.exists();
            if (!file.delete()) {
                if (!filePresent){
                    throw new FileNotFoundException("File does not exist: " + file);
                }
                String message =
                    "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }

    public static boolean isSymlink(File file) throws IOException {
        if (file == null){
            throw new NullPointerException("File must not be null");
        }
            
        File fileInCanonicalDir = null;
        // A path with no parent part, such as "x", is compared as given.
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
            // Canonicalizing only the parent resolves links above the last name, so any remaining
            // difference comes from the last name itself: if "/tmp/link" points to "/data/dir",
            // its canonical form differs from "/tmp/link" and true is returned.
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }
        
        if (fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile())) {
          return false;
        } else {
          return true;
        }
    }
}
