/*
 * Three modes share one press, drag and release flow. Smooth panning moves the map on every drag
 * step through offsetMap. Plain panning shifts the cached map image in draw and offsets the extent
 * once on release. Pinching scales the image about the fingers' first midpoint and zooms the
 * extent on release. Pointer id 0 starts a gesture; id 1 adds a pinch only while id 0 is down and
 * twoFingerMode is not 0. Releasing any pointer ends the whole gesture.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;

/**
 * Pans the map with the finger. Smooth: the map moves while dragging (MapControl.offsetMap draws
 * only the uncovered strips); otherwise the drawn image follows the finger and the map is drawn
 * again on release. In two-finger mode a second finger zooms by the change of the fingers' spread.
 */
public class PanTool implements IMapTool {

	private MapControl mapControl;
	private boolean smooth = false;
	private int twoFingerMode = 0;
	private boolean dragging = false;
	private boolean pinching = false;
	/**
	 * First finger: press point, last point passed to offsetMap, and current point.
	 */
	private int startX, startY, lastX, lastY, x, y;
	/**
	 * Second finger: press point and current point, used only while pinching.
	 */
	private int startX1, startY1, x1, y1;

	public PanTool(MapControl mapControl) {
		this.mapControl = mapControl;
	}

	public void openSmooth() {
		smooth = true;
	}

	/**
	 * @param mode
	 *            0: a second finger is ignored; otherwise two fingers zoom
	 */
	public void setTwoFingerMode(int mode) {
		twoFingerMode = mode;
	}

	public void action() {
	}

	public boolean keyPressed(int keyCode) {
		return true;
	}

	public void pointerPressed(int x, int y, int count, int id) {
		// A new first finger always restarts the gesture and drops any pinch.
		if (id == 0) {
			startX = lastX = this.x = x;
			startY = lastY = this.y = y;
			dragging = true;
			pinching = false;
		} else if (id == 1 && dragging && twoFingerMode != 0) {
			startX1 = x1 = x;
			startY1 = y1 = y;
			pinching = true;
		}
	}

	public void pointerDragged(int x, int y, int count, int id) {
		// Drags with no gesture, or from a third finger, are ignored.
		if (!dragging || id > 1) {
			return;
		}
		if (id == 1) {
			x1 = x;
			y1 = y;
		} else {
			this.x = x;
			this.y = y;
		}
		if (smooth && !pinching) {
			// Steps are skipped while a drawing runs; lastX and lastY stay put, so the skipped
			// distance is added to the next step.
			if (!mapControl.getRefreshManager().isThreadRunning()) {
				mapControl.offsetMap(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			}
			return;
		}
		// Plain and pinch modes only repaint, and draw moves or scales the image.
		mapControl.repaint();
	}

	public void pointerReleased(int x, int y, int count, int id) {
		if (!dragging) {
			return;
		}
		dragging = false;
		if (pinching) {
			pinching = false;
			// the map point under the fingers' first midpoint stays there
			Point mid = new Point();
			mapControl.getDisplay().getDisplayTransformation().toMapPoint((startX + startX1) / 2, (startY + startY1) / 2, mid);
			// Above 1 when the fingers spread, so the extent shrinks and the map zooms in.
			double scale = spread();
			IEnvelope extent = mapControl.getExtent();
			// Keeps mid fixed: the centre's offset from mid shrinks by scale, e.g. a centre 100
			// units right of mid at scale 2 ends 50 right as the width halves.
			Point center = new Point(mid.getX() + ((extent.getXMin() + extent.getXMax()) / 2 - mid.getX()) / scale,
					mid.getY() + ((extent.getYMin() + extent.getYMax()) / 2 - mid.getY()) / scale);
			extent.setWidth(extent.getWidth() / scale);
			extent.setHeight(extent.getHeight() / scale);
			extent.centerAt(center);
			mapControl.refresh(extent);
			return;
		}
		if (smooth) {
			try {
				// Waits for a running drawing so that, unlike in pointerDragged, the last step is
				// not skipped; an interrupt drops it.
				while (mapControl.getRefreshManager().isThreadRunning()) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				return;
			}
			mapControl.offsetMap(x - lastX, y - lastY);
			return;
		}
		Point from = new Point();
		Point to = new Point();
		// Maps two screen points a drag apart to get the drag in map units. The extent moves
		// against the finger, so dragging right shows what lay to the left.
		mapControl.getDisplay().getDisplayTransformation().toMapPoint(0, 0, from);
		mapControl.getDisplay().getDisplayTransformation().toMapPoint(x - startX, y - startY, to);
		IEnvelope extent = mapControl.getExtent();
		extent.offset(from.getX() - to.getX(), from.getY() - to.getY());
		mapControl.refresh(extent);
	}

	/**
	 * @return the fingers' spread now over their spread at the second press
	 */
	private double spread() {
		double start = Math.hypot(startX1 - startX, startY1 - startY);
		double now = Math.hypot(x1 - x, y1 - y);
		// Returns 1 when either spread is zero, so no division by zero or zero scale occurs;
		// spreads of 100 then 200 give 2.
		return start == 0 || now == 0 ? 1 : now / start;
	}

	/**
	 * While dragging without smooth mode, or pinching: the map image moved or scaled as the fingers.
	 */
	public void draw(Canvas canvas) {
		// Smooth panning without a pinch leaves all drawing to the map control.
		if (!dragging || smooth && !pinching) {
			return;
		}
		// Filled first so the area the image uncovers shows the back colour.
		canvas.drawColor(mapControl.getBackColor());
		canvas.save();
		if (pinching) {
			float scale = (float) spread();
			// About the first midpoint, the same point pointerReleased keeps fixed.
			canvas.scale(scale, scale, (startX + startX1) / 2f, (startY + startY1) / 2f);
		} else {
			canvas.translate(x - startX, y - startY);
		}
		canvas.drawBitmap(mapControl.getImageCache(), 0, 0, null);
		canvas.restore();
	}
}
