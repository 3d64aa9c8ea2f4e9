/*
 * Stores the taps from tail to tip and turns them into a closed outline on demand. createVertices
 * takes the centre line from path(), which subclasses may replace, and outline() widens it into a
 * shaft with a head at the end. Every size is a fraction of the total path length, so the arrow
 * keeps its proportions at any map size. The editable flag and the vertices outline are inherited;
 * moveVertex, build and reset clear vertices.
 */
package cn.braverex.arrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Style 0: a shaft along the taps with a triangular head at the tip. The first argument is the
 * tip and the last the tail; the points between are taps the shaft passes through, in tap order.
 * The taps are the control points, tail first.
 */
class StraightArrow extends AbstractArrowShape {

	/**
	 * The head's length and the shaft's half-width as parts of the length along the taps, and the
	 * head's half-width as a multiple of the shaft's.
	 */
	private static final double HEAD = 0.2, SHAFT = 0.04, BARB = 2.5;

	/**
	 * The taps from the tail to the tip.
	 */
	protected Vertex[] points;

	public StraightArrow(Vertex start, Vertex end) {
		points = new Vertex[] { end, start };
	}

	public StraightArrow(Vertex start, Vertex neck, Vertex end) {
		points = new Vertex[] { end, neck, start };
	}

	public StraightArrow(Vertex start, Vertex neckStart, Vertex neckEnd, Vertex end) {
		points = new Vertex[] { end, neckStart, neckEnd, start };
	}

	@Override
	public void reset() {
		vertices = null;
		editable = true;
	}

	@Override
	public void build() {
		vertices = null;
	}

	@Override
	public void finish() {
		editable = false;
	}

	@Override
	public void moveVertex(int index, Vertex vertex) {
		points[index] = vertex;
		vertices = null;
	}

	@Override
	public List createControlPoints() {
		// A fixed-size list over a copy of the array, so setting an element does not change
		// points, though the Vertex objects are shared.
		return Arrays.asList(points.clone());
	}

	@Override
	public List createVertices() {
		return outline(path());
	}

	/**
	 * @return the Vertex line the shaft follows, from the tail to the tip
	 */
	protected List path() {
		// Backed by points itself; outline() only reads it.
		return Arrays.asList(points);
	}

	/**
	 * The left side of the shaft from the tail to the neck, the head, and the right side back to
	 * the tail. The neck lies a head length back from the tip along the path.
	 */
	private static List outline(List path) {
		int n = path.size();
		double length = 0;
		// Sum of the segment lengths, e.g. 100 for a path (0,0), (0,100).
		for (int i = 1; i < n; i++) {
			length += ArrowGeometry.distance((Vertex) path.get(i - 1), (Vertex) path.get(i));
		}

		// rest starts as the head length, 20 for length 100, and is what remains of it after the
		// whole segments skipped below.
		double rest = length * HEAD, d;
		int i = n - 1;
		// Walks back from the tip past segments no longer than the head that remains, stopping at
		// i == 1 so that a segment a,b always exists; d ends as the length of the segment that
		// holds the neck.
		while ((d = ArrowGeometry.distance((Vertex) path.get(i - 1), (Vertex) path.get(i))) <= rest && i > 1) {
			rest -= d;
			i--;
		}
		Vertex a = (Vertex) path.get(i - 1), b = (Vertex) path.get(i), tip = (Vertex) path.get(n - 1);
		// rest back from b toward a: with a=(0,0), b=(0,100), rest 20 and d 100 the neck is
		// (0,80).
		Vertex neck = new Vertex(b.x + (a.x - b.x) * rest / d, b.y + (a.y - b.y) * rest / d);

		// The path points before b, then the neck, make the shaft's centre line; the head covers
		// the stretch from the neck to the tip.
		List shaft = new ArrayList(path.subList(0, i));
		shaft.add(neck);
		// Shaft half-width, 4 for length 100.
		double half = length * SHAFT;
		int m = shaft.size();
		List outline = new ArrayList();
		// each shaft point is widened across the line through its neighbours
		for (int j = 0; j < m; j++) {
			// The end points use themselves as one neighbour, so the first and last are widened
			// across their single segment.
			Vertex p = (Vertex) shaft.get(j), from = (Vertex) shaft.get(Math.max(j - 1, 0)),
					to = (Vertex) shaft.get(Math.min(j + 1, m - 1));
			double dx = to.x - from.x, dy = to.y - from.y;
			List side = ArrowGeometry.perpendicularPoints(p.x, p.y, p.x + dx, p.y + dy, half / Math.hypot(dx, dy));
			// Inserting at j and j+1 keeps the first side in order at the front and the second
			// side reversed at the back, e.g. after two points the list reads first0, first1,
			// second1, second0, so it walks out along one side and back along the other.
			outline.add(j, vertex(side.get(0)));
			outline.add(j + 1, vertex(side.get(1)));
		}

		// Barb offset is BARB times the half-width (10 for length 100), given as a fraction of the
		// neck-to-tip distance as the shaft offsets are.
		List barbs = ArrowGeometry.perpendicularPoints(neck.x, neck.y, tip.x, tip.y,
				half * BARB / ArrowGeometry.distance(neck, tip));
		// The head goes between the two sides, barb, tip, barb, so outline(0) and the last point
		// stay the two tail corners.
		outline.add(m, vertex(barbs.get(0)));
		outline.add(m + 1, tip);
		outline.add(m + 2, vertex(barbs.get(1)));
		return outline;
	}

	private static Vertex vertex(Object coordinate) {
		return new Vertex(((Coordinate) coordinate).x, ((Coordinate) coordinate).y);
	}
}
