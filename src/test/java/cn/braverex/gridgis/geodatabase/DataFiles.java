/*
 * Builds little-endian test files in memory: every writer appends to one shared
 * ByteArrayOutputStream and returns this, so calls chain in file order. The header method
 * assembles the header in a separate instance first, because the file must start with the header's
 * length before the header itself. Callers then append records to the returned instance and take
 * the result with bytes().
 */
package cn.braverex.gridgis.geodatabase;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes the binary map files for tests, little-endian: the user data file's header, its records,
 * and grid index cells.
 */
public class DataFiles {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Writes only up to the buffer's position. Every buffer here is allocated to the exact size it
	 * is filled to, so this is the whole array.
	 */
	private DataFiles put(ByteBuffer bytes) {
		out.write(bytes.array(), 0, bytes.position());
		return this;
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	public DataFiles text(String text, int width) {
		// Pads with spaces to width characters but never cuts longer text. Because width counts
		// characters and not bytes, a multibyte character makes the output longer than width
		// bytes.
		byte[] bytes = String.format("%-" + width + "s", text).getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
		return this;
	}

	public DataFiles b(int value) {
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so 'C' and small counts are
		// written as one byte.
		out.write(value);
		return this;
	}

	public DataFiles i(int... values) {
		ByteBuffer b = buffer(4 * values.length);
		for (int v : values) {
			b.putInt(v);
		}
		return put(b);
	}

	public DataFiles s(int value) {
		return put(buffer(2).putShort((short) value));
	}

	public DataFiles f(double... values) {
		// Each double is narrowed to a 4-byte float.
		ByteBuffer b = buffer(4 * values.length);
		for (double v : values) {
			b.putFloat((float) v);
		}
		return put(b);
	}

	/**
	 * A shape of one part: its bounds, part count 1, point count, offset 0 and the points.
	 */
	public DataFiles part(double... xy) {
		// The bounds start at the opposite extremes, so the first point replaces all four. An
		// empty xy leaves them at ±MAX_VALUE.
		double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (int k = 0; k < xy.length; k += 2) {
			xmin = Math.min(xmin, xy[k]);
			xmax = Math.max(xmax, xy[k]);
			ymin = Math.min(ymin, xy[k + 1]);
			ymax = Math.max(ymax, xy[k + 1]);
		}
		// For example, part(5, 5, 60, 20) writes the floats 5, 5, 60, 20, then the ints 1, 2, 0,
		// then the four coordinates again.
		return f(xmin, ymin, xmax, ymax).i(1, xy.length / 2, 0).f(xy);
	}

	/**
	 * The header of a file over 0..100 x 0..100. Each layer is "name:type:field=width,...".
	 */
	public static DataFiles header(int featureCount, String... layers) {
		// Map name padded to 20, a byte 1, the layer count, then the extent.
		DataFiles h = new DataFiles().text("yard", 20).b(1).b(layers.length).f(0, 0, 100, 100);
		for (String layer : layers) {
			String[] parts = layer.split(":");
			String[] fields = parts[2].split(",");
			// Each layer: name padded to 20, type byte, field count, then a short 0.
			h.text(parts[0], 20).b(Integer.parseInt(parts[1])).b(fields.length).s(0);
			for (String field : fields) {
				// Each field: name padded to 12, the byte 'C', then its width as a short.
				h.text(field.split("=")[0], 12).b('C').s(Integer.parseInt(field.split("=")[1]));
			}
		}
		h.i(featureCount);
		// The file is these two ints plus the header, so the second int is 4 less than the total
		// size. For example, a 100-byte header gives 1, 104.
		DataFiles file = new DataFiles().i(1, h.size() + 4);
		file.out.write(h.bytes(), 0, h.size());
		return file;
	}

	public int size() {
		return out.size();
	}

	public byte[] bytes() {
		return out.toByteArray();
	}
}
