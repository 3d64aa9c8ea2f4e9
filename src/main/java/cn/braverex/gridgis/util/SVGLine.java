/*
 * A straight line primitive; add never fills it, so it is only ever stroked.
 */
package cn.braverex.gridgis.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SVGLine extends SVGObject {

	public float x1, y1, x2, y2;

	@Override
	void draw(Canvas canvas, Paint paint) {
		canvas.drawLine(x1, y1, x2, y2, paint);
	}
}
