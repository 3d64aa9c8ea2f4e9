/*
 * Declares what an arrow built from map taps must offer. Control points are indexed in the order
 * createControlPoints returns them, and moveVertex replaces one by that index. createVertices
 * gives the filled polygon. build and reset drop the outline so it is made again, and finish locks
 * editing until reset. Points stay in map units, and the display transformation is passed in
 * wherever screen pixels are involved.
 */
package cn.braverex.arrow;

import android.graphics.Canvas;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplayTransformation;

import java.util.List;

/**
 * An arrow being built from taps: control points that can be dragged, and a filled outline.
 */
interface ArrowShape {

	/**
	 * @return the index of the control point within the press tolerance of screen point x,y, or
	 *         -1; always -1 once finished
	 */
	int hitTest(IDisplayTransformation displayTransform, int x, int y);

	/**
	 * The first and the last tap, in map units, set the direction of the gradient from startColor
	 * to endColor.
	 */
	void setEndpoints(double startX, double startY, double endX, double endY, int startColor, int endColor);

	void drawShape(IDisplayTransformation displayTransform, Canvas canvas, Paint paint);

	boolean hasPressedPoint();

	/**
	 * Makes the arrow editable again and drops its outline.
	 */
	void reset();

	/**
	 * Drops the outline, so it is made again from the control points when next needed.
	 */
	void build();

	/**
	 * Locks the arrow: no control points are shown or hit any more.
	 */
	void finish();

	/**
	 * Puts control point index at vertex.
	 */
	void moveVertex(int index, Vertex vertex);

	/**
	 * @return the Vertex control points, in the order of their indexes
	 */
	List createControlPoints();

	/**
	 * @return the Vertex points of the outline polygon
	 */
	List createVertices();
}
