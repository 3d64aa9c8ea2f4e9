/*
 * Draws a rectangle with corners rounded by rx and ry; zero radii give square corners.
 */
package cn.braverex.gridgis.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SVGRect extends SVGObject {

	/** Top left corner, size and corner radii. */
	public float x, y, width, height, rx, ry;

	@Override
	void draw(Canvas canvas, Paint paint) {
		canvas.drawRoundRect(x, y, x + width, y + height, rx, ry, paint);
	}
}
