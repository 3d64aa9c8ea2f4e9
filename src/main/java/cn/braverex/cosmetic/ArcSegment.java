/*
 * Holds the values of one SVG arc command as public fields; the flags are ints, and the letter is
 * always upper case 'A'.
 */
package cn.braverex.cosmetic;

/**
 * A: an elliptical arc to x, y with radii rx, ry, the ellipse turned by rotation degrees, and the
 * SVG large-arc and sweep flags (0 or 1).
 */
public class ArcSegment extends PathSegment {

	public float x;
	public float y;
	public float rx;
	public float ry;
	public float rotation;
	public int largeArc;
	public int sweep;

	public ArcSegment(float x, float y, float rx, float ry, float rotation, int largeArc, int sweep) {
		super('A');
		this.x = x;
		this.y = y;
		this.rx = rx;
		this.ry = ry;
		this.rotation = rotation;
		this.largeArc = largeArc;
		this.sweep = sweep;
	}
}
