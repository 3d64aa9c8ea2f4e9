/*
 * Holds the six values of one cubic curve command; the case of command says whether they are
 * relative to the current point.
 */
package cn.braverex.cosmetic;

/**
 * C / c: a cubic Bezier curve to x, y with control points x1, y1 and x2, y2.
 */
public class CubicCurveSegment extends PathSegment {

	public float x1;
	public float y1;
	public float x2;
	public float y2;
	public float x;
	public float y;

	public CubicCurveSegment(char command, float x1, float y1, float x2, float y2, float x, float y) {
		super(command);
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.x = x;
		this.y = y;
	}
}
