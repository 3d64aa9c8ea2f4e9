/*
 * Plain data built by SVGImage's path and point parsers; fields a command does not use stay 0, so
 * readers must choose fields by type.
 */
package cn.braverex.gridgis.util;

/**
 * One command of a path's data, values as written (relative commands stay relative). x, y is the
 * end point (H has only x, V only y); C: x1, y1, x2, y2 are the control points; S: x2, y2; Q:
 * x1, y1; A: x1 = rx, y1 = ry, x2 = x-axis rotation, i1 = large-arc flag, i2 = sweep flag. Z has
 * no values.
 */
public class SVGControlPoint {

	/** The command letter, case kept. */
	public char type;
	public float x, y, x1, y1, x2, y2;
	public int i1, i2;
}
