/*
 * Holds where a subpath starts; lower case makes it relative to the current point.
 */
package cn.braverex.cosmetic;

/**
 * M / m: starts a subpath at x, y.
 */
public class MoveSegment extends PathSegment {

	public float x;
	public float y;

	public MoveSegment(char command, float x, float y) {
		super(command);
		this.x = x;
		this.y = y;
	}
}
