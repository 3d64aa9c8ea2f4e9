/*
 * A circle primitive; render has already set the paint to fill or stroke before draw runs.
 */
package cn.braverex.gridgis.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SVGCircle extends SVGObject {

	/** Centre and radius. */
	public float x, y, r;

	@Override
	void draw(Canvas canvas, Paint paint) {
		canvas.drawCircle(x, y, r, paint);
	}
}
