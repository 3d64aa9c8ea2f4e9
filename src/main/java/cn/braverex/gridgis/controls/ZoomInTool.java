/*
 * Turns pointer 0 gestures on the map control into extent changes. A press starts a possible box,
 * and each drag moves its far corner and repaints so that draw can show it. The release then
 * either zooms about the release point or fits the view to the box. Both paths end in zoom, which
 * converts the screen point to map coordinates, scales the control's extent and refreshes the
 * control; the zoomOut flag inverts the rate there.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;

/**
 * Zooms in: a tap (or the centre key) halves the extent about the point, a dragged box becomes
 * the view.
 */
public class ZoomInTool implements IMapTool {

	protected MapControl mapControl;
	/**
	 * True zooms out: a tap doubles the extent, and the view shrinks into the box.
	 */
	protected boolean zoomOut = false;
	/**
	 * True only between a press and a release of pointer 0; events from other pointers are ignored
	 * throughout.
	 */
	private boolean dragging = false;
	/**
	 * startX and startY hold the press position, and x and y the latest press or drag position;
	 * isTap and draw compare the two.
	 */
	private int startX, startY, x, y;
	private Paint paint = new Paint();

	public ZoomInTool(MapControl mapControl) {
		this.mapControl = mapControl;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
	}

	public void action() {
		// Uses integer halves of the control size; rate 0.5 halves the extent, or doubles it when
		// zooming out.
		zoom(mapControl.getWidth() / 2, mapControl.getHeight() / 2, 0.5);
	}

	public boolean keyPressed(int keyCode) {
		return true;
	}

	public void pointerPressed(int x, int y, int count, int id) {
		if (id == 0) {
			startX = this.x = x;
			startY = this.y = y;
			dragging = true;
		}
	}

	public void pointerDragged(int x, int y, int count, int id) {
		if (dragging && id == 0) {
			this.x = x;
			this.y = y;
			mapControl.repaint();
		}
	}

	public void pointerReleased(int x, int y, int count, int id) {
		if (!dragging || id != 0) {
			return;
		}
		dragging = false;
		// isTap reads the last dragged position kept in the fields, not the release coordinates
		// passed in.
		if (isTap()) {
			zoom(x, y, 0.5);
		} else {
			// Takes the larger of the two box-to-screen ratios so the whole box fits. A 200 by 100
			// box on an 800 by 600 control gives max(0.25, 0.167) = 0.25, a quarter of the extent,
			// or 4 times it when zooming out.
			zoom((startX + x) / 2.0, (startY + y) / 2.0, Math.max(Math.abs(x - startX) / (double) mapControl.getWidth(),
					Math.abs(y - startY) / (double) mapControl.getHeight()));
		}
	}

	private boolean isTap() {
		float tolerance = App.getInstance().pressTolerance;
		return Math.abs(x - startX) <= tolerance && Math.abs(y - startY) <= tolerance;
	}

	/**
	 * Centres the view on the screen point and scales the extent by rate (by 1/rate zooming out).
	 */
	private void zoom(double screenX, double screenY, double rate) {
		if (zoomOut) {
			rate = 1 / rate;
		}
		Point center = new Point();
		mapControl.getDisplay().getDisplayTransformation().toMapPoint(screenX, screenY, center);
		IEnvelope extent = mapControl.getExtent();
		extent.setWidth(extent.getWidth() * rate);
		extent.setHeight(extent.getHeight() * rate);
		extent.centerAt(center);
		mapControl.refresh(extent);
	}

	/**
	 * The box being dragged.
	 */
	public void draw(Canvas canvas) {
		// Nothing is drawn until the drag leaves the tap tolerance; min and max hand drawRect its
		// left, top, right and bottom in order.
		if (dragging && !isTap()) {
			canvas.drawRect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y), paint);
		}
	}
}
