/*
 * Clamps the buffer size to at least 1, because java.io.BufferedReader rejects a size of zero.
 */
package cn.braverex.gridgis.util;

import java.io.Reader;

/**
 * A java.io.BufferedReader that also takes a buffer size of 0, which the map reader asks for with
 * an empty file.
 */
public class BufferedReader extends java.io.BufferedReader {

	public BufferedReader(Reader in, int size) {
		super(in, Math.max(size, 1));
	}
}
