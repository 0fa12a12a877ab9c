/*
 * Tests the plain-Java file, string and stream helpers against a JUnit temporary folder. It covers
 * reading whole files, moving a file into a folder, emptying and deleting directory trees without
 * entering symbolic links, splitting paths, and copying streams to their end.
 */
package org.sytabex.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File dir, String name, String content) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void readFileAndMove() throws IOException {
		// 10000 bytes with only the last one non-zero, so a read that stops early would show up as
		// a mismatch.
		byte[] big = new byte[10000];
		big[9999] = 9;
		File src = new File(tmp.getRoot(), "data.ser");
		Files.write(src.toPath(), big);
		assertArrayEquals(big, FileUtil.readFile(src.getPath()));

		File out = tmp.newFolder("out");
		// move takes a target folder and keeps the file's name inside it.
		FileUtil.move(src, out);
		assertFalse(src.exists());
		assertArrayEquals(big, FileUtil.readFile(new File(out, "data.ser").getPath()));
		try {
			FileUtil.move(new File(out, "data.ser"), new File(out, "missing"));
			fail("move into a missing folder succeeded");
		} catch (FileNotFoundException expected) {
			// A move into a folder that doesn't exist throws FileNotFoundException and leaves the
			// source file in place.
			assertTrue(new File(out, "data.ser").exists());
		}

		try {
			FileUtil.readFile(src.getPath());
			fail("missing file read");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void deleteAndCleanDirectories() throws IOException {
		File root = tmp.newFolder("root");
		File sub = new File(root, "a/b");
		assertTrue(sub.mkdirs());
		write(sub, "x.txt", "x");
		write(root, "y.txt", "y");

		// cleanDirectory removes nested files and folders but keeps the root folder itself.
		FileUtil.cleanDirectory(root);
		assertTrue(root.isDirectory());
		assertEquals(0, root.list().length);

		File kept = tmp.newFolder("kept");
		write(kept, "keep.txt", "k");
		File link = new File(root, "link");
		Files.createSymbolicLink(link.toPath(), kept.toPath());
		assertTrue(FileUtil.isSymlink(link));
		assertFalse(FileUtil.isSymlink(kept));
		// Deleting root removes the link inside it but leaves the linked folder and its file
		// untouched.
		FileUtil.deleteDirectory(root);
		assertFalse(root.exists());
		assertTrue(new File(kept, "keep.txt").exists());
		// Deleting a directory that is already gone returns without an error.
		FileUtil.deleteDirectory(root);

		try {
			// Passing a plain file to cleanDirectory throws IllegalArgumentException.
			FileUtil.cleanDirectory(new File(kept, "keep.txt"));
			fail("file cleaned as a directory");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void stringAndStreamHelpers() throws IOException {
		assertEquals("c.ser", StringUtil.basename("/a/b/c.ser"));
		assertEquals("c.ser", StringUtil.basename("c.ser"));
		// parseComponents splits at the last slash into folder and name, with no trailing slash on
		// the folder.
		assertArrayEquals(new String[] { "/a/b", "c.ser" }, StringUtil.parseComponents("/a/b/c.ser"));

		// Only the last of 40000 bytes is set, so the read must go on to the real end of the
		// stream.
		byte[] data = new byte[40000];
		data[39999] = 1;
		assertArrayEquals(data, StreamUtil.readFully(new ByteArrayInputStream(data)));
		assertEquals(0, StreamUtil.readFully(new ByteArrayInputStream(new byte[0])).length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// copyUntilEOF returns the number of bytes it copied.
		assertEquals(data.length, StreamUtil.copyUntilEOF(new ByteArrayInputStream(data), out));
		assertArrayEquals(data, out.toByteArray());
		StreamUtil.close(null);
	}
}
