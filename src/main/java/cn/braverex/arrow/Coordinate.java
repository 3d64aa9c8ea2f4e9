/*
 * A mutable x,y pair in map units, read both through getters and directly through its public
 * fields.
 */
package cn.braverex.arrow;

/**
 * A point of the plane in map units.
 */
class Coordinate {

	public double x, y;

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
