/*
 * Stores vertices in one flat double array that getPoints hands out directly, so callers edit
 * vertices in place. Bounds are computed on demand and cached; only offset and recalcEnvelope
 * refresh them. addPoint and removePoint swap in a new array, so an array fetched earlier no
 * longer belongs to the line.
 */
package cn.braverex.gridgis.geometry;

/**
 * A polyline over a flat coordinate array: x at 2i, y at 2i+1.
 */
public class LineString implements ILineString, IClone {

	protected double[] points;
	/**
	 * Null until first asked for, or given by the caller. Vertex changes leave it as it is until
	 * recalcEnvelope.
	 */
	protected IEnvelope envelope;

	/**
	 * Keeps the array itself, not a copy, so a caller may refill it later.
	 */
	public LineString(double[] points) {
		this.points = points;
	}

	/**
	 * Makes room for numPoints vertices, all at 0, 0, to be set with setPoint.
	 */
	public LineString(int numPoints, IEnvelope envelope) {
		// Each vertex takes two doubles, so numPoints 3 makes an array of 6.
		this.points = new double[numPoints << 1];
		this.envelope = envelope;
	}

	public LineString(IPoint[] pts, int numPoints, IEnvelope envelope) {
		this(numPoints, envelope);
		for (int i = 0; i < numPoints; i++) {
			setPoint(i, pts[i]);
		}
	}

	public int getNumPoints() {
		return points.length >> 1;
	}

	public IPoint getPoint(int index) {
		// Returns a new Point, so changing it leaves the line as it was.
		return new Point(points[index << 1], points[(index << 1) + 1]);
	}

	public void setPoint(int index, IPoint point) {
		points[index << 1] = point.getX();
		points[(index << 1) + 1] = point.getY();
	}

	public double[] getPoints() {
		return points;
	}

	/**
	 * Inserts a vertex so that it gets the given index.
	 */
	public void addPoint(int index, double x, double y) {
		double[] pts = new double[points.length + 2];
		// Copies index times 2 doubles before the gap and the rest after it. For example, vertices
		// A, B, C with addPoint(1, x, y) become A, (x, y), B, C. The cached bounds are not
		// updated.
		System.arraycopy(points, 0, pts, 0, index << 1);
		pts[index << 1] = x;
		pts[(index << 1) + 1] = y;
		System.arraycopy(points, index << 1, pts, (index << 1) + 2, points.length - (index << 1));
		points = pts;
	}

	public void removePoint(int index) {
		double[] pts = new double[points.length - 2];
		System.arraycopy(points, 0, pts, 0, index << 1);
		// Copies the doubles before the vertex, then moves everything after it back by one vertex;
		// the cached bounds are not updated.
		System.arraycopy(points, (index << 1) + 2, pts, index << 1, pts.length - (index << 1));
		points = pts;
	}

	/**
	 * The line and the point are in screen coordinates; the point touches the line when it lies
	 * within the pixel tolerance of one of its segments.
	 */
	public boolean touches(IPoint point) {
		return Arithmetic.GetNearest(point, this) <= Point.TOLERANCE;
	}

	/**
	 * Copies the vertices into a ring. The caller closes the ring by repeating the first vertex.
	 */
	public ILinearRing toLinearRing() {
		LinearRing ring = new LinearRing(getNumPoints(), null);
		System.arraycopy(points, 0, ring.points, 0, points.length);
		return ring;
	}

	public byte getGeometryType() {
		return 3;
	}

	public IEnvelope getEnvelope() {
		if (envelope == null) {
			recalcEnvelope();
		}
		return envelope;
	}

	/**
	 * Makes a new envelope object, as parts read from user data share one.
	 */
	public void recalcEnvelope() {
		// Starts the min bounds at the largest double and the max bounds at its negative, so the
		// first vertex sets all four. A line with no vertices keeps these inverted bounds.
		Envelope env = new Envelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		for (int i = 0; i < points.length; i += 2) {
			env.union(new Envelope(points[i], points[i], points[i + 1], points[i + 1]));
		}
		envelope = env;
	}

	public void offset(double dx, double dy) {
		for (int i = 0; i < points.length; i += 2) {
			points[i] += dx;
			points[i + 1] += dy;
		}
		recalcEnvelope();
	}

	public Object Clone() {
		// The copy gets its own array but no cached bounds, which it computes on first request.
		return new LineString(points.clone());
	}
}
