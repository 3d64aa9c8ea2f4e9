/*
 * Holds one end point; a lower case command makes x, y relative.
 */
package cn.braverex.cosmetic;

/**
 * L / l: a straight line to x, y.
 */
public class LineSegment extends PathSegment {

	public float x;
	public float y;

	public LineSegment(char command, float x, float y) {
		super(command);
		this.x = x;
		this.y = y;
	}
}
