/*
 * Map tool for drawing gradient arrows from two to four taps and then reshaping them by dragging
 * control points. Each released tap is appended to clickPoints, and the arrow in slot arrowIndex
 * is rebuilt from all taps so far. A long press finishes that arrow and moves arrowIndex to the
 * next slot, so slots below it hold finished arrows. Arrows are painted on screen while this tool
 * is current and into the map cache otherwise.
 */
package cn.braverex.arrow;

import android.graphics.Canvas;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.ICustomDraw2;
import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.IMapTool2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Point;

public class ArrowTool implements ICustomDraw2, IMapTool,IMapTool2 {

	private boolean dragging;
	private int draggedPoint;
	private int endColor;
	private IDisplayTransformation displayTransform;
	private int startColor;
	private MapControl mapControl;
	private Vertex[] clickPoints;
	private int pointCount;

	private int arrowStyle;

	private ArrowShape[] arrows;
	private int arrowIndex;

	public ArrowTool(MapControl mapControl){
		this.mapControl = mapControl;
		this.displayTransform = mapControl.getDisplay().getDisplayTransformation();
		clickPoints = new Vertex[4];

		// At most 1000 arrows are kept; onLongPressed stops advancing at the last slot, so later
		// arrows replace the one there.
		arrows = new ArrowShape[1000];
        pointCount = 0;
		arrowStyle = 0;
	}
	@Override
	public void action() {
		
	}

	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public void drawOnMapCache(Canvas canvas) {
		// the map cache holds the arrows only while another tool is active
		if(mapControl.getCurrentTool() == this)return;
		if(arrows == null)return;
        Paint paint = new Paint();
        paint.setColor(0xffff0000);

		// The bound includes arrowIndex so the arrow still in progress is drawn too; empty slots
		// are skipped.
		for (int i = 0; i <= arrowIndex; i++) {
			if (arrows[i] != null) {
				arrows[i].drawShape(displayTransform, canvas, paint);
			}
		}
	}

	@Override
	public void drawOnScreen(Canvas canvas) {
		if(mapControl.getCurrentTool() != this)return;
		if(arrows == null)return;
		
        Paint paint = new Paint();
        paint.setColor(0xffff0000);

		for (int i = 0; i <= arrowIndex; i++) {
			if (arrows[i] != null) {
				arrows[i].drawShape(displayTransform, canvas, paint);
			}
		}
	}

	@Override
	public int getLongPressTime() {
		return 1000;
	}

	@Override
	public int getLongPressTolerance() {
		return 10;
	}

	@Override
	public boolean keyPressed(int keyCode) {
		return false;
	}

	@Override
	public void onLongPressed() {
		
		// Fewer than two taps means no arrow has been built in the current slot, so there is
		// nothing to finish.
		if(pointCount < 2) return;

		arrows[arrowIndex].finish();

		if(pointCount >= 2 && arrowIndex < arrows.length - 1)
			arrowIndex++;
		pointCount = 0;

		mapControl.repaint();
	}

	@Override
	public void onRemove() {
		// Finishes any arrow in progress before painting the arrows onto the control's image
		// canvas.
		onLongPressed();
		drawOnScreen(mapControl.getImageCanvas());
	}

	@Override
	public void pointerDragged(int x, int y, int count, int id) {


		// Only the current arrow can be edited, and only while its last hitTest found a control
		// point; draggedPoint holds that point's index.
		if (arrows[arrowIndex] != null) {
			if (arrows[arrowIndex].hasPressedPoint()) {
				Point mapPoint = new Point();
				this.displayTransform.toMapPoint(x, y, mapPoint);
				arrows[arrowIndex].moveVertex(draggedPoint, new Vertex(mapPoint.getX(), mapPoint.getY()));

				mapControl.repaint();
			}
		}
	
	
	}

	@Override
	public void pointerPressed(int x, int y, int count, int id) {

		dragging = false;
		
		// Control points are hit-tested only once the current arrow exists (two or more taps); a
		// hit marks the gesture as a drag so pointerReleased will not add a point.
		if (pointCount > 1) {
			draggedPoint = arrows[arrowIndex].hitTest(this.displayTransform, x, y);
			if (draggedPoint != -1) {
				dragging = true;
				mapControl.repaint();
			}
		}
	}

	@Override
	public void pointerReleased(int x, int y, int count, int id) {

		if (dragging) {
			return;
		}
		
		// A fifth tap is ignored, since at most four points feed an arrow; a single tap builds
		// nothing yet.
		if (pointCount > 3)
			return;

		Point mapPoint = new Point();
		displayTransform.toMapPoint(x, y, mapPoint);

		clickPoints[pointCount++] = new Vertex(mapPoint.getX(), mapPoint.getY());

		if (pointCount == 2) {
			// The latest tap becomes the arrow's start and the first tap its end, while
			// setEndpoints gets the first tap as start, so startColor sits on the first tap's
			// side; with four taps the second and third taps become neckStart and neckEnd.
			arrows[arrowIndex] = ArrowGeometry.createTwoPointArrow(arrowStyle, clickPoints[1], clickPoints[0]);
			arrows[arrowIndex].reset();
			arrows[arrowIndex].setEndpoints(clickPoints[0].x, clickPoints[0].y, clickPoints[1].x, clickPoints[1].y,
					startColor, endColor);
			arrows[arrowIndex].build();

			mapControl.repaint();

		} else if (pointCount == 3) {
			arrows[arrowIndex] = ArrowGeometry.createThreePointArrow(arrowStyle, clickPoints[2], clickPoints[1],
					clickPoints[0]);
			arrows[arrowIndex].reset();
			arrows[arrowIndex].setEndpoints(clickPoints[0].x, clickPoints[0].y, clickPoints[2].x, clickPoints[2].y,
					startColor, endColor);
			arrows[arrowIndex].build();

			mapControl.repaint();

		} else if (pointCount == 4) {
			arrows[arrowIndex] = ArrowGeometry.createFourPointArrow(arrowStyle, clickPoints[3], clickPoints[1],
					clickPoints[2], clickPoints[0]);
			arrows[arrowIndex].reset();
			arrows[arrowIndex].setEndpoints(clickPoints[0].x, clickPoints[0].y, clickPoints[3].x, clickPoints[3].y,
					startColor, endColor);
			arrows[arrowIndex].build();

			mapControl.repaint();
		}
	}
	
    public void removeLast()
    {
		// With taps pending, the arrow in progress is discarded; otherwise the last finished one
		// is, e.g. arrowIndex 3 with no taps clears slot 2 and leaves arrowIndex at 2. No repaint
		// is requested.
		if (pointCount > 0) {
			arrows[arrowIndex] = null;
		} else if (arrowIndex > 0) {
			arrows[--arrowIndex] = null;
		}
		pointCount = 0;
    }


	public void setArrowStyle(int arrowStyle) {
		// The pending arrow is finished first, so the new style affects only arrows started
		// afterwards.
		onLongPressed();
		this.arrowStyle = arrowStyle;
	}

	public void setColor(int startColor, int endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
	}

	public boolean undo() {
		// Returns false when no taps are pending, so only the arrow in progress is undone here;
		// finished arrows go through removeLast.
		if (arrowIndex < 0 || pointCount <= 0)
			return false;

		// Drops the last tap and rebuilds from the remaining taps, e.g. three taps become a
		// two-point arrow; dropping to one or zero taps empties the slot.
		if (--pointCount == 2) {
			arrows[arrowIndex] = ArrowGeometry.createTwoPointArrow(arrowStyle, clickPoints[1], clickPoints[0]);
			arrows[arrowIndex].reset();
			arrows[arrowIndex].setEndpoints(clickPoints[0].x, clickPoints[0].y, clickPoints[1].x, clickPoints[1].y,
					startColor, endColor);
			arrows[arrowIndex].build();

		} else if (pointCount == 3) {
			arrows[arrowIndex] = ArrowGeometry.createThreePointArrow(arrowStyle, clickPoints[2], clickPoints[1],
					clickPoints[0]);
			arrows[arrowIndex].reset();
			arrows[arrowIndex].setEndpoints(clickPoints[0].x, clickPoints[0].y, clickPoints[2].x, clickPoints[2].y,
					startColor, endColor);
			arrows[arrowIndex].build();

		} else if (pointCount == 4) {
			arrows[arrowIndex] = ArrowGeometry.createFourPointArrow(arrowStyle, clickPoints[3], clickPoints[1],
					clickPoints[2], clickPoints[0]);
			arrows[arrowIndex].reset();
			arrows[arrowIndex].setEndpoints(clickPoints[0].x, clickPoints[0].y, clickPoints[3].x, clickPoints[3].y,
					startColor, endColor);
			arrows[arrowIndex].build();

		} else {
			arrows[arrowIndex] = null;
		}
		
		mapControl.repaint();
		return true;
	}

	public void clear() {
		// Empties every used slot and restarts at slot 0, without requesting a repaint.
		for (int i = 0; i <= arrowIndex; i++) {
			arrows[i] = null;
		}
		arrowIndex = 0;
		pointCount = 0;
	}
}
