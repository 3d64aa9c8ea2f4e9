/*
 * Holds the style that every primitive shares and applies it: render copies the fields into the
 * paint and then calls the subclass's draw, which only issues the canvas call. copy gives add a
 * separate stroking twin of a filled shape.
 */
package cn.braverex.gridgis.util;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * One drawing primitive of an SVG file. An element with both a fill and a stroke gives two
 * objects, the fill first. Coordinates are the file's user units (viewBox units).
 */
public abstract class SVGObject implements Cloneable {

	/** 0 fills the shape, any other value strokes it. */
	public int paintType;
	/** ARGB, after the colour replacement. */
	public int color;
	public float strokeWidth = 1;
	public Paint.Cap strokeCap = Paint.Cap.BUTT;
	public Paint.Join strokeJoin = Paint.Join.MITER;
	/** Dash intervals, null for a solid stroke. */
	public float[] dash;

	/** Draws the shape with the paint already set to this object's style. */
	abstract void draw(Canvas canvas, Paint paint);

	/**
	 * Every paint setting is written on every call, the path effect included, because SVGImage
	 * passes one paint to all objects.
	 */
	final void render(Canvas canvas, Paint paint) {
		paint.setStyle(paintType == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeCap(strokeCap);
		paint.setStrokeJoin(strokeJoin);
		// The dash phase is 0, so each stroke starts at the beginning of its first on interval.
		paint.setPathEffect(dash == null ? null : new DashPathEffect(dash, 0));
		draw(canvas, paint);
	}

	SVGObject copy() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the dash array; because the
			// class implements Cloneable, the exception cannot occur.
			return (SVGObject) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
