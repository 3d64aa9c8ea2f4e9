/*
 * A mutable point whose envelope is a zero-size box built fresh on every call, so recalcEnvelope
 * has nothing cached to refresh.
 */
package cn.braverex.gridgis.geometry;

public class Point implements IPoint, IClone {

	/**
	 * Distance in pixels within which two screen points touch.
	 */
	static final double TOLERANCE = 10;

	private double x, y;

	/**
	 * Starts at the origin (0, 0).
	 */
	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public byte getGeometryType() {
		return 1;
	}

	public IEnvelope getEnvelope() {
		return new Envelope(x, x, y, y);
	}

	public void recalcEnvelope() {
	}

	public void offset(double dx, double dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Both points are screen points; they touch when they lie within TOLERANCE pixels.
	 */
	public boolean touches(IPoint point) {
		// The test is inclusive: points exactly TOLERANCE pixels apart touch.
		return Arithmetic.Distance(this, point) <= TOLERANCE;
	}

	public Object Clone() {
		return new Point(x, y);
	}
}
