/*
 * Keeps StraightArrow's control points, outline and sizing, but replaces the centre line with a
 * SmoothCurve through the taps. outline() then widens a curved polyline instead of straight
 * segments.
 */
package cn.braverex.arrow;

import java.util.List;

/**
 * Style 2: a straight arrow whose shaft follows a smooth curve through the taps (SmoothCurve).
 */
class CurvedArrow extends StraightArrow {

	public CurvedArrow(Vertex start, Vertex end) {
		super(start, end);
	}

	public CurvedArrow(Vertex start, Vertex neck, Vertex end) {
		super(start, neck, end);
	}

	public CurvedArrow(Vertex start, Vertex neckStart, Vertex neckEnd, Vertex end) {
		super(start, neckStart, neckEnd, end);
	}

	@Override
	protected List path() {
		// Two taps give control points tail, tail, tail, tip, and three taps give tail, middle,
		// middle, tip, because SmoothCurve repeats points to fill four slots; four taps are used
		// as they are.
		if (points.length == 2) {
			return new SmoothCurve(points[0], points[1]).getPoints();
		} else if (points.length == 3) {
			return new SmoothCurve(points[0], points[1], points[2]).getPoints();
		}
		return new SmoothCurve(points[0], points[1], points[2], points[3]).getPoints();
	}
}
