/*
 * Small I/O helpers: read a whole stream into memory, close a stream without throwing, and
 * overwrite a file with a byte array.
 */
package com.jalvito.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

	/** Reads the stream to its end. Does not close it. */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies in chunks of up to 8192 bytes until read returns -1. The whole content is held in
		// memory, and an empty stream gives a zero-length array.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Closes quietly; null is ignored. */
	public static void close(InputStream in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
			// A failure to close is only printed, never thrown.
			e.printStackTrace();
		}
	}

	/** Writes data to the file, replacing its contents. */
	public static void writeData(File file, byte[] data) throws IOException {
		// Opening truncates an existing file, so its old contents are gone before any byte is
		// written.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			// Runs even when the write fails, and the write's exception still reaches the caller.
			out.close();
		}
	}
}
