/*
 * Copies 4 or 5 control points into a flat array, calls the native construct1 once during
 * construction, and keeps the returned x/y pairs as Vertex points. The two- and three-point
 * constructors repeat points until four slots are full, so construct1 only ever gets a count of 4
 * or 5. The curve is never recomputed, and getPoints hands out the live list itself.
 */
package cn.braverex.arrow;

import java.util.ArrayList;

/**
 * Turns 4 or 5 control points into curvePoints through the native construct1.
 */
class SmoothCurve implements CurvePoints {

	/**
	 * Sized by the constructor to pointCount and only read afterwards, by buildCurve.
	 */
	private Vertex[] controlPoints;
	/**
	 * Passed unchanged to construct1.
	 */
	private double smoothness = 0.025;
	/**
	 * Filled once by buildCurve; stays empty for an empty result or when no building constructor
	 * ran.
	 */
	private ArrayList curvePoints = new ArrayList();
	/**
	 * Always equals controlPoints.length: 4 through the no-argument constructor, 5 in the
	 * five-point one.
	 */
	private int pointCount;

	/**
	 * Only sizes the storage; used alone it builds no curve, so getPoints returns an empty list.
	 */
	public SmoothCurve() {
		controlPoints = new Vertex[4];

		pointCount = 4;
	}

	public SmoothCurve(Coordinate beginCoord, Coordinate endCoord) {
		// The two-point form repeats beginCoord as the control point.
		this(beginCoord, beginCoord, endCoord);
	}

	/**
	 * Copies each Coordinate into a new Vertex, so later changes to the caller's points do not
	 * reach the control points.
	 */
	public SmoothCurve(Coordinate beginCoord, Coordinate controlCoord, Coordinate endCoord) {
		this(new Vertex(beginCoord.getX(), beginCoord.getY()), new Vertex(controlCoord.getX(), controlCoord.getY()),
				new Vertex(endCoord.getX(), endCoord.getY()));
	}

	public SmoothCurve(Coordinate beginPoint, Coordinate controlPoint, Coordinate secondControlPoint,
			Coordinate endPoint) {
		this();

		controlPoints[0] = new Vertex(beginPoint.x, beginPoint.y);
		controlPoints[1] = new Vertex(controlPoint.x, controlPoint.y);
		controlPoints[2] = new Vertex(secondControlPoint.x, secondControlPoint.y);
		controlPoints[3] = new Vertex(endPoint.x, endPoint.y);

		buildCurve();
	}

	public SmoothCurve(Coordinate beginPoint, Coordinate beginPointControlPoint, Coordinate controlPoint,
			Coordinate endPointControlPoint, Coordinate endPoint) {
		// Does not chain to this(), so it sizes the array and count for five points itself.
		controlPoints = new Vertex[5];

		pointCount = 5;

		controlPoints[0] = new Vertex(beginPoint.x, beginPoint.y);
		controlPoints[1] = new Vertex(beginPointControlPoint.x, beginPointControlPoint.y);
		controlPoints[2] = new Vertex(controlPoint.x, controlPoint.y);
		controlPoints[3] = new Vertex(endPointControlPoint.x, endPointControlPoint.y);
		controlPoints[4] = new Vertex(endPoint.x, endPoint.y);

		buildCurve();
	}

	/**
	 * Reached only from the public three-point form with fresh copies, so storing the references
	 * shares nothing with callers.
	 */
	private SmoothCurve(Vertex beginPoint, Vertex controlPoint, Vertex endPoint) {
		// Duplicating the control point fills all four slots.
		this(beginPoint, controlPoint, controlPoint, endPoint);
	}

	private SmoothCurve(Vertex beginPoint, Vertex controlPoint, Vertex secondControlPoint, Vertex endPoint) {
		this();

		controlPoints[0] = beginPoint;
		controlPoints[1] = controlPoint;
		controlPoints[2] = secondControlPoint;
		controlPoints[3] = endPoint;

		buildCurve();
	}

	/**
	 * Runs exactly once per constructor chain; because it appends to curvePoints instead of
	 * replacing it, a second call would duplicate the curve.
	 */
	private void buildCurve() {

		Vertex[] ctrl = this.controlPoints; //origin vertexes
		int num = this.pointCount; //vertexes count
		double s = this.smoothness;
		// Interleaved layout: x at 2i, y at 2i+1. Four points take 8 doubles.
		double[] cdo = new double[(num<<1)]; //storage vertexes in array

		// Example: control points (1,2) and (3,4) fill cdo as 1, 2, 3, 4.
		for (int i = 0, k; i < num; i++) {
			k = i<<1;
			cdo[k] = ctrl[i].x;
			cdo[k+1] = ctrl[i].y;
		}

		// the native smoother returns interleaved x/y pairs
		double[] smoothed = construct1(cdo, num, s);
		// Integer division drops any unpaired trailing value.
		int end = smoothed.length / 2;
		for (int i = 0, k; i < end; i++) {
			k = i<<1;
			// Points are appended, and getPoints returns this same list.
			curvePoints.add(new Vertex(smoothed[k], smoothed[k+1]));
		}
	}

	/**
	 * width is the number of points, not the number of doubles.
	 */
	private native double[] construct1(double[] data,int width, double smoothness);

	@Override
	public ArrayList getPoints() {
		return curvePoints;
	}
}
