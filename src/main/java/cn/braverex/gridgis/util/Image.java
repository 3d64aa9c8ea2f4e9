/*
 * Pairs a decoded Android Bitmap with a bare file name. The path constructor decodes the file and
 * takes the name from it, the other constructor wraps a bitmap that is already decoded, and the
 * size and draw methods pass straight through to the bitmap.
 */
package cn.braverex.gridgis.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A bitmap with the name of the file it came from.
 */
public class Image {

	/**
	 * The bare file name, without its folder, as the map file names pictures.
	 */
	public String fileName;
	private Bitmap bitmap;

	/**
	 * @param path
	 *            the image file
	 * @param unused
	 *            always -1 in the code; nothing shows what it stands for
	 * @throws IOException
	 *             when the file cannot be decoded
	 */
	public Image(String path, int unused) throws IOException {
		// Only the last path part is kept, so maps/icons/a.png gives a.png.
		this(decode(path), new File(path).getName());
	}

	private static Bitmap decode(String path) throws IOException {
		// try-with-resources closes the stream whether decoding succeeds or throws.
		try (InputStream in = new FileInputStream(path)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// BitmapFactory returns null rather than throwing when it cannot decode the data, so
			// null becomes the IOException that the constructor declares.
			if (bitmap == null) {
				throw new IOException("cannot decode " + path);
			}
			return bitmap;
		}
	}

	public Image(Bitmap bitmap, String fileName) {
		this.bitmap = bitmap;
		this.fileName = fileName;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * Draws the image with its top left corner at x, y. The paint may be null.
	 */
	public void draw(Canvas canvas, float x, float y, Paint paint) {
		canvas.drawBitmap(bitmap, x, y, paint);
	}
}
