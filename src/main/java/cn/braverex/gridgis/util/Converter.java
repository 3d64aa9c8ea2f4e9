/*
 * Reads int, short, float and double values in little-endian order from any offset of a larger
 * array, and writes them into new arrays of 4 or 8 bytes, all through ByteBuffer.
 */
package cn.braverex.gridgis.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Numbers to and from bytes. Every file of the engine stores them little-endian.
 */
public final class Converter {

	private Converter() {
	}

	private static ByteBuffer wrap(byte[] bytes, int offset) {
		// Reads start at offset: the bytes 1, 0, 0, 0 give the int 1, and having fewer bytes left
		// than the value needs throws BufferUnderflowException.
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).position(offset);
	}

	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static int bytesToIntLittleEndian(byte[] bytes, int offset) {
		return wrap(bytes, offset).getInt();
	}

	public static short bytesToShortLittleEndian(byte[] bytes, int offset) {
		return wrap(bytes, offset).getShort();
	}

	public static float bytesToFloatLittleEndian(byte[] bytes, int offset) {
		return wrap(bytes, offset).getFloat();
	}

	public static double bytesToDoubleLittleEndian(byte[] bytes, int offset) {
		return wrap(bytes, offset).getDouble();
	}

	public static byte[] intToBytes(int value) {
		return allocate(4).putInt(value).array();
	}

	public static byte[] floatToBytes(float value) {
		return allocate(4).putFloat(value).array();
	}

	public static byte[] doubleToBytes(double value) {
		return allocate(8).putDouble(value).array();
	}
}
