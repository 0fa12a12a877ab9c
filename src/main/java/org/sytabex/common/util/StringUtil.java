package org.sytabex.common.util;

/**
 * Helper for common operations for Strings.
 *
 */
public final class StringUtil {
	/**
	 * Indices into the array returned by parseComponents.
	 */
	public static final byte DIRECTORY =  0;
	public static final byte FILE = 1;
	private StringUtil() {
	}

	/** Returns the part of the path after the last '/'. */
	public static String basename(String path) {
		// With no '/', lastIndexOf gives -1, so the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1, path.length());
	}

	public static String[] parseComponents(String path) {
		String[] components = new String[2];
		
		// Requires a '/': without one, substring(0, -1) throws. For example, "a/b/c" gives "a/b"
		// and "c".
		int x = path.lastIndexOf('/');
		components[DIRECTORY] = path.substring(0, x);
		components[FILE] = path.substring(x + 1, path.length());

		return components;
	}

}
