/*
 * A single vertex whose coordinates can be read and set.
 */
package cn.braverex.gridgis.geometry;

public interface IPoint extends IGeometry {

	double getX();

	double getY();

	void setX(double x);

	void setY(double y);
}
