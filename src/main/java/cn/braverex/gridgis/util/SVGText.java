/*
 * Draws one string with the given paint, first setting the paint's text size to size, so that size
 * stays on the paint afterwards.
 */
package cn.braverex.gridgis.util;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Text drawn in its fill colour with the baseline's left end at x, y. */
public class SVGText extends SVGObject {

	public float x, y;
	public String text = "";
	/** Font size in user units. */
	public float size = 16;

	@Override
	void draw(Canvas canvas, Paint paint) {
		paint.setTextSize(size);
		canvas.drawText(text, x, y, paint);
	}
}
