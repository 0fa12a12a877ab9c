/*
 * Stream helpers used by FileUtil: a close that ignores failures, reading a stream to its end into
 * a byte array, and copying one stream into another. Neither the reader nor the copier closes the
 * streams it is given; the caller owns them.
 */
package org.sytabex.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

	/**
	 * Swallowing the close error lets this run in finally blocks without hiding the exception
	 * already in flight.
	 */
	public static void close(Closeable s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static byte[] readFully(InputStream in) throws IOException {

		if (in == null) {
			throw new IllegalArgumentException("is == null");
		}
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		while (true) {
			// A read may return fewer bytes than asked, so only count bytes are written; -1 ends
			// the loop.
			int count = in.read(buffer, 0, buffer.length);
			if (count < 0) {
				break;
			}
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	
	/**
	 * Reads bytes from {@code in} until there are none left, and writes them to
	 * {@code out}.
	 */
	public static int copyUntilEOF(InputStream in, OutputStream out) throws IOException {

		byte[] buffer = new byte[16 * 1024];
		int total = 0;

		while (true) {
			int actual = in.read(buffer);
			if (actual == -1) {
				break;
			}
			out.write(buffer, 0, actual);
			total += actual;
		}
		out.flush();
		return total;
	}

}
