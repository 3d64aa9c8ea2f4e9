/*
 * Axis-aligned bounds read and changed through min and max accessors; width and height come from
 * them, and the rectangle moves or grows in place.
 */
package cn.braverex.gridgis.geometry;

public interface IEnvelope {

	double getXMin();

	double getYMin();

	double getXMax();

	double getYMax();

	void setXMin(double xmin);

	void setYMin(double ymin);

	void setXMax(double xmax);

	void setYMax(double ymax);

	double getWidth();

	double getHeight();

	/**
	 * Keeps xmin and moves xmax.
	 */
	void setWidth(double width);

	/**
	 * Keeps ymin and moves ymax.
	 */
	void setHeight(double height);

	/**
	 * Moves the envelope, keeping its size, so that its centre is the point.
	 */
	void centerAt(IPoint center);

	/**
	 * Adds dx to both x bounds and dy to both y bounds.
	 */
	void offset(double dx, double dy);

	/**
	 * Grows this envelope to hold the other one too.
	 */
	void union(IEnvelope other);
}
