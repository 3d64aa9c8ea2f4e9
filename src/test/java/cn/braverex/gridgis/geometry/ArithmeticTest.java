/*
 * Checks Arithmetic's distance in metres between longitude/latitude pairs and its nearest point on
 * a polyline, along with the segment index it leaves in getLastPos. Also checks that
 * SpatialOperator.contains excludes a polygon's hole.
 */
package cn.braverex.gridgis.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.braverex.so.SpatialOperator;

import org.junit.Test;

public class ArithmeticTest {

	@Test
	public void getDistanceGivesMetres() {
		// 0.001 degree of latitude is about 111.2 m.
		assertEquals(111.2, Arithmetic.getDistance(120.21, 35.99, 120.21, 35.991), 0.1);
		assertEquals(0, Arithmetic.getDistance(120.214048, 35.993889, 120.214048, 35.993889), 0);
	}

	@Test
	public void getNearestPointGivesTheFootClampedToTheSegment() {
		LineString line = new LineString(new double[] { 0, 0, 10, 0, 10, 10 });
		// (4, 3) projects onto segment 0 at (4, 0).
		IPoint foot = Arithmetic.GetNearestPoint(4, 3, line);
		assertEquals(4, foot.getX(), 1e-9);
		assertEquals(0, foot.getY(), 1e-9);
		assertEquals(0, Arithmetic.getLastPos());

		// (13, 15) lies past the end of segment 1, so the result is clamped to its end (10, 10).
		IPoint end = Arithmetic.GetNearestPoint(13, 15, line);
		assertEquals(10, end.getX(), 1e-9);
		assertEquals(10, end.getY(), 1e-9);
		assertEquals(1, Arithmetic.getLastPos());
	}

	@Test
	public void containsRespectsHoles() {
		LinearRing outer = new LinearRing(new IPoint[] { new Point(0, 0), new Point(10, 0), new Point(10, 10),
				new Point(0, 10), new Point(0, 0) }, 5);
		LinearRing hole = new LinearRing(new IPoint[] { new Point(4, 4), new Point(4, 6), new Point(6, 6),
				new Point(6, 4), new Point(4, 4) }, 5);
		Polygon polygon = new Polygon(outer, new ILinearRing[] { hole });
		SpatialOperator so = new SpatialOperator();

		// (2, 5) is inside the outer ring, (5, 5) is inside the hole, and (11, 5) is outside both.
		assertTrue(so.contains(polygon, new Point(2, 5)));
		assertFalse(so.contains(polygon, new Point(5, 5)));
		assertFalse(so.contains(polygon, new Point(11, 5)));
	}
}
