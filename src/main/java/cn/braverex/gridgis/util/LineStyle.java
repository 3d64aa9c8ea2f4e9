/*
 * Plain public fields with no logic, so a new style has offset 0, colour 0, no dash and no partner
 * until its fields are set.
 */
package cn.braverex.gridgis.util;

/**
 * One stroke of a line symbol, drawn parallel to the line.
 */
public class LineStyle {

	/**
	 * Distance from the line in pixels: positive to the left of the direction of travel, negative
	 * to the right.
	 */
	public int offset;
	public int color;
	/**
	 * Dash intervals (on, off, ...), or null for a solid stroke.
	 */
	public float[] dash;
	public float width;
	/**
	 * The stroke at the same distance on the other side, or null.
	 */
	public LineStyle friendStyle;
}
