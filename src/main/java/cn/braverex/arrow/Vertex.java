/*
 * A Coordinate that can only be made with both values given.
 */
package cn.braverex.arrow;

/**
 * A point of an arrow: a tap, a control point or a point of its outline, in map units.
 */
class Vertex extends Coordinate {

	public Vertex(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
