/*
 * Fills an arrow polygon with a two-colour linear gradient and lets its control points be picked
 * for editing. Vertices and control points are built through createControlPoints and
 * createVertices the first time hitTest or drawShape finds vertices null, and are then reused.
 * setEndpoints must run before drawShape, because drawShape overwrites the points it sets with
 * bounding-box corners that place the gradient. hitTest stores the picked control point in
 * pressedIndex, which hasPressedPoint reports and drawShape highlights.
 */
package cn.braverex.arrow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

import java.util.List;

abstract class AbstractArrowShape implements ArrowShape {

	protected List vertices;
	protected boolean editable = false;

	private int startColor, endColor;
	private boolean flipX, flipY;
	/**
	 * Index of the control point hit by the last hitTest, or -1; it is reset on every hitTest, so
	 * a missed press clears the highlight.
	 */
	private int pressedIndex = -1;
	private List controlPoints;
	private Point startPoint, endPoint;

	@Override
	public int hitTest(IDisplayTransformation displayTransform, int x, int y) {

		pressedIndex = -1;

		if (!editable)
			return -1;

		if (this.vertices == null) {
			controlPoints = this.createControlPoints();
			vertices = this.createVertices();
		}

		if (controlPoints == null || controlPoints.size() == 0) {
			return -1;
		}

		int size = controlPoints.size();
		Point controlPoint = new Point();
		Point screenPoint = new Point();
		Point pressedPoint = new Point(x, y);

		float tolerance = App.getInstance().pressTolerance;

		// Control points are tested in list order and the first one within tolerance wins, so
		// where two overlap the lower index is picked; the distance is measured in screen space
		// after transforming each map point.
		for (int i = 0; i < size; i++) {
			controlPoint.setX((float) ((Vertex) controlPoints.get(i)).x);
			controlPoint.setY((float) ((Vertex) controlPoints.get(i)).y);

			displayTransform.fromMapPoint(controlPoint, screenPoint);
			if (Arithmetic.Distance(screenPoint, pressedPoint) < tolerance) {
				pressedIndex = i;

				return i;
			}
		}

		return -1;
	}

	@Override
	public void setEndpoints(double startX, double startY, double endX, double endY, int startColor, int endColor) {

		startPoint = new Point((float) startX, (float) startY);
		endPoint = new Point((float) endX, (float) endY);
		this.startColor = startColor;
		this.endColor = endColor;
		// Only the direction of the drag is kept: flipX and flipY decide which side of the
		// bounding box gets startColor in drawShape, and the coordinates themselves are replaced
		// there.
		flipX = startX < endX;
		flipY = startY < endY;
	}

	@Override
	public void drawShape(IDisplayTransformation displayTransform, Canvas canvas, Paint paint) {

		if (this.vertices == null) {
			controlPoints = this.createControlPoints();
			vertices = this.createVertices();
		}

		if (vertices == null || vertices.size() == 0) {
			return;
		}

		Path path = new Path();

		IPoint screenPoint = new Point();
		Point mapPoint = new Point((float) ((Vertex) vertices.get(0)).x, (float) ((Vertex) vertices.get(0)).y);

		displayTransform.fromMapPoint(mapPoint, screenPoint);
		path.moveTo((float) screenPoint.getX(), (float) screenPoint.getY());

		// polygon box
		int size = vertices.size();

		// The first vertex seeds the bounding box; the loop then widens it while adding each
		// vertex to the path in screen space.
		double minX = mapPoint.getX();
		double maxX = mapPoint.getX();
		double minY = mapPoint.getY();
		double maxY = mapPoint.getY();

		for (int i = 1; i < size; i++) {
			mapPoint.setX(((Vertex) vertices.get(i)).x);
			mapPoint.setY(((Vertex) vertices.get(i)).y);

			if (mapPoint.getX() < minX) {
				minX = mapPoint.getX();
			}
			if (mapPoint.getX() > maxX) {
				maxX = mapPoint.getX();
			}
			if (mapPoint.getY() < minY) {
				minY = mapPoint.getY();
			}
			if (mapPoint.getY() > maxY) {
				maxY = mapPoint.getY();
			}

			displayTransform.fromMapPoint(mapPoint, screenPoint);

			path.lineTo((float) screenPoint.getX(), (float) screenPoint.getY());
		}

		// The gradient ends go on box corners that match the endpoints' direction: for start
		// (10,5) and end (0,0) both flags are false, so the gradient runs from (maxX,maxY) to
		// (minX,minY) and startColor lands on the start's side.
		if (flipX) {
			startPoint.setX(minX);
			endPoint.setX(maxX);
		} else {
			startPoint.setX(maxX);
			endPoint.setX(minX);
		}

		if (flipY) {
			startPoint.setY(minY);
			endPoint.setY(maxY);
		} else {
			startPoint.setY(maxY);
			endPoint.setY(minY);
		}

		// gradient from start color to end color across the bounding box
		paint.setStyle(Paint.Style.FILL);
		// mapPoint is reused here to receive the screen position of the gradient start, and
		// screenPoint receives that of its end.
		displayTransform.fromMapPoint(startPoint, mapPoint);
		displayTransform.fromMapPoint(endPoint, screenPoint);

		paint.setShader(new LinearGradient((float)mapPoint.getX(), (float)mapPoint.getY(), (float)screenPoint.getX(), (float)screenPoint.getY(), startColor, endColor, Shader.TileMode.MIRROR));
		canvas.drawPath(path, paint);

		// Clearing the shader lets the control-point markers below be drawn in plain colours.
		paint.setShader(null);
		
		// draw control points if is editable
		if (this.editable && controlPoints != null && controlPoints.size() > 0) {

			int controlPointCount = controlPoints.size();
			for (int i = 0; i < controlPointCount; i++) {
				mapPoint.setX((float) ((Vertex) controlPoints.get(i)).x);
				mapPoint.setY((float) ((Vertex) controlPoints.get(i)).y);

				displayTransform.fromMapPoint(mapPoint, screenPoint);

				// Each marker is a radius-5 circle, green for the pressed point and yellow
				// otherwise, outlined in black.
				paint.setColor(pressedIndex == i ? Color.GREEN : Color.YELLOW);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 5, paint);
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 5, paint);
			}
		}
	}

	@Override
	public boolean hasPressedPoint() {
		return pressedIndex != -1;
	}

}
