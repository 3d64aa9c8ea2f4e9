/*
 * Wraps a read-only RandomAccessFile and uses null as its error state. A failed open or skip sets
 * file to null, and every later read then returns null, so callers only test the result. The
 * static read opens, skips, reads and closes in one call, and readAll asks it for File.length
 * bytes from offset 0.
 */
package cn.braverex.gridgis.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads a file forward from where the last read ended, or, through the static methods, whole files
 * and byte ranges of them. Nothing here throws: a file that cannot be read gives null.
 */
public class FileReader {

	private RandomAccessFile file;

	public FileReader(String path) {
		open(path);
	}

	public void open(String path) {
		try {
			file = new RandomAccessFile(path, "r");
		} catch (IOException e) {
			file = null;
		}
	}

	/**
	 * Moves count bytes forward.
	 */
	public void skip(int count) {
		try {
			file.seek(file.getFilePointer() + count);
		} catch (IOException | NullPointerException e) {
			// After a failed seek, or a skip on a file that never opened, the reader stays
			// unusable.
			file = null;
		}
	}

	/**
	 * @return the next bytes, at most length of them (fewer at the end of the file), or null when
	 *         there are none or the file cannot be read
	 */
	public byte[] read(int length) {
		if (file == null) {
			return null;
		}
		byte[] bytes = new byte[length];
		int count = 0;
		try {
			while (count < length) {
				// RandomAccessFile.read may return fewer bytes than asked for, so the loop
				// continues until it has length bytes or reaches the end of the file.
				int n = file.read(bytes, count, length - count);
				if (n < 0) {
					break;
				}
				count += n;
			}
		} catch (IOException e) {
			return null;
		}
		// At the end of the file, or past it after a skip, a positive length gives null and a
		// length of 0 gives an empty array. A short tail is trimmed, so asking for 10 bytes with 4
		// left gives 4.
		return count == 0 && length > 0 ? null : count == length ? bytes : Arrays.copyOf(bytes, count);
	}

	public void close() {
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			// nothing to do
		}
		file = null;
	}

	/**
	 * @return the bytes from offset on, at most length of them, or null
	 */
	public static byte[] read(String path, int offset, int length) {
		FileReader reader = new FileReader(path);
		reader.skip(offset);
		byte[] bytes = reader.read(length);
		reader.close();
		return bytes;
	}

	/**
	 * @return the whole file, or null when it cannot be read
	 */
	public static byte[] readAll(String path) {
		// A missing file reports length 0, but its open fails, so the result is null; an empty
		// existing file gives an empty array.
		return read(path, 0, (int) new File(path).length());
	}
}
