/*
 * Adds one point to StraightArrow's outline, after its last corner: a point on the first tap
 * segment, one shaft width in from the tail. The closing edge therefore runs in to that point and
 * back out to the first corner.
 */
package cn.braverex.arrow;

import java.util.List;

/**
 * Style 1: a straight arrow with a swallow-tail: the middle of the tail is cut in along the shaft
 * by the shaft's width.
 */
class NotchedArrow extends StraightArrow {

	public NotchedArrow(Vertex start, Vertex end) {
		super(start, end);
	}

	public NotchedArrow(Vertex start, Vertex neck, Vertex end) {
		super(start, neck, end);
	}

	public NotchedArrow(Vertex start, Vertex neckStart, Vertex neckEnd, Vertex end) {
		super(start, neckStart, neckEnd, end);
	}

	@Override
	public List createVertices() {
		List outline = super.createVertices();
		// the outline starts and ends on the two corners of the tail
		double width = ArrowGeometry.distance((Vertex) outline.get(0), (Vertex) outline.get(outline.size() - 1));
		// The shaft width as a fraction of the first segment, e.g. a path of length 200 gives
		// half-width 8 and width 16, and over a first segment of 100 that is 0.16, so the point
		// lies 16 map units from points[0].
		double part = width / ArrowGeometry.distance(points[0], points[1]);
		outline.add(new Vertex(points[0].x + (points[1].x - points[0].x) * part,
				points[0].y + (points[1].y - points[0].y) * part));
		return outline;
	}
}
