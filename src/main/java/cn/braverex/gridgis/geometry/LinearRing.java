/*
 * A closed ring of vertices that adds a winding test to the line it extends, reports geometry type
 * 4 and clones through toLinearRing.
 */
package cn.braverex.gridgis.geometry;

/**
 * A closed line: the last vertex repeats the first.
 */
public class LinearRing extends LineString implements ILinearRing {

	public LinearRing(int numPoints, IEnvelope envelope) {
		super(numPoints, envelope);
	}

	public LinearRing(IPoint[] pts, int numPoints) {
		super(pts, numPoints, null);
	}

	/**
	 * True for a counter-clockwise ring (with y up), that is a positive signed area.
	 */
	public boolean isCCW() {
		// Shoelace sum over x, y pairs. The repeated last vertex closes the ring, so no
		// wrap-around term is needed. For the unit square (0,0),(1,0),(1,1),(0,1),(0,0) the terms
		// are 0, 1, 1, 0, summing to 2 > 0, so the result is true; a zero sum gives false.
		double area = 0;
		for (int i = 0; i + 3 < points.length; i += 2) {
			area += points[i] * points[i + 3] - points[i + 2] * points[i + 1];
		}
		return area > 0;
	}

	public byte getGeometryType() {
		return 4;
	}

	public Object Clone() {
		return toLinearRing();
	}
}
