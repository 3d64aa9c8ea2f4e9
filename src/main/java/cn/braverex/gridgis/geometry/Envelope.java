/*
 * A mutable rectangle. Single-bound setters, size setters that move only the max side, shifts and
 * union all change it in place, and putCoords sorts two corners into order. Nothing enforces min
 * at or below max.
 */
package cn.braverex.gridgis.geometry;

import java.io.Serializable;

/**
 * An axis-aligned rectangle. The constructor takes xmin, xmax, ymin, ymax in this order.
 */
public class Envelope implements IEnvelope, IClone, Serializable {

	private double xmin, xmax, ymin, ymax;

	/**
	 * All bounds start at 0.
	 */
	public Envelope() {
	}

	public Envelope(double xmin, double xmax, double ymin, double ymax) {
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
	}

	public static IEnvelope createEnvelope(double xmin, double xmax, double ymin, double ymax) {
		return new Envelope(xmin, xmax, ymin, ymax);
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	public void setXMin(double xmin) {
		this.xmin = xmin;
	}

	public void setYMin(double ymin) {
		this.ymin = ymin;
	}

	public void setXMax(double xmax) {
		this.xmax = xmax;
	}

	public void setYMax(double ymax) {
		this.ymax = ymax;
	}

	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	public void setWidth(double width) {
		xmax = xmin + width;
	}

	public void setHeight(double height) {
		ymax = ymin + height;
	}

	public void centerAt(IPoint center) {
		// Shifts by the gap between the point and the current centre. For example, x 0 to 10 and y
		// 0 to 4 centred at 20,20 move by 15,18 to x 15 to 25 and y 18 to 22.
		offset(center.getX() - (xmin + xmax) / 2, center.getY() - (ymin + ymax) / 2);
	}

	public void offset(double dx, double dy) {
		xmin += dx;
		xmax += dx;
		ymin += dy;
		ymax += dy;
	}

	public void union(IEnvelope other) {
		// Uses the other's bounds alone, so an envelope seeded with inverted extreme bounds takes
		// the first union's bounds exactly, as LineString.recalcEnvelope relies on.
		xmin = Math.min(xmin, other.getXMin());
		ymin = Math.min(ymin, other.getYMin());
		xmax = Math.max(xmax, other.getXMax());
		ymax = Math.max(ymax, other.getYMax());
	}

	/**
	 * Takes two opposite corners in any order.
	 */
	public void putCoords(double x1, double y1, double x2, double y2) {
		// For example, corners 5,1 and 2,3 give x 2 to 5 and y 1 to 3.
		xmin = Math.min(x1, x2);
		xmax = Math.max(x1, x2);
		ymin = Math.min(y1, y2);
		ymax = Math.max(y1, y2);
	}

	public Object Clone() {
		return new Envelope(xmin, xmax, ymin, ymax);
	}
}
