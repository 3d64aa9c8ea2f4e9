/*
 * Turns pointer and d-pad input into a selection. Press, drag and release update the start and
 * current screen positions. Release, or the d-pad centre, calls select, which clears the last
 * pick, builds a map-space search box from the tap tolerance or the dragged corners, and walks the
 * feature layers from last to first. A tap stops at the first feature whose bounds meet the box
 * and whose shape lies within reach, while a box takes every feature whose bounds meet it. draw
 * shows the drag box while the pointer is down.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;

import java.util.Vector;

/**
 * Picks features of the visible, selectable feature layers with the pointer, for the edit tools.
 * A tap picks the topmost feature within the press tolerance; with multiple selection open a drag
 * picks every feature whose bounds meet the box dragged, and a tap the topmost one, all given by
 * getSelectedFeatures (getSelectedFeature is then null). In mode 1 nothing is picked: the selector
 * only follows the pointer.
 */
public class Selector {

	private MapControl mapControl;
	private int mode;
	private boolean multiple;
	/**
	 * True between press and release; the drag box is drawn only then.
	 */
	private boolean pressed;
	/**
	 * Screen pixels: start is where the press began, and x, y is where the pointer is now.
	 */
	private int startX, startY, x, y;
	private IFeature selectedFeature;
	private ILayer selectedLayer;
	/**
	 * Kept in step with selectedLayers: the feature at each index belongs to the layer at the same
	 * index.
	 */
	private Vector selectedFeatures = new Vector();
	private Vector selectedLayers = new Vector();
	private Paint paint = new Paint();

	public Selector(MapControl mapControl) {
		this.mapControl = mapControl;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffff0000);
	}

	/**
	 * @param mode
	 *            0 picks features, 1 only follows the pointer
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @param type
	 *            0, the box (the only kind)
	 */
	public void openMultipleSelection(int type) {
		multiple = true;
	}

	public void closeMultipleSelection() {
		multiple = false;
	}

	public void pointerPressed(int x, int y, int count, int id) {
		startX = this.x = x;
		startY = this.y = y;
		pressed = true;
	}

	public void pointerDragged(int x, int y, int count, int id) {
		this.x = x;
		this.y = y;
		// Repaints only when a box can be drawn, so other drags trigger no repaint.
		if (multiple && mode == 0) {
			mapControl.repaint();
		}
	}

	public void pointerReleased(int x, int y, int count, int id) {
		this.x = x;
		this.y = y;
		pressed = false;
		select();
	}

	/**
	 * The d-pad moves the pointer a pixel; its centre picks there.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			y--;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			y++;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			x--;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			x++;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Start equals the current point, so select sees no movement and treats the press as a
			// tap.
			startX = x;
			startY = y;
			select();
			break;
		default:
			// Other keys leave the position unchanged and skip the repaint.
			return;
		}
		mapControl.repaint();
	}

	/**
	 * Draws the box being dragged.
	 */
	public void draw(Canvas canvas) {
		if (pressed && multiple && mode == 0) {
			canvas.drawRect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y), paint);
		}
	}

	/**
	 * Forgets the selection.
	 */
	public void reset() {
		pressed = false;
		selectedFeature = null;
		selectedLayer = null;
		// New vectors rather than cleared ones, so a Vector obtained earlier from
		// getSelectedFeatures keeps the old pick.
		selectedFeatures = new Vector();
		selectedLayers = new Vector();
	}

	/**
	 * @return the feature picked, or null (always null with multiple selection)
	 */
	public IFeature getSelectedFeature() {
		return selectedFeature;
	}

	public ILayer getSelectedLayer() {
		return selectedLayer;
	}

	/**
	 * @return the features picked, each with its layer at the same place in getSelectedLayers
	 */
	public Vector getSelectedFeatures() {
		return selectedFeatures;
	}

	public Vector getSelectedLayers() {
		return selectedLayers;
	}

	/**
	 * @return the last pointer position on the screen
	 */
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	private void select() {
		// Every pick starts from nothing, so a miss leaves no selection.
		reset();
		if (mode != 0) {
			return;
		}
		IDisplayTransformation dt = mapControl.getDisplay().getDisplayTransformation();
		float tolerance = App.getInstance().pressTolerance;
		// With a tolerance of 10, a release 5 right and 8 down of the press is still a tap, while
		// 15 down makes a box. Without multiple selection it is always a tap.
		boolean box = multiple && (Math.abs(x - startX) > tolerance || Math.abs(y - startY) > tolerance);
		Envelope area = new Envelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		Point corner = new Point();
		// All four corners are converted and unioned, so the map box is correct however the screen
		// axes map onto the map axes. A tap at (200, 300) with tolerance 10 uses (190, 290), (190,
		// 310), (210, 290) and (210, 310).
		for (int i = 0; i < 4; i++) {
			int sx = box ? (i < 2 ? startX : x) : (int) (i < 2 ? x - tolerance : x + tolerance);
			int sy = box ? (i % 2 == 0 ? startY : y) : (int) (i % 2 == 0 ? y - tolerance : y + tolerance);
			dt.toMapPoint(sx, sy, corner);
			area.union(corner.getEnvelope());
		}
		Point at = new Point();
		dt.toMapPoint(x, y, at);
		// Tolerance in pixels times map units per pixel: 10 pixels at zoom 2.5 reach 25 map units.
		double reach = tolerance * dt.getZoom();
		IMap map = mapControl.getMap();
		// Starts at the last index, so the layer listed last is searched first.
		for (int i = map.getLayerCount() - 1; i >= 0; i--) {
			ILayer layer = map.getLayer(i);
			if (!(layer instanceof IFeatureLayer) || !layer.getVisible() || !((IFeatureLayer) layer).getSelectable()) {
				continue;
			}
			IFeatureClass features = ((IFeatureLayer) layer).getFeatureClass();
			for (int j = 0; j < features.getFeatureCount(); j++) {
				IFeature feature = features.getFeature(j);
				// The cheap bounds test comes first; only a tap also tests the shape.
				if (!AbstractShapefileLayer.intersects(feature.getExtent(), area)
						|| !box && !hits(feature.getShape(), at, reach)) {
					continue;
				}
				selectedFeatures.addElement(feature);
				selectedLayers.addElement(layer);
				// A tap keeps just the first hit. The single fields are set only without multiple
				// selection, so with it getSelectedFeature stays null.
				if (!box) {
					if (!multiple) {
						selectedFeature = feature;
						selectedLayer = layer;
					}
					return;
				}
			}
		}
	}

	/**
	 * @return whether the shape lies within reach of the point, or holds it
	 */
	private static boolean hits(IGeometry shape, IPoint at, double reach) {
		switch (shape.getGeometryType()) {
		case 3:
		case 4:
			// LinearRing extends LineString, so the cast holds for type 4 as well as for lines.
			return Arithmetic.GetNearest(at, (LineString) shape) <= reach;
		case 12:
			for (int i = 0; i < ((MultiLineString) shape).getNumGeometries(); i++) {
				if (hits(((MultiLineString) shape).getGeometry(i), at, reach)) {
					return true;
				}
			}
			return false;
		case 5:
			// Holes are not tested, so a point inside the exterior ring hits even when it lies in
			// a hole; a point near the outline also hits.
			IPolygon polygon = (IPolygon) shape;
			return Arithmetic.EntireContains((LineString) polygon.getExteriorRing(), at.getX(), at.getY())
					|| hits(polygon.getExteriorRing(), at, reach);
		case 10:
			for (int i = 0; i < ((MultiPolygon) shape).getNumGeometries(); i++) {
				if (hits(((MultiPolygon) shape).getGeometry(i), at, reach)) {
					return true;
				}
			}
			return false;
		// Type 1 points and type 8 multipoints both land here.
		default:
			// points lie in the tolerance box already
			return true;
		}
	}
}
