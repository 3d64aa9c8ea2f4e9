/*
 * An ellipse drawn as the oval inside the box that runs from centre minus radii to centre plus
 * radii.
 */
package cn.braverex.gridgis.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SVGEllipse extends SVGObject {

	/** Centre and radii. */
	public float x, y, rx, ry;

	@Override
	void draw(Canvas canvas, Paint paint) {
		canvas.drawOval(x - rx, y - ry, x + rx, y + ry, paint);
	}
}
