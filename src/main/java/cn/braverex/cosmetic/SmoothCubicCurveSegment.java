/*
 * Holds the four values of one smooth cubic command; the first control point is not stored because
 * it comes from the segment before.
 */
package cn.braverex.cosmetic;

/**
 * S / s: a cubic Bezier curve to x, y whose first control point mirrors the previous curve's
 * second one; x2, y2 is its second control point.
 */
public class SmoothCubicCurveSegment extends PathSegment {

	public float x2;
	public float y2;
	public float x;
	public float y;

	public SmoothCubicCurveSegment(char command, float x2, float y2, float x, float y) {
		super(command);
		this.x2 = x2;
		this.y2 = y2;
		this.x = x;
		this.y = y;
	}
}
