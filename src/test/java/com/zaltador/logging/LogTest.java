/*
 * Checks Log and Logger output. captureStdout swaps System.out so printed lines can be matched
 * against the expected format and level filtering. A loopback ServerSocket checks that remote
 * logging sends lines to a listener. The last test checks that Logger.getLogger returns one cached
 * logger per class, tagged by the class's simple name.
 */
package com.zaltador.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Pattern;

import org.junit.Test;
import org.sytabex.android.util.logging.Logger;

public class LogTest {

	/**
	 * Restores the old stream in finally, so a failing Runnable does not leave System.out
	 * redirected for later tests.
	 */
	private static String[] captureStdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(bos, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		String s = bos.toString();
		// "".split would give one empty line, so no output gives an empty array instead.
		return s.isEmpty() ? new String[0] : s.split(System.lineSeparator());
	}

	@Test
	public void lineFormatAndLevels() {
		String[] lines = captureStdout(() -> {
			Log.w("Tag", "low battery");
			Log.e("Tag", "upload failed", new IllegalStateException("boom"));
			Log quiet = new Log("Quiet", Log.INFO_LEVEL);
			quiet.d("hidden");
			quiet.i("shown");
		});
		// Three lines: the debug call falls below the INFO level and prints nothing.
		assertEquals(3, lines.length);
		// Matches "[yyyy/MM/d H:m:s.SSS GMT] [thread name, priority] ": the month has two digits,
		// other fields have one or two, and the thread name is quoted so its characters are
		// matched literally.
		String prefix = "\\[\\d{4}/(0[1-9]|1[0-2])/\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{1,3} GMT\\] \\["
				+ Pattern.quote(Thread.currentThread().getName()) + ", " + Thread.currentThread().getPriority() + "\\] ";
		assertTrue(lines[0], lines[0].matches(prefix + "WARN: Tag: low battery"));
		// A throwable is appended on the same line as ": class name: message".
		assertTrue(lines[1], lines[1].matches(prefix + "ERROR: Tag: upload failed: java.lang.IllegalStateException: boom"));
		assertTrue(lines[2], lines[2].endsWith("] INFO: Quiet: shown"));
	}

	/**
	 * accept and readLine block, so the timeout ends the test if no line arrives.
	 */
	@Test(timeout = 10000)
	public void remoteLoggingSendsLinesToTheListener() throws Exception {
		// Port 0 and loopback give a free local port; a backlog of 1 is enough for the single
		// connection.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			Log.enableRemoteLogging("127.0.0.1", listener.getLocalPort());
			Log.i("Remote", "first line");
			// The first line is logged before the connection is accepted, yet it must still
			// arrive.
			Socket socket = listener.accept();
			Log.d("Remote", "second line");
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			// Skips any other lines; remote lines carry only "LEVEL: tag: message", without the
			// time and thread prefix.
			while (!(line = in.readLine()).startsWith("INFO: Remote: ")) {
			}
			assertEquals("INFO: Remote: first line", line);
			while (!(line = in.readLine()).startsWith("DEBUG: Remote: ")) {
			}
			assertEquals("DEBUG: Remote: second line", line);
			socket.close();
		} finally {
			listener.close();
		}
	}

	@Test
	public void loggerIsOnePerClassAndNamedBySimpleName() {
		Logger logger = Logger.getLogger(LogTest.class);
		// The same logger comes back for the same class and a different one for another class.
		assertSame(logger, Logger.getLogger(LogTest.class));
		assertNotSame(logger, Logger.getLogger(Log.class));
		String[] lines = captureStdout(() -> logger.w("careful"));
		assertTrue(lines[0], lines[0].endsWith("] WARN: LogTest: careful"));
		// At ERROR level a debug call prints nothing.
		logger.setLevel(Logger.Level.ERROR);
		assertFalse(String.join("", captureStdout(() -> logger.d("hidden"))).contains("hidden"));
	}
}
