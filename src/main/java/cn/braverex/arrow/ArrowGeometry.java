/*
 * Geometry helpers for arrows: distance, projection onto a line, and the two points perpendicular
 * to a segment at its start, plus factories that turn a style number and two to four vertices into
 * an arrow shape. Styles 0 to 3 select StraightArrow, NotchedArrow, CurvedArrow and ReverseArrow;
 * ReverseArrow receives the vertices in reverse order, and any other style yields null.
 */
package cn.braverex.arrow;

import java.util.ArrayList;

class ArrowGeometry {

	public ArrowGeometry(Coordinate startCoord, Coordinate endCoord) {
	}

	public static double distance(Coordinate coord1, Coordinate coord2) {
		return Math.sqrt((coord1.x - coord2.x) * (coord1.x - coord2.x) + (coord1.y - coord2.y) * (coord1.y - coord2.y));
	}

	public static ArrowShape createTwoPointArrow(int style, Vertex start, Vertex end) {

		if (style == 0) {
			return new StraightArrow(start, end);
		} else if (style == 1) {
			return new NotchedArrow(start, end);
		} else if (style == 2) {
			return new CurvedArrow(start, end);
		} else if (style == 3) {
			return new ReverseArrow(end, start);
		}

		return null;
	}

	public static ArrowShape createThreePointArrow(int style, Vertex start, Vertex neck, Vertex end) {

		if (style == 0) {
			return new StraightArrow(start, neck, end);
		} else if (style == 1) {
			return new NotchedArrow(start, neck, end);
		} else if (style == 2) {
			return new CurvedArrow(start, neck, end);
		} else if (style == 3) {
			return new ReverseArrow(end, neck, start);
		}

		return null;
	}

	public static ArrowShape createFourPointArrow(int style, Vertex start, Vertex neckStart, Vertex neckEnd, Vertex end) {

		if (style == 0) {
			return new StraightArrow(start, neckStart, neckEnd, end);
		} else if (style == 1) {
			return new NotchedArrow(start, neckStart, neckEnd, end);
		} else if (style == 2) {
			return new CurvedArrow(start, neckStart, neckEnd, end);
		} else if (style == 3) {
			return new ReverseArrow(end, neckStart, neckEnd, start);
		}

		return null;
	}

	// projects coord onto the line through startCoord and endCoord
	public static Coordinate projectPoint(Coordinate coord, Coordinate startCoord, Coordinate endCoord) {
		Coordinate result = new Coordinate();

		// A vertical line has no slope: the foot keeps the line's x and the point's y.
		if (endCoord.x == startCoord.x) {
			result.x = startCoord.x;
			result.y = coord.y;
			return result;
		}

		double slope = (endCoord.y - startCoord.y) / (endCoord.x - startCoord.x);

		// This is the foot of the perpendicular from coord onto y = slope·(x − x0) + y0, solved
		// for x; e.g. line (0,0)-(1,1), slope 1, coord (2,0): x = (0 + 0 + 2)/2 = 1 and y = 1,
		// giving (1,1).
		result.x = (slope * slope * startCoord.x + slope * (coord.y - startCoord.y) + coord.x) / (slope * slope + 1.0);

		result.y = slope * (result.x - startCoord.x) + startCoord.y;

		return result;
	}

	/**
	 * Returns the two points on the perpendicular through (startX, startY), each offset times the
	 * segment length away from it. In both ordering branches the first element lies
	 * counter-clockwise (left, with y up) of the start-to-end direction and the second lies
	 * clockwise.
	 */
	public static ArrayList perpendicularPoints(double startX, double startY,double endX, double endY, double offset) {

		Coordinate resultPoint1 = new Coordinate();
		Coordinate resultPoint2 = new Coordinate();
		
		// Near-equal coordinates are pushed 2e-6 apart; the y nudge keeps the divisor startY −
		// endY used below from being zero.
		if (Math.abs(startX - endX) < 0.000001) {
			startX += 0.000001;
			endX -= 0.000001;
		}
		
		if (Math.abs(startY - endY) < 0.000001) {
			startY += 0.000001;
			endY -= 0.000001;
		}

		double deltaY = endY - startY;
		double deltaX = endX - startX;
		double deltaXSquared = deltaX * deltaX;
		double reverseDeltaY = startY - endY;
		// Algebraically this equals deltaY squared, so its root is |deltaY|; e.g. start (0,0), end
		// (2,2), offset 0.5: scaledLength = 8/2 = 4, the points are (1,-1) and (-1,1), and they
		// are returned as [(-1,1), (1,-1)].
		double scaledLength = (deltaY * deltaY + deltaXSquared) / (deltaXSquared / (reverseDeltaY * reverseDeltaY) + 1.0);

		resultPoint1.x = Math.sqrt(scaledLength) * offset + startX;
		resultPoint1.y = (resultPoint1.x - startX) * deltaX / reverseDeltaY + startY;
		resultPoint2.x = startX - Math.sqrt(scaledLength) * offset;
		resultPoint2.y = deltaX * (resultPoint2.x - startX) / reverseDeltaY + startY;

		ArrayList result = new ArrayList();
		
		if (startY < endY) {
			result.add(resultPoint2);
			result.add(resultPoint1);
		} else {
			result.add(resultPoint1);
			result.add(resultPoint2);
		}
		
		return result;
	}
	
	/**
	 * Uses the same construction and ordering as perpendicularPoints, but takes Coordinates
	 * instead of raw numbers.
	 */
	public static ArrayList offsetPerpendicular(Coordinate startCoord, Coordinate endCoord, double offset) {

		Coordinate resultPoint1 = new Coordinate();
		Coordinate resultPoint2 = new Coordinate();
		
		// Unlike perpendicularPoints, the nudge writes into startCoord and endCoord, so callers
		// see their points moved by 1e-6 when the segment is almost vertical or horizontal.
		if (Math.abs(startCoord.x - endCoord.x) < 0.000001) {
			startCoord.x += 0.000001;
			endCoord.x -= 0.000001;
		}
		
		if (Math.abs(startCoord.y - endCoord.y) < 0.000001) {
			startCoord.y += 0.000001;
			endCoord.y -= 0.000001;
		}

		resultPoint1.x = startCoord.x + Math.sqrt(((endCoord.y - startCoord.y) * (endCoord.y - startCoord.y) + (endCoord.x - startCoord.x) * (endCoord.x - startCoord.x))
				/ ((endCoord.x - startCoord.x) * (endCoord.x - startCoord.x) / ((startCoord.y - endCoord.y) * (startCoord.y - endCoord.y)) + 1.0)) * offset;
		resultPoint1.y = (endCoord.x - startCoord.x) * (resultPoint1.x - startCoord.x) / (startCoord.y - endCoord.y) + startCoord.y;
		resultPoint2.x = startCoord.x - Math.sqrt(((endCoord.y - startCoord.y) * (endCoord.y - startCoord.y) + (endCoord.x - startCoord.x) * (endCoord.x - startCoord.x))
				/ ((endCoord.x - startCoord.x) * (endCoord.x - startCoord.x) / ((startCoord.y - endCoord.y) * (startCoord.y - endCoord.y)) + 1.0)) * offset;
		resultPoint2.y = (endCoord.x - startCoord.x) * (resultPoint2.x - startCoord.x) / (startCoord.y - endCoord.y) + startCoord.y;

		ArrayList result = new ArrayList();
		
		if (startCoord.y < endCoord.y) {
			result.add(resultPoint2);
			result.add(resultPoint1);
		} else {
			result.add(resultPoint1);
			result.add(resultPoint2);
		}
		
		return result;
	}
}
