/*
 * Point-in-polygon test: the point must fall inside the exterior ring and outside every interior
 * ring, and the first hole that holds it ends the test with false.
 */
package cn.braverex.so;

import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

public class SpatialOperator {

	/**
	 * True when the point lies inside the polygon's exterior ring and in none of its holes, on the
	 * plane of its coordinates.
	 */
	public boolean contains(Polygon polygon, Point point) {
		if (!Arithmetic.EntireContains((LineString) polygon.getExteriorRing(), point.getX(), point.getY())) {
			return false;
		}
		// A polygon with no holes returns true after the exterior test alone.
		for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
			if (Arithmetic.EntireContains((LineString) polygon.getInteriorRing(i), point.getX(), point.getY())) {
				return false;
			}
		}
		return true;
	}
}
