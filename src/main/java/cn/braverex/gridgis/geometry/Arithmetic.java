/*
 * Static helpers over IPoint coordinates: planar distance, nearest point on a polyline, segment
 * intersection, point-in-ring by crossing count, and haversine distance for lon/lat.
 * GetNearestPoint stores the winning segment in a static field that getLastPos reads. Call
 * getLastPos right after GetNearestPoint, with no other GetNearestPoint call in between.
 */
package cn.braverex.gridgis.geometry;

/**
 * Planar measures on map or screen coordinates, and distances on the earth from lon/lat.
 */
public final class Arithmetic {

	/**
	 * Mean earth radius in metres.
	 */
	private static final double EARTH_RADIUS = 6371008.8;

	/**
	 * Index of the segment start found by the last GetNearestPoint.
	 */
	private static int lastPos;

	private Arithmetic() {
	}

	/**
	 * Returns the point of the line nearest to x, y: the foot on the nearest segment, clamped to
	 * the segment's ends. getLastPos then gives the index of that segment's start.
	 */
	public static IPoint GetNearestPoint(double x, double y, LineString line) {
		double[] pts = line.getPoints();
		// Starts at the first vertex, so a one-vertex line, which has no segment, returns that
		// vertex with getLastPos 0.
		Point nearest = new Point(pts[0], pts[1]);
		double min = Double.MAX_VALUE;
		lastPos = 0;
		for (int i = 0; i + 3 < pts.length; i += 2) {
			double x1 = pts[i], y1 = pts[i + 1], dx = pts[i + 2] - x1, dy = pts[i + 3] - y1;
			double len2 = dx * dx + dy * dy;
			// t is how far along the segment the point projects, as a fraction of its length; a
			// zero-length segment takes t 0. For example, segment 0,0 to 10,0 with point 4,3 gives
			// t 0.4, foot 4,0 and squared distance 9. Point -2,1 gives t -0.2, clamped to 0, so
			// the foot is 0,0.
			double t = len2 == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / len2;
			t = Math.max(0, Math.min(1, t));
			double fx = x1 + t * dx, fy = y1 + t * dy;
			double d = (x - fx) * (x - fx) + (y - fy) * (y - fy);
			// Squared distances are compared, which avoids square roots. The strict comparison
			// keeps the earlier segment on ties.
			if (d < min) {
				min = d;
				nearest.setX(fx);
				nearest.setY(fy);
				// i counts doubles, so i >> 1 is the vertex index: i 4 is vertex 2.
				lastPos = i >> 1;
			}
		}
		return nearest;
	}

	public static int getLastPos() {
		return lastPos;
	}

	/**
	 * Shortest planar distance from the point to the line.
	 */
	public static double GetNearest(IPoint point, LineString line) {
		return Distance(point, GetNearestPoint(point.getX(), point.getY(), line));
	}

	/**
	 * Great-circle distance in metres between two lon/lat points in degrees (haversine); 0 for
	 * coincident points.
	 */
	public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
		double sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double a = sinLat * sinLat
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
		// Capping a at 1 stops rounding from pushing asin out of its domain. For example, one
		// degree of latitude along a meridian gives about 111195 m.
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.min(1, a)));
	}

	public static double Distance(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	public static double Distance(IPoint p1, IPoint p2) {
		return Distance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
	}

	/**
	 * With unit 1 the points are lon/lat degrees and the distance is in metres; otherwise it is
	 * planar in map units.
	 */
	public static double Distance(IPoint p1, IPoint p2, byte unit) {
		if (unit == 1) {
			// Unit 1 reads x as longitude and y as latitude.
			return getDistance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
		}
		return Distance(p1, p2);
	}

	/**
	 * True when segment a1-a2 and segment b1-b2 cross or touch.
	 */
	public static boolean Intersect(IPoint a1, IPoint a2, IPoint b1, IPoint b2) {
		double d1 = cross(b1, b2, a1), d2 = cross(b1, b2, a2);
		double d3 = cross(a1, a2, b1), d4 = cross(a1, a2, b2);
		// A proper crossing means each segment's ends lie strictly on opposite sides of the
		// other's line. For example, 0,0-2,2 against 0,2-2,0 gives d1 -4 and d2 4, and d3 4 and d4
		// -4.
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
			return true;
		}
		// Otherwise, an end on the other segment's line counts only inside that segment's bounds.
		// This covers touching ends and overlapping collinear segments.
		return (d1 == 0 && within(b1, b2, a1)) || (d2 == 0 && within(b1, b2, a2))
				|| (d3 == 0 && within(a1, a2, b1)) || (d4 == 0 && within(a1, a2, b2));
	}

	/**
	 * True when x, y lies inside the ring (even-odd rule). The ring may or may not repeat its
	 * first vertex at the end.
	 */
	public static boolean EntireContains(LineString ring, double x, double y) {
		double[] pts = ring.getPoints();
		boolean inside = false;
		// j trails i by one vertex and starts at the last, so the closing edge is tested too. A
		// repeated first vertex adds a zero-length edge that never toggles.
		for (int i = 0, j = pts.length - 2; i < pts.length; j = i, i += 2) {
			double xi = pts[i], yi = pts[i + 1], xj = pts[j], yj = pts[j + 1];
			// The first test skips edges that do not span y, horizontal ones included, so the
			// divisor is never zero. For example, with square 0,0 4,0 4,4 0,4 and point 1,1, only
			// the edges at x 4 and x 0 span y 1. Only the edge at x 4 lies right of the point, so
			// the point is inside.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * Cross product of a-b and a-p: which side of line a-b the point p lies on.
	 */
	private static double cross(IPoint a, IPoint b, IPoint p) {
		// Positive when p lies left of a to b with y pointing up, negative when it lies right, and
		// 0 when collinear.
		return (b.getX() - a.getX()) * (p.getY() - a.getY()) - (b.getY() - a.getY()) * (p.getX() - a.getX());
	}

	/**
	 * For p on the line a-b: whether it lies within the segment's bounds.
	 */
	private static boolean within(IPoint a, IPoint b, IPoint p) {
		return Math.min(a.getX(), b.getX()) <= p.getX() && p.getX() <= Math.max(a.getX(), b.getX())
				&& Math.min(a.getY(), b.getY()) <= p.getY() && p.getY() <= Math.max(a.getY(), b.getY());
	}
}
