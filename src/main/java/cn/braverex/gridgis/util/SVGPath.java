/*
 * Draws a list of SVG path commands as one android Path. The commands are taken in order, and the
 * pen, the subpath start, the last control point and the last command type carry from one to the
 * next, because relative points, the smooth curves S and T and Z all depend on what came before.
 * Arcs go through arc, which turns the end-point form into cubic curves.
 */
package cn.braverex.gridgis.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Vector;

public class SVGPath extends SVGObject {

	/** The path's commands as SVGControlPoint, one per command or implicitly repeated one. */
	public Vector points = new Vector();

	@Override
	void draw(Canvas canvas, Paint paint) {
		Path path = new Path();
		// Pen, start of the subpath and the last control point, all absolute.
		float px = 0, py = 0, sx = 0, sy = 0, cx = 0, cy = 0;
		// Upper-case type of the previous drawn command, 0 before the first; S and T mirror the
		// old control point only after a curve of their own family.
		char last = 0;
		for (Object o : points) {
			SVGControlPoint p = (SVGControlPoint) o;
			char t = Character.toUpperCase(p.type);
			// A lower-case type is relative, so its points are offset by the pen, e.g. 'l' with
			// 5,0 from a pen at 10,10 ends at 15,10.
			float ox = t == p.type ? 0 : px, oy = t == p.type ? 0 : py;
			float x = p.x + ox, y = p.y + oy;
			switch (t) {
			case 'M':
				path.moveTo(x, y);
				sx = x;
				sy = y;
				break;
			// H keeps the pen's y and V keeps its x, so the other coordinate of the command is
			// ignored.
			case 'H':
				y = py;
				path.lineTo(x, y);
				break;
			case 'V':
				x = px;
				path.lineTo(x, y);
				break;
			case 'L':
				path.lineTo(x, y);
				break;
			case 'C':
			case 'S':
				// The smooth start control is the last control mirrored through the pen, e.g. pen
				// 10,0 and control 8,2 give 12,-2; after any other command it is the pen itself. C
				// then replaces it with its own first control.
				float x1 = last == 'C' || last == 'S' ? 2 * px - cx : px;
				float y1 = last == 'C' || last == 'S' ? 2 * py - cy : py;
				if (t == 'C') {
					x1 = p.x1 + ox;
					y1 = p.y1 + oy;
				}
				cx = p.x2 + ox;
				cy = p.y2 + oy;
				path.cubicTo(x1, y1, cx, cy, x, y);
				break;
			case 'Q':
			case 'T':
				// T mirrors the previous quadratic control through the pen, or takes the pen after
				// a non-quadratic command; cx, cy keep the result for the next T.
				if (t == 'Q') {
					cx = p.x1 + ox;
					cy = p.y1 + oy;
				} else if (last == 'Q' || last == 'T') {
					cx = 2 * px - cx;
					cy = 2 * py - cy;
				} else {
					cx = px;
					cy = py;
				}
				path.quadTo(cx, cy, x, y);
				break;
			case 'A':
				// Non-zero i1 and i2 become the large and sweep flags; x1, y1 are the radii and x2
				// the turn in degrees.
				arc(path, px, py, p.x1, p.y1, p.x2, p.i1 != 0, p.i2 != 0, x, y);
				break;
			case 'Z':
				path.close();
				// The pen goes back to the subpath's start, so a following relative command starts
				// from there.
				x = sx;
				y = sy;
				break;
			default:
				// An unknown type draws nothing and leaves the pen and last as they were.
				continue;
			}
			px = x;
			py = y;
			last = t;
		}
		canvas.drawPath(path, paint);
	}

	/** An elliptical arc as cubic curves of at most 90 degrees each (SVG 1.1, F.6.5). */
	public static void arc(Path path, float x0, float y0, float rx, float ry, float degree,
			boolean large, boolean sweep, float x, float y) {
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		// A zero radius draws a straight line, and equal end points draw nothing.
		if (rx == 0 || ry == 0) {
			path.lineTo(x, y);
			return;
		}
		if (x0 == x && y0 == y)
			return;
		double phi = Math.toRadians(degree), cos = Math.cos(phi), sin = Math.sin(phi);
		double dx = (x0 - x) / 2.0, dy = (y0 - y) / 2.0;
		double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
		double lambda = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
		// Radii too small to reach both end points are scaled up by sqrt(lambda) until they just
		// do.
		if (lambda > 1) {
			rx *= Math.sqrt(lambda);
			ry *= Math.sqrt(lambda);
		}
		double num = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1;
		// max(0, …) keeps rounding from giving a negative square root when the radii were just
		// scaled to fit.
		double k = Math.sqrt(Math.max(0, num / (rx * rx * y1 * y1 + ry * ry * x1 * x1)));
		if (large == sweep)
			k = -k;
		double ccx = k * rx * y1 / ry, ccy = -k * ry * x1 / rx;
		double cx = cos * ccx - sin * ccy + (x0 + x) / 2.0, cy = sin * ccx + cos * ccy + (y0 + y) / 2.0;
		double a = Math.atan2((y1 - ccy) / ry, (x1 - ccx) / rx);
		double delta = Math.atan2((-y1 - ccy) / ry, (-x1 - ccx) / rx) - a;
		if (!sweep && delta > 0)
			delta -= 2 * Math.PI;
		else if (sweep && delta < 0)
			delta += 2 * Math.PI;
		// Segments of at most 90 degrees: a 200 degree sweep gives ceil(2.22) = 3 segments of 66.7
		// degrees each; the 1e-9 keeps an exact 90 or 180 degrees from gaining an extra segment
		// through rounding.
		int n = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-9);
		// t is the handle length of a cubic that follows a unit circle arc of step radians.
		double step = delta / n, t = 4 / 3.0 * Math.tan(step / 4);
		for (int i = 0; i < n; i++) {
			double a2 = a + step;
			double c1 = Math.cos(a), s1 = Math.sin(a), c2 = Math.cos(a2), s2 = Math.sin(a2);
			// Points and tangents of the ellipse before it is turned by phi.
			double ex1 = rx * (c1 - t * s1), ey1 = ry * (s1 + t * c1);
			double ex2 = rx * (c2 + t * s2), ey2 = ry * (s2 - t * c2);
			double ex = rx * c2, ey = ry * s2;
			// The last segment ends exactly at x, y, so float error leaves no gap before the next
			// command.
			path.cubicTo((float) (cx + cos * ex1 - sin * ey1), (float) (cy + sin * ex1 + cos * ey1),
					(float) (cx + cos * ex2 - sin * ey2), (float) (cy + sin * ex2 + cos * ey2),
					i == n - 1 ? x : (float) (cx + cos * ex - sin * ey),
					i == n - 1 ? y : (float) (cy + sin * ex + cos * ey));
			a = a2;
		}
	}
}
