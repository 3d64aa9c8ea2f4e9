/*
 * Lets the user edit shapefile features on the map in four modes: move a vertex or point, insert a
 * vertex on a segment, delete a vertex, or move a group of selected features. Pointer events drive
 * the work. When a geometry is selected, pointerReleased hit-tests its vertices at the selector
 * position; otherwise the Selector handles the tap and its selection is taken. In move-node and
 * group-move modes, a hit sets editing, later drags and D-pad keys move the cursor or the cloned
 * features, and the next release calls submit, which runs action to write the change through
 * ShapefileLayer.updateFeature. Add-node and delete-node changes are written on the same release
 * that found the target, and draw paints handles, rubber-band lines and snap marks from the same
 * shared fields.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.KeyEvent;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.SnapManager;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IPictureMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.ucmap.OpenSourceMapLayer;

import java.util.Vector;

/**
 * Holds the state of a single edit session in its fields. pointerReleased and setEditFeature
 * mostly set these fields, and draw, pointerDragged and action read them, so the meaning of each
 * field depends on the editing flag and the tool type.
 */
public class EditFeatureTool implements IMapTool, IEditTool {

	/**
	 * The single feature being edited. After a successful update it is replaced by the edited
	 * clone, so the next edit starts from what the layer stored.
	 */
	private IFeature editFeature;
	/**
	 * Features from a multi-selection, set on tap selection. The entry at each index pairs with
	 * editLayers and editedFeatures at the same index.
	 */
	private Vector originalFeatures;
	/**
	 * Set to the edited copy only for the length of an editListener.onUpdateFeature call, and null
	 * at all other times. This lets the listener read the new feature while the old one is passed
	 * as the argument.
	 */
	public IFeature newFeature;

	/**
	 * Modes chosen through setType; the default mode is Type_MoveNode.
	 */
	public static final int Type_MoveNode = 0;
	public static final int Type_AddNode = 1;
	public static final int Type_DeleteNode = 2;
	public static final int Type_Move = 3;

	private int toolType;

	private MapControl mapControl;
	private IDisplayTransformation displayTransformation;

	private ShapefileLayer editLayer;
	/**
	 * Clones of originalFeatures that drags move in Type_Move mode. A non-empty vector means a
	 * group move is pending; action writes the clones and then clears the vector.
	 */
	private Vector editedFeatures = new Vector();
	private Vector editSymbols = new Vector();
	private Vector editLayers;

	/**
	 * True from press to release. draw paints the dragged group only while this is true, and
	 * submit also clears it.
	 */
	private boolean pointerDown = false;
	/**
	 * True while a vertex, point or group is being moved. action commits the change and resets it;
	 * unSelect also clears it.
	 */
	private boolean editing = false;

	private Paint strokePaint;
	private DashPathEffect dashEffect;
	private Paint highlightPaint;
	/**
	 * Geometry whose vertices are drawn as handles and hit-tested. Null means nothing is selected.
	 */
	private IGeometry currentGeometry;

	/**
	 * Previous pointer position in screen pixels, used to turn each drag event into a delta.
	 */
	private int lastPointerX;
	private int lastPointerY;

	/**
	 * Screen position of the moving vertex or point. Drags and D-pad keys shift it, and action
	 * converts it to map coordinates.
	 */
	private int screenX;
	private int screenY;

	/**
	 * Screen position of the vertex after the hit vertex, for the second rubber-band line. It is
	 * valid only when atLineEnd is false.
	 */
	private int nextScreenX;
	private int nextScreenY;

	/**
	 * Screen position of the neighbouring vertex for the first rubber-band line. At vertex 0 it
	 * holds vertex 1, because there is no earlier vertex.
	 */
	private int prevScreenX;
	private int prevScreenY;

	private IEditListener editListener;

	/**
	 * Index of the member inside a multi geometry; it is 0 for single geometries.
	 */
	private int geometryIndex;

	/**
	 * vertexIndex is -1 when a point or multipoint member is moved. partIndex is 0 for the
	 * exterior ring and j + 1 for interior ring j. atLineEnd marks a first or last vertex, which
	 * gets only one rubber-band line.
	 */
	private int vertexIndex;
	private int partIndex;
	private boolean atLineEnd;

	/**
	 * Handles taps while selectorActive is true. Entering editing turns it off so drags go to the
	 * vertex instead.
	 */
	public Selector selector;
	private boolean selectorActive;

	/**
	 * Null means snapping is off. openSnap and closeSnap replace or drop it.
	 */
	private SnapManager snapManager;
	private boolean snapVisible;
	/**
	 * Screen position of the snap marker, refreshed during drags. draw shows it only while
	 * snapVisible is true.
	 */
	private float snapScreenX;
	private float snapScreenY;

	/**
	 * Set only when the map's first layer is an OpenSourceMapLayer. action uses it to convert
	 * coordinates that fall outside ±180.
	 */
	private OpenSourceMapLayer openSourceLayer;

	/**
	 * Caches the map's display transformation, sets up paints and the selector, and starts in
	 * Type_MoveNode with the selector active and nothing selected.
	 */
	public EditFeatureTool(MapControl mapControl) {
		this.mapControl = mapControl;
		this.editFeature = null;
		this.editLayer = null;
		this.currentGeometry = null;
		this.vertexIndex = -1;
		this.geometryIndex = -1;

		this.displayTransformation = mapControl.getDisplay()
				.getDisplayTransformation();

		strokePaint = new Paint();
		strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStrokeWidth(1);
		strokePaint.setStyle(Paint.Style.STROKE);

		// Dash pattern of 3 pixels on and 2 off with phase 1, used for the rubber-band lines.
		dashEffect = new DashPathEffect(new float[] { 3, 2, 3, 2 }, 1);

		highlightPaint = new Paint();
		highlightPaint.setColor(Color.RED);

		snapManager = null;

		selector = new Selector(mapControl);
		selectorActive = true;

		openSourceLayer = null;
		// Only layer 0 is checked; an OpenSourceMapLayer at any other position leaves
		// openSourceLayer null.
		if (mapControl.getMap().getLayer(0) instanceof OpenSourceMapLayer) {
			openSourceLayer = (OpenSourceMapLayer) mapControl.getMap().getLayer(
					0);
		}

		this.toolType = Type_MoveNode;
		editLayers = null;
	}

	/**
	 * Projects every vertex to screen pixels and tests the screen point against that screen-space
	 * line. The tolerance of touches therefore works in pixels, whatever the zoom. Vertices are
	 * stored as interleaved x,y pairs, so vertex 3 sits at indexes 6 and 7.
	 */
	private boolean isNearLine(int screenX, int screenY, LineString line) {
		int numPoints = line.getNumPoints();
		double[] points = line.getPoints();
		double[] screenPoints = new double[numPoints << 1];
		Point pt = new Point();
		Point screenPt = new Point();

		for (int i = 0; i < numPoints; i++) {
			pt.setX(points[i << 1]);
			pt.setY(points[(i << 1) + 1]);

			displayTransformation.fromMapPoint(pt, screenPt);
			screenPoints[i << 1] = screenPt.getX();
			screenPoints[(i << 1) + 1] = screenPt.getY();
		}

		LineString tmpLine = new LineString(screenPoints);
		pt.setX(screenX);
		pt.setY(screenY);

		return tmpLine.touches(pt);
	}

	/**
	 * Converts the screen point to map coordinates and inserts the nearest point on the line as a
	 * new vertex. The insert index is Arithmetic.getLastPos() + 1, read right after
	 * GetNearestPoint, so the two calls must stay together.
	 */
	private void insertNearestPoint(int screenX, int screenY, LineString line) {
		Point currentPoint = new Point();
		displayTransformation.toMapPoint(screenX, screenY, currentPoint);

		Point nearestPoint = (Point) Arithmetic.GetNearestPoint(currentPoint
				.getX(), currentPoint.getY(), line);

		line.addPoint(Arithmetic.getLastPos() + 1, nearestPoint.getX(),
				nearestPoint.getY());
	}

	/**
	 * Commits a pending edit. A non-empty editedFeatures commits the group move. Otherwise the
	 * clone of editFeature gets the cursor position, or the snapped point, at vertexIndex in the
	 * selected part. In every case editing ends and the selector is re-enabled.
	 */
	public void action() {

		if (editing) {
			
			if( editedFeatures.size() > 0 ){
				int l = editedFeatures.size();
				// All group updates run inside one beginEdit/beginAddUndo and endEdit/endAddUndo
				// pair.
				ShapefileLayer.beginEdit();
				ShapefileLayer.beginAddUndo();
				
				for (int i = 0; i < l; i++) {
					ShapefileLayer clayer = null;
					// An entry whose layer is not a ShapefileLayer gets no update and no listener
					// call, but it is still cleared with the rest.
					if(editLayers.get(i) instanceof ShapefileLayer)
						clayer = (ShapefileLayer) editLayers.get(i);
					if( clayer != null ){
						if (editListener != null) {
							newFeature = (IFeature) editedFeatures.get(i);
							editListener.onUpdateFeature((IFeature) originalFeatures.get(i), clayer);
							newFeature = null;					
						}
						clayer.updateFeature((IFeature) originalFeatures.get(i),
								(IFeature) editedFeatures.get(i), true, false);						
					}
				}

				ShapefileLayer.endEdit();
				ShapefileLayer.endAddUndo();				
				editedFeatures.clear();
				mapControl.refresh();
				
			}else if (editFeature == null) {
			} else {

				Point mapPoint = new Point();
				
				Point snappedPoint = null;
				// A snap target near the cursor takes precedence. Its map coordinates are copied
				// exactly instead of converting the cursor pixel.
				if( snapManager != null )
					snappedPoint = snapManager.getSnap(screenX, screenY);
				
				if( snappedPoint == null )
					displayTransformation.toMapPoint(screenX, screenY, mapPoint);
				else{
					mapPoint.setX(snappedPoint.getX());
					mapPoint.setY(snappedPoint.getY());
				}
				if (openSourceLayer != null) {
					// The int-truncated coordinates go to toLonLat, and that result goes to
					// getOffset. The offset is subtracted from the truncated coordinates before a
					// second toLonLat, whose result becomes the stored position.
					if (-180 > mapPoint.getX() || mapPoint.getX() > 180) {
						IPoint ipt = openSourceLayer.toLonLat((int) mapPoint
								.getX(), (int) mapPoint.getY());
						ipt = openSourceLayer.getOffset(ipt.getX(), ipt.getY());
						ipt = openSourceLayer.toLonLat((int) (mapPoint.getX() - ipt
								.getX()), (int) (mapPoint.getY() - ipt.getY()));
						mapPoint.setX(ipt.getX());
						mapPoint.setY(ipt.getY());
					}
				}

				// Edits a clone so editFeature stays unchanged. updateFeature needs the unchanged
				// feature as the old value.
				IFeature feature = editFeature.clone(true, false);
				IGeometry geom = feature.getShape();
				Point geomPoint;
				LineString line;
				Polygon polygon;
				MultiPoint mPoint;
				LinearRing ring;

				switch (geom.getGeometryType()) {
				case 1: // point
					geomPoint = (Point) geom;
					geomPoint.setX(mapPoint.getX());
					geomPoint.setY(mapPoint.getY());
					break;
				case 3: // line string
					line = (LineString) geom;
					line.setPoint(vertexIndex, mapPoint);
					break;
				case 5: // polygon
					// partIndex 0 selects the exterior ring; any other value selects interior ring
					// partIndex - 1.
					if (partIndex == 0)
						ring = (LinearRing) ((Polygon) geom).getExteriorRing();
					else
						ring = (LinearRing) ((Polygon) geom)
								.getInteriorRing(partIndex - 1);

					// A ring's first and last vertices are the same closing point, so moving
					// either one moves both and keeps the ring closed. For a 5-point ring,
					// vertexIndex 4 sets indexes 0 and 4. The last vertex gets its own Point
					// object.
					if (vertexIndex == 0 || vertexIndex == ring.getNumPoints() - 1) {
						ring.setPoint(0, mapPoint);
						ring.setPoint(ring.getNumPoints() - 1, new Point(mapPoint
								.getX(), mapPoint.getY()));
					} else
						ring.setPoint(vertexIndex, mapPoint);
					break;

				case 8: // multi point
					mPoint = (MultiPoint) geom;
					geomPoint = (Point) mPoint.getGeometry(geometryIndex);
					geomPoint.setX(mapPoint.getX());
					geomPoint.setY(mapPoint.getY());
					break;
				case 12: // multi line string
					MultiLineString mLine = (MultiLineString) geom;
					line = (LineString) mLine.getGeometry(geometryIndex);
					line.setPoint(vertexIndex, mapPoint);
					break;

				case 10: // multi polygon
					MultiPolygon mPolygon = (MultiPolygon) geom;
					polygon = (Polygon) mPolygon.getGeometry(geometryIndex);
					if (partIndex == 0)
						ring = (LinearRing) polygon.getExteriorRing();
					else
						ring = (LinearRing) polygon
								.getInteriorRing(partIndex - 1);

					if (vertexIndex == 0 || vertexIndex == ring.getNumPoints() - 1) {
						ring.setPoint(0, mapPoint);
						ring.setPoint(ring.getNumPoints() - 1, new Point(mapPoint
								.getX(), mapPoint.getY()));
					} else
						ring.setPoint(vertexIndex, mapPoint);
					break;
				// Geometry types without a case end the edit without writing anything.
				default:
					editing = false;
					return;
				}

				// Recalculates the envelope after the coordinates change so the stored bounds
				// match the new shape.
				geom.recalcEnvelope();

				if (editListener != null) {
					newFeature = feature;
					editListener.onUpdateFeature(editFeature, editLayer);
					newFeature = null;
				}

				boolean updated = false;
				if (editLayer != null && editFeature != null)
					updated = editLayer.updateFeature(editFeature, feature, true,
							false);

				// On success the clone becomes the edited feature and its shape becomes the handle
				// geometry, so the next vertex edit builds on the stored result.
				if (updated) {
					editFeature = null;
					editFeature = feature;
					currentGeometry = geom;
					mapControl.refresh();
				}

				// A failed update, or any point edit, drops the selection. The next tap then
				// selects afresh.
				if (!updated || geom.getGeometryType() == 1) {
					currentGeometry = null;
					editFeature = null;
				}
			}			
			editing = false;
		}

		selectorActive = true;
	}

	public void cancel() {

	}

	public void closeSnap() {
		if (snapManager != null) {
			snapManager = null;
			mapControl.repaint();
		}
	}

	public void confirm() {
	}

	/**
	 * Paints in layers. First come the dragged group clones with their layer symbols while the
	 * pointer is down, then the vertex handles of currentGeometry. In move-node editing it then
	 * draws the moving cursor with dashed rubber-band lines, and last the selector and the snap
	 * marker.
	 */
	public void draw(Canvas canvas) {
		if( editedFeatures.size() > 0 && pointerDown ){
			Display display = (Display) mapControl.getDisplay();
			int l = editedFeatures.size();
			// Display draws onto its own canvas. The given canvas is swapped in for the loop, and
			// the old one is restored afterwards so later map drawing is not redirected.
			Canvas oldC = display.getCanvas();
			display.setCanvas(canvas);
			
			for( int i = 0; i < l; i++ ){
				IGeometry geom = ((IFeature)editedFeatures.get(i)).getShape();
	
				// Each clone is drawn with the symbol the renderer of its paired layer picks for
				// it.
				ISymbol symbol = ((IFeatureLayer)editLayers.get(i)).getRenderer().getSymbolByFeature((IFeature)editedFeatures.get(i));
				
				switch (geom.getGeometryType()) {
				case 1: // point
				case 8: // multi point
					if (symbol instanceof PictureMarkerSymbol) {
	
						display.DrawImagePoint(geom, (PictureMarkerSymbol)symbol);
					} else {
	
						display.DrawPoint(geom, (MarkerSymbol)symbol);
					}
					break;
					
				case 3: // line string
				case 12: // multi line string
					if (symbol instanceof SimpleLineSymbol) {
						display.DrawSimpleline(geom, (SimpleLineSymbol)symbol);
					} else {
						display.DrawPolyline(geom, (LineSymbol)symbol);
					}
					break;
					
				case 5: // polygon
				case 10: // multi polygon
					display.DrawPolygon(geom, (FillSymbol)symbol);
					break;
				default:
				}
			}
			display.setCanvas(oldC);
		}

		if (currentGeometry != null) {
			// Semi-transparent black, filled, for the handles. The snap section below switches
			// back to STROKE, and it is the only place that does.
			strokePaint.setColor(0xc0000000);
			strokePaint.setStyle(Paint.Style.FILL);

			Point pt = new Point();
			IPoint geomPt;
			LineString line;
			Polygon polygon;
			LinearRing ring;
			MultiPoint mPoint;

			byte gtype = currentGeometry.getGeometryType();

			switch (gtype) {
			case 1: // point
				geomPt = (Point) currentGeometry;
				displayTransformation.fromMapPoint(geomPt, pt);

				// A picture symbol is drawn as its reverse picture with the picture on top, both
				// centred on the point. Other symbols get the usual 10 by 10 pixel square.
				ISymbol sym = editLayer.getRenderer().getSymbolByFeature(
						editFeature);
				if (sym instanceof PictureMarkerSymbol) {
					PictureMarkerSymbol symbol = (PictureMarkerSymbol) sym;
					symbol.getReversePicture().draw(
							canvas,
							(int) pt.getX()
									- symbol.getReversePicture().getWidth() / 2,
							(int) pt.getY()
									- symbol.getReversePicture().getHeight()
									/ 2, null);

					symbol.getPicture().draw(
							canvas,
							(int) pt.getX() - symbol.getPicture().getWidth()
									/ 2,
							(int) pt.getY() - symbol.getPicture().getHeight()
									/ 2, null);
				} else {
					canvas.drawRect((float) pt.getX() - 5, (float) pt.getY() - 5, (float) pt.getX() + 5,
							(float) pt.getY() + 5, strokePaint);
				}
				break;
			case 3: // line string
				line = (LineString) currentGeometry;

				for (int i = 0; i < line.getNumPoints(); i++) {
					geomPt = line.getPoint(i);
					displayTransformation.fromMapPoint(geomPt, pt);
					canvas.drawRect((float) pt.getX() - 5, (float) pt.getY() - 5, (float) pt.getX() + 5,
							(float) pt.getY() + 5, strokePaint);
				}

				break;
			case 5: // polygon
				polygon = (Polygon) currentGeometry;
				// Polygon handles cover the exterior ring and then each interior ring. The closing
				// vertex is drawn twice at the same spot.
				ring = (LinearRing) polygon.getExteriorRing();
				for (int i = 0; i < ring.getNumPoints(); i++) {
					geomPt = ring.getPoint(i);
					displayTransformation.fromMapPoint(geomPt, pt);
					canvas.drawRect((float) pt.getX() - 5, (float) pt.getY() - 5, (float) pt.getX() + 5,
							(float) pt.getY() + 5, strokePaint);
				}
				int partNum = polygon.getNumInteriorRing();

				for (int j = 0; j < partNum; j++) {
					ring = (LinearRing) polygon.getInteriorRing(j);
					int nPoints = ring.getNumPoints();

					for (int i = 0; i < nPoints; i++) {
						geomPt = ring.getPoint(i);
						displayTransformation.fromMapPoint(geomPt, pt);
						canvas.drawRect((float) pt.getX() - 5, (float) pt.getY() - 5, (float) pt.getX() + 5,
								(float) pt.getY() + 5, strokePaint);
					}

				}
				break;

			case 8: // multi point
				mPoint = (MultiPoint) currentGeometry;
				int count = mPoint.getNumGeometries();
				Point p;
				for (int i = 0; i < count; i++) {
					p = (Point) mPoint.getGeometry(i);
					displayTransformation.fromMapPoint(p, pt);
					canvas.drawRect((float) pt.getX() - 5, (float) pt.getY() - 5, (float) pt.getX() + 5,
							(float) pt.getY() + 5, strokePaint);
				}

				break;
			case 12: // multi line string
				MultiLineString mLine = (MultiLineString) currentGeometry;
				count = mLine.getNumGeometries();

				for (int c = 0; c < count; c++) {
					line = (LineString) mLine.getGeometry(c);

					for (int i = 0; i < line.getNumPoints(); i++) {
						geomPt = line.getPoint(i);
						displayTransformation.fromMapPoint(geomPt, pt);
						canvas.drawRect((float) pt.getX() - 5, (float) pt.getY() - 5, (float) pt.getX() + 5,
								(float) pt.getY() + 5, strokePaint);
					}

				}
				break;
			case 10: // multi polygon
				MultiPolygon mPolygon = (MultiPolygon) currentGeometry;
				count = mPolygon.getNumGeometries();

				for (int c = 0; c < count; c++) {
					polygon = (Polygon) mPolygon.getGeometry(c);
					ring = (LinearRing) polygon.getExteriorRing();
					for (int i = 0; i < ring.getNumPoints(); i++) {
						geomPt = ring.getPoint(i);
						displayTransformation.fromMapPoint(geomPt, pt);
						canvas.drawRect((float) pt.getX() - 5, (float) pt.getY() - 5, (float) pt.getX() + 5,
								(float) pt.getY() + 5, strokePaint);
					}
					partNum = polygon.getNumInteriorRing();

					for (int j = 0; j < partNum; j++) {
						ring = (LinearRing) polygon.getInteriorRing(j);
						int nPoints = ring.getNumPoints();

						for (int i = 0; i < nPoints; i++) {
							geomPt = ring.getPoint(i);
							displayTransformation.fromMapPoint(geomPt, pt);
							canvas.drawRect((float) pt.getX() - 5, (float) pt.getY() - 5, (float) pt.getX() + 5,
									(float) pt.getY() + 5, strokePaint);
						}

					}
				}
				break;
			}

		}

		// The cursor and rubber-band lines appear only in move-node mode while editing.
		if (editing && this.toolType == this.Type_MoveNode) {
			strokePaint.setColor(Color.RED);

			// vertexIndex -1 means a point, which has no neighbours to connect.
			if (vertexIndex != -1) {
				strokePaint.setPathEffect(dashEffect);
				canvas.drawLine(screenX, screenY, prevScreenX, prevScreenY,
						strokePaint);
				// At an end vertex only the line to prevScreenX/prevScreenY is drawn, because
				// nextScreenX/nextScreenY may be stale.
				if (!atLineEnd)
					canvas.drawLine(screenX, screenY, nextScreenX, nextScreenY,
							strokePaint);
				strokePaint.setPathEffect(null);

			}

			ISymbol tmpsym = editLayer.getRenderer().getSymbolByFeature(
					editFeature);
			if (tmpsym instanceof IPictureMarkerSymbol) {
				IPictureMarkerSymbol symbol = (IPictureMarkerSymbol) tmpsym;
				symbol.getPicture().draw(
						canvas,
						screenX - symbol.getPicture().getWidth() / 2,
						screenY - symbol.getPicture().getHeight() / 2, null);
			} else {
				canvas.drawRect(screenX - 5, screenY - 5, screenX + 5, screenY
						+ 5, strokePaint);
			}

			strokePaint.setColor(Color.BLACK);
		}
		
		if (selectorActive)
			selector.draw(canvas);

		if (snapManager != null) {
			if (snapVisible) {
				snapManager.draw(canvas, strokePaint);

				// Restores STROKE after the handle drawing switched to FILL, so the circle of
				// radius 10 and its 10-pixel cross are drawn as outlines.
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setColor(Color.RED);
				canvas.drawCircle(snapScreenX, snapScreenY, 10, strokePaint);
				canvas.drawLine(snapScreenX - 5, snapScreenY, snapScreenX + 5,
						snapScreenY, strokePaint);
				canvas.drawLine(snapScreenX, snapScreenY - 5, snapScreenX,
						snapScreenY + 5, strokePaint);
			}
		}
	}

	/**
	 * While editing, each D-pad press moves the cursor by one pixel and repaints. While editing it
	 * returns false for every key, whether or not the key was used; it returns true when not
	 * editing.
	 */
	public boolean keyPressed(int keyCode) {
		if (selectorActive)
			selector.keyPressed(keyCode);

		if (editing) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				screenY--;

				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				screenY++;

				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				screenX--;

				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				screenX++;
				break;

			default:
				return false;
			}

			mapControl.repaint();
			return false;
		}

		return true;
	}

	/**
	 * Always installs a new SnapManager initialised against this map control, dropping any earlier
	 * one.
	 */
	public void openSnap() {
		if (snapManager != null)
			snapManager = null;

		snapManager = new SnapManager();
		snapManager.init(mapControl);

		mapControl.repaint();
	}

	/**
	 * During an edit with the pointer down, Type_Move offsets every clone by the map-space
	 * distance between this event and the previous one. Other modes shift the cursor by the screen
	 * delta; a drag from (100,200) to (104,197) changes screenX by +4 and screenY by -3.
	 */
	public void pointerDragged(int screenX, int screenY, int pointerCount,
			int pointerId) {
		if (selectorActive)
			selector.pointerDragged(screenX, screenY, pointerCount, pointerId);

		if (editing && pointerDown) {

			if (toolType == this.Type_Move && editedFeatures.size() > 0) {
				Point curPos = new Point();
				displayTransformation.toMapPoint(screenX, screenY, curPos);
				Point prePos = new Point();
				displayTransformation.toMapPoint(lastPointerX, lastPointerY,
						prePos);
				double dx = curPos.getX() - prePos.getX();
				double dy = curPos.getY() - prePos.getY();
				
				int l = editedFeatures.size();
				for( int i = 0; i < l; i++ )
					((IFeature) editedFeatures.get(i)).getShape().offset(dx,
							dy);
			} else {
				this.screenX += screenX - lastPointerX;
				this.screenY += screenY - lastPointerY;
			}
			// The previous position is updated after each event so every delta counts only the
			// latest movement.
			lastPointerX = screenX;
			lastPointerY = screenY;

			mapControl.repaint();
		}

		// Snapping is previewed only while the selector is inactive. It tests the cursor position,
		// not the raw pointer, and shows the marker at the snapped point's screen position.
		if (snapManager != null && !selectorActive) {
			Point mapPt = snapManager.getSnap(this.screenX, this.screenY);
			if (mapPt != null) {
				Point pt = new Point();
				displayTransformation.fromMapPoint(mapPt, pt);
				snapScreenX = (float) pt.getX();
				snapScreenY = (float) pt.getY();

				snapVisible = true;
				return;
			} else
				snapVisible = false;
		}
	}

	public void pointerPressed(int screenX, int screenY, int pointerCount,
			int pointerId) {
		if (selectorActive)
			selector.pointerPressed(screenX, screenY, pointerCount, pointerId);

		// The press position is the baseline for the first drag delta.
		lastPointerX = screenX;
		lastPointerY = screenY;

		Point currentPoint = new Point();
		displayTransformation.toMapPoint(screenX, screenY, currentPoint);
		pointerDown = true;
	}

	/**
	 * Decides what a release means. During an edit it commits through submit. Otherwise the
	 * selector gets the release, and with a selected geometry the selector position is hit-tested
	 * for a vertex or, in add-node mode, a segment. A tap that hits nothing takes the selector's
	 * current selection.
	 */
	public void pointerReleased(int screenX, int screenY, int pointerCount,
			int pointerId) {
		pointerDown = false;
		snapVisible = false;
		if (editing) {
			submit();
			return;
		} else {
			if (selectorActive)
				selector.pointerReleased(screenX, screenY, pointerCount, pointerId);
		}

		if (currentGeometry != null && !editing) {
			boolean hitted = false;
			Point pnt = new Point();
			// Hit tests use the selector's position, not the release coordinates.
			Point currentPoint = new Point(selector.getX(), selector.getY());

			byte gtype = currentGeometry.getGeometryType();
			IPoint geomPt;
			LineString line;
			Polygon polygon;
			LinearRing ring;
			MultiPoint mPoint;

			// Every mode except add-node tests the vertex handles. The first vertex whose screen
			// position touches the selector position wins.
			if (this.toolType != this.Type_AddNode) {
				switch (gtype) {

				case 1: // point
					displayTransformation.fromMapPoint((Point) currentGeometry,
							pnt);
					if (pnt.touches(currentPoint)) {
						this.screenX = (int) pnt.getX();
						this.screenY = (int) pnt.getY();
						// geometryIndex 0 with vertexIndex -1 tells action to move the point
						// itself.
						geometryIndex = 0;
						vertexIndex = -1;
						hitted = true;
					}
					break;

				case 3: // line string
					line = (LineString) currentGeometry;
					for (int i = 0; i < line.getNumPoints(); i++) {
						geomPt = line.getPoint(i);
						displayTransformation.fromMapPoint(geomPt, pnt);
						if (pnt.touches(currentPoint)) {
							this.screenX = (int) pnt.getX();
							this.screenY = (int) pnt.getY();
							geometryIndex = 0;
							vertexIndex = i;
							// Picks the neighbours for the rubber-band lines. Vertex 0 uses vertex
							// 1, the last vertex uses the second-to-last, and inner vertices use
							// both neighbours. A line therefore needs at least two points.
							if (i == 0) {
								displayTransformation.fromMapPoint(line
										.getPoint(1), pnt);
								prevScreenX = (int) pnt.getX();
								prevScreenY = (int) pnt.getY();
								atLineEnd = true;
							} else if (i == line.getNumPoints() - 1) {
								displayTransformation.fromMapPoint(line
										.getPoint(line.getNumPoints() - 2), pnt);
								prevScreenX = (int) pnt.getX();
								prevScreenY = (int) pnt.getY();
								atLineEnd = true;
							} else {
								displayTransformation.fromMapPoint(line
										.getPoint(i - 1), pnt);
								prevScreenX = (int) pnt.getX();
								prevScreenY = (int) pnt.getY();
								displayTransformation.fromMapPoint(line
										.getPoint(i + 1), pnt);
								nextScreenX = (int) pnt.getX();
								nextScreenY = (int) pnt.getY();
								atLineEnd = false;
							}

							hitted = true;
							break;
						}
					}
					break;

				case 5: // polygon
					polygon = (Polygon) currentGeometry;
					ring = (LinearRing) polygon.getExteriorRing();
					for (int i = 0; i < ring.getNumPoints(); i++) {
						geomPt = ring.getPoint(i);
						displayTransformation.fromMapPoint(geomPt, pnt);
						if (pnt.touches(currentPoint)) {
							this.screenX = (int) pnt.getX();
							this.screenY = (int) pnt.getY();
							geometryIndex = 0;
							// Records which ring was hit so action and delete-node can find it
							// again.
							partIndex = 0;
							vertexIndex = i;
							if (i == 0) {
								displayTransformation.fromMapPoint(ring
										.getPoint(1), pnt);
								prevScreenX = (int) pnt.getX();
								prevScreenY = (int) pnt.getY();
								atLineEnd = true;
							} else if (i == ring.getNumPoints() - 1) {
								displayTransformation.fromMapPoint(ring
										.getPoint(ring.getNumPoints() - 2), pnt);
								prevScreenX = (int) pnt.getX();
								prevScreenY = (int) pnt.getY();
								atLineEnd = true;
							} else {
								displayTransformation.fromMapPoint(ring
										.getPoint(i - 1), pnt);
								prevScreenX = (int) pnt.getX();
								prevScreenY = (int) pnt.getY();
								displayTransformation.fromMapPoint(ring
										.getPoint(i + 1), pnt);
								nextScreenX = (int) pnt.getX();
								nextScreenY = (int) pnt.getY();
								atLineEnd = false;
							}

							hitted = true;
							break;
						}
					}
					// Interior rings are searched only when no exterior vertex was hit; the flag
					// is reset for each ring.
					if (!hitted) {
						int partNum = polygon.getNumInteriorRing();
						for (int j = 0; j < partNum; j++) {
							ring = (LinearRing) polygon.getInteriorRing(j);
							hitted = false;
							for (int i = 0; i < ring.getNumPoints(); i++) {
								geomPt = ring.getPoint(i);
								displayTransformation.fromMapPoint(geomPt, pnt);
								if (pnt.touches(currentPoint)) {
									this.screenX = (int) pnt.getX();
									this.screenY = (int) pnt.getY();
									geometryIndex = 0;
									partIndex = j + 1;
									vertexIndex = i;
									if (i == 0) {
										displayTransformation.fromMapPoint(ring
												.getPoint(1), pnt);
										prevScreenX = (int) pnt.getX();
										prevScreenY = (int) pnt.getY();
										atLineEnd = true;
									} else if (i == ring.getNumPoints() - 1) {
										displayTransformation
												.fromMapPoint(ring
														.getPoint(ring
																.getNumPoints() - 2),
														pnt);
										prevScreenX = (int) pnt.getX();
										prevScreenY = (int) pnt.getY();
										atLineEnd = true;
									} else {
										displayTransformation.fromMapPoint(ring
												.getPoint(i - 1), pnt);
										prevScreenX = (int) pnt.getX();
										prevScreenY = (int) pnt.getY();
										displayTransformation.fromMapPoint(ring
												.getPoint(i + 1), pnt);
										nextScreenX = (int) pnt.getX();
										nextScreenY = (int) pnt.getY();
										atLineEnd = false;
									}

									hitted = true;
									break;
								}
							}
							if (hitted)
								break;
						}
					}
					break;
				case 8: // multi point
					mPoint = (MultiPoint) currentGeometry;
					int count = mPoint.getNumGeometries();
					for (int i = 0; i < count; i++) {
						displayTransformation.fromMapPoint((Point) mPoint
								.getGeometry(i), pnt);
						if (pnt.touches(currentPoint)) {
							this.screenX = (int) pnt.getX();
							this.screenY = (int) pnt.getY();
							// A multipoint member is moved whole, so vertexIndex is -1 and only
							// geometryIndex picks the member.
							geometryIndex = i;
							vertexIndex = -1;
							hitted = true;
							break;
						}
					}
					break;
				case 12: // multi line string
					MultiLineString mLine = (MultiLineString) currentGeometry;
					count = mLine.getNumGeometries();
					for (int c = 0; c < count; c++) {
						line = (LineString) mLine.getGeometry(c);
						for (int i = 0; i < line.getNumPoints(); i++) {
							geomPt = line.getPoint(i);
							displayTransformation.fromMapPoint(geomPt, pnt);
							if (pnt.touches(currentPoint)) {
								this.screenX = (int) pnt.getX();
								this.screenY = (int) pnt.getY();
								geometryIndex = c;
								vertexIndex = i;
								if (i == 0) {
									displayTransformation.fromMapPoint(line
											.getPoint(1), pnt);
									prevScreenX = (int) pnt.getX();
									prevScreenY = (int) pnt.getY();
									atLineEnd = true;
								} else if (i == line.getNumPoints() - 1) {
									displayTransformation.fromMapPoint(line
											.getPoint(line.getNumPoints() - 2),
											pnt);
									prevScreenX = (int) pnt.getX();
									prevScreenY = (int) pnt.getY();
									atLineEnd = true;
								} else {
									displayTransformation.fromMapPoint(line
											.getPoint(i - 1), pnt);
									prevScreenX = (int) pnt.getX();
									prevScreenY = (int) pnt.getY();
									displayTransformation.fromMapPoint(line
											.getPoint(i + 1), pnt);
									nextScreenX = (int) pnt.getX();
									nextScreenY = (int) pnt.getY();
									atLineEnd = false;
								}

								hitted = true;
								break;
							}
						}
						if (hitted)
							break;
					}
					break;
				case 10: // multi polygon
					MultiPolygon mPolygon = (MultiPolygon) currentGeometry;
					count = mPolygon.getNumGeometries();
					for (int c = 0; c < count; c++) {
						polygon = (Polygon) mPolygon.getGeometry(c);
						ring = (LinearRing) polygon.getExteriorRing();
						// Reset for each member polygon, so the break after each ring search
						// reflects only that polygon.
						hitted = false;
						for (int i = 0; i < ring.getNumPoints(); i++) {
							geomPt = ring.getPoint(i);
							displayTransformation.fromMapPoint(geomPt, pnt);
							if (pnt.touches(currentPoint)) {
								this.screenX = (int) pnt.getX();
								this.screenY = (int) pnt.getY();
								geometryIndex = c;
								partIndex = 0;
								vertexIndex = i;
								if (i == 0) {
									displayTransformation.fromMapPoint(ring
											.getPoint(1), pnt);
									prevScreenX = (int) pnt.getX();
									prevScreenY = (int) pnt.getY();
									atLineEnd = true;
								} else if (i == ring.getNumPoints() - 1) {
									displayTransformation.fromMapPoint(ring
											.getPoint(ring.getNumPoints() - 2),
											pnt);
									prevScreenX = (int) pnt.getX();
									prevScreenY = (int) pnt.getY();
									atLineEnd = true;
								} else {
									displayTransformation.fromMapPoint(ring
											.getPoint(i - 1), pnt);
									prevScreenX = (int) pnt.getX();
									prevScreenY = (int) pnt.getY();
									displayTransformation.fromMapPoint(ring
											.getPoint(i + 1), pnt);
									nextScreenX = (int) pnt.getX();
									nextScreenY = (int) pnt.getY();
									atLineEnd = false;
								}

								hitted = true;
								break;
							}
						}
						if (hitted)
							break;

						int partNum = polygon.getNumInteriorRing();
						for (int j = 0; j < partNum; j++) {
							ring = (LinearRing) polygon.getInteriorRing(j);
							hitted = false;
							for (int i = 0; i < ring.getNumPoints(); i++) {
								geomPt = ring.getPoint(i);
								displayTransformation.fromMapPoint(geomPt, pnt);
								if (pnt.touches(currentPoint)) {
									this.screenX = (int) pnt.getX();
									this.screenY = (int) pnt.getY();
									geometryIndex = c;
									partIndex = j + 1;
									vertexIndex = i;
									if (i == 0) {
										displayTransformation.fromMapPoint(ring
												.getPoint(1), pnt);
										prevScreenX = (int) pnt.getX();
										prevScreenY = (int) pnt.getY();
										atLineEnd = true;
									} else if (i == ring.getNumPoints() - 1) {
										displayTransformation
												.fromMapPoint(ring
														.getPoint(ring
																.getNumPoints() - 2),
														pnt);
										prevScreenX = (int) pnt.getX();
										prevScreenY = (int) pnt.getY();
										atLineEnd = true;
									} else {
										displayTransformation.fromMapPoint(ring
												.getPoint(i - 1), pnt);
										prevScreenX = (int) pnt.getX();
										prevScreenY = (int) pnt.getY();
										displayTransformation.fromMapPoint(ring
												.getPoint(i + 1), pnt);
										nextScreenX = (int) pnt.getX();
										nextScreenY = (int) pnt.getY();
										atLineEnd = false;
									}

									hitted = true;
									break;
								}
							}
							if (hitted)
								break;
						}
						if (hitted)
							break;
					}
					break;
				}
			} else {

				// Add-node works on a clone. It finds the first line or ring whose screen-space
				// outline touches the selector position and inserts the nearest point on it. When
				// one is near, the change is written at once; point types have no case and nothing
				// is inserted.
				if (editFeature != null) {
					IFeature tmpFeature = editFeature.clone(true, false);
					IGeometry geom = tmpFeature.getShape();
					gtype = geom.getGeometryType();
					boolean isNear = false;
					switch (gtype) {
					case 3: // line string
						line = (LineString) geom;
						if (isNearLine(selector.getX(), selector.getY(), line)) {
							isNear = true;
							insertNearestPoint(selector.getX(), selector.getY(),
									line);
						}
						break;
					case 5: // polygon
						polygon = (Polygon) geom;
						ring = (LinearRing) polygon.getExteriorRing();
						if (isNearLine(selector.getX(), selector.getY(), ring)) {
							isNear = true;
							insertNearestPoint(selector.getX(), selector.getY(),
									ring);
						} else if (polygon.getNumInteriorRing() > 0) {
							int partNum = polygon.getNumInteriorRing();
							for (int j = 0; j < partNum; j++) {
								ring = (LinearRing) polygon.getInteriorRing(j);
								if (isNearLine(selector.getX(), selector.getY(),
										ring)) {
									isNear = true;
									insertNearestPoint(selector.getX(), selector
											.getY(), ring);
									break;
								}
							}
						}
						break;
					case 12: // multi line string
						MultiLineString mline = (MultiLineString) geom;
						int count = mline.getNumGeometries();
						for (int j = 0; j < count; j++) {
							line = (LineString) mline.getGeometry(j);
							if (isNearLine(selector.getX(), selector.getY(),
									line)) {
								isNear = true;
								insertNearestPoint(selector.getX(), selector
										.getY(), line);
								break;
							}
						}
						break;
					case 10: // multi polygon
						MultiPolygon mpolygon = (MultiPolygon) geom;
						count = mpolygon.getNumGeometries();
						for (int j = 0; j < count; j++) {
							polygon = (Polygon) mpolygon.getGeometry(j);
							ring = (LinearRing) polygon.getExteriorRing();
							if (isNearLine(selector.getX(), selector.getY(),
									ring)) {
								isNear = true;
								insertNearestPoint(selector.getX(), selector
										.getY(), ring);
								break;
							} else if (polygon.getNumInteriorRing() > 0) {
								int partNum = polygon.getNumInteriorRing();
								for (int n = 0; n < partNum; n++) {
									ring = (LinearRing) polygon.getInteriorRing(n);
									if (isNearLine(selector.getX(), selector
											.getY(), ring)) {
										isNear = true;
										insertNearestPoint(selector.getX(),
												selector.getY(), ring);
										break;
									}
								}
							}
						}
						break;
					}
					// When nothing is near, control falls through with no hit. The selection is
					// then taken from the selector below, so tapping away can select another
					// feature.
					if (isNear) {
						if (editListener != null) {
							newFeature = tmpFeature;
							editListener
									.onUpdateFeature(editFeature, editLayer);
							newFeature = null;
						}

						boolean updated = false;
						if (editLayer != null && editFeature != null)
							updated = editLayer.updateFeature(editFeature,
									tmpFeature, true, false);

						if (updated) {
							editFeature = null;
							editFeature = tmpFeature;
							currentGeometry = geom;
							mapControl.refresh();
						}
	
						// Add-node never enters editing, and the selector stays active so the next
						// tap can add another vertex.
						selectorActive = true;
	
						editing = false;
						return;
					}
				}
			}

			// In move-node mode a hit starts the move. The selector turns off, and later drags
			// move the cursor until the next release commits through submit.
			if (hitted) {
				if (this.toolType == this.Type_MoveNode) {
					selectorActive = false;
					editing = true;
					mapControl.repaint();
					return;
				} else if (this.toolType == this.Type_DeleteNode) {
					// Delete-node removes the hit vertex from a clone and writes it at once, with
					// no editing phase.
					IFeature tmpFeature = editFeature.clone(true, false);
					IGeometry geom = tmpFeature.getShape();
					gtype = geom.getGeometryType();
					switch (gtype) {
					case 3: // line string
						line = (LineString) geom;
						line.removePoint(vertexIndex);
						break;
					case 5: // polygon
						polygon = (Polygon) geom;
						if (partIndex == 0)
							ring = (LinearRing) polygon.getExteriorRing();
						else
							ring = (LinearRing) polygon
									.getInteriorRing(partIndex - 1);

						// The first and last vertex are the same closing point: the first goes,
						// and the new first closes the ring.
						if (vertexIndex == 0 || vertexIndex == ring.getNumPoints() - 1) {
							ring.removePoint(0);
							// For example, ring A,B,C,D,A with index 0 removed leaves B,C,D,A, and
							// the last point is then overwritten with B, giving B,C,D,B.
							ring.setPoint(ring.getNumPoints() - 1, ring.getPoint(0));
						} else
							ring.removePoint(vertexIndex);
						break;
					case 12: // multi line string
						MultiLineString mLine = (MultiLineString) geom;
						line = (LineString) mLine.getGeometry(geometryIndex);
						line.removePoint(vertexIndex);
						break;
					case 10: // multi polygon
						MultiPolygon mPolygon = (MultiPolygon) geom;
						polygon = (Polygon) mPolygon.getGeometry(geometryIndex);
						if (partIndex == 0)
							ring = (LinearRing) polygon.getExteriorRing();
						else
							ring = (LinearRing) polygon
									.getInteriorRing(partIndex - 1);

						// The first and last vertex are the same closing point: the first goes,
						// and the new first closes the ring.
						if (vertexIndex == 0 || vertexIndex == ring.getNumPoints() - 1) {
							ring.removePoint(0);
							ring.setPoint(ring.getNumPoints() - 1, ring.getPoint(0));
						} else
							ring.removePoint(vertexIndex);
						break;
					default:
						editing = false;
						return;
					}
					if (editListener != null) {
						newFeature = tmpFeature;
						editListener.onUpdateFeature(editFeature, editLayer);
						newFeature = null;
					}

					boolean updated = false;
					if (editLayer != null && editFeature != null)
						updated = editLayer.updateFeature(editFeature, tmpFeature,
								true, false);

					if (updated) {
						editFeature = null;
						editFeature = tmpFeature;
						currentGeometry = geom;
						mapControl.refresh();
					}
				}
				
				// A hit in any mode ends here, so it never replaces the selection.
				return;
			}
		}

		if (editing)
			return;

		// With no hit, the selector's selection replaces the current one. The selected layer is
		// cast to ShapefileLayer.
		if (selectorActive) {
			editFeature = selector.getSelectedFeature();
			currentGeometry = (editFeature != null) ? editFeature.getShape()
					: null;
					
					editLayer = (ShapefileLayer) selector.getSelectedLayer();
					originalFeatures = selector.getSelectedFeatures();
					editLayers = selector.getSelectedLayers();
					

			if (editFeature != null && editLayer != null) {
				// adding or deleting nodes does not apply to point geometries
				if ((this.toolType == Type_AddNode || this.toolType == Type_DeleteNode) 
						&& (this.editFeature.getShape().getGeometryType() == 1 || this.editFeature.getShape().getGeometryType() == 8)) {
					editFeature = null;
					this.editLayer = null;
					currentGeometry = null;
					return;
				}
				
				currentGeometry = this.editFeature.getShape();

				// A single point goes straight into editing with the cursor at its screen
				// position, so the next drag moves it without a separate vertex tap.
				if (currentGeometry.getGeometryType() == 1) {
					Point geomPt = (Point) currentGeometry;
					Point pt = new Point();

					displayTransformation.fromMapPoint(geomPt, pt);
					this.screenX = (int) pt.getX();
					this.screenY = (int) pt.getY();
					geometryIndex = 0;
					vertexIndex = -1;

					editing = true;
					selectorActive = false;
				}

				mapControl.repaint();
				return;
			}else{
				editedFeatures.clear();
				int l = originalFeatures.size();
				if( l > 0 ){
					Vector geoms = new Vector();
					editSymbols.clear();
					for( int i = 0; i < l; i++ ){
						editedFeatures.add(((IFeature)originalFeatures.get(i)).clone(true, false));
						geoms.add(((IFeature)originalFeatures.get(i)).getShape());
						editSymbols.add(((IFeatureLayer)editLayers.get(i)).getRenderer().getSymbolByFeature((IFeature)originalFeatures.get(i)));
					}
					mapControl.flashFeatures(geoms, editSymbols, -1);
					editing = true;
					selectorActive = false;
				} else
					mapControl.repaint();
			}
		}
	}

	/**
	 * Only drops the current selection and returns false; no redo happens here.
	 */
	public boolean redo() {
		unSelect();

		return false;
	}

	/**
	 * Selects a feature from code, with the same effect as a tap-selection of one feature,
	 * including putting a point straight into editing. Unlike tap selection, the tool type is not
	 * checked here.
	 */
	public void setEditFeature(ShapefileLayer feaLayer, IFeature feature) {
		this.editFeature = feature;
		this.editLayer = feaLayer;
		if (editFeature != null && editLayer != null) {
			currentGeometry = editFeature.getShape();

			if (currentGeometry.getGeometryType() == 1) {
				Point geomPt = (Point) currentGeometry;
				Point pt = new Point();

				displayTransformation.fromMapPoint(geomPt, pt);
				this.screenX = (int) pt.getX();
				this.screenY = (int) pt.getY();
				geometryIndex = 0;
				vertexIndex = -1;

				editing = true;
				selectorActive = false;
			}

			mapControl.repaint();
			return;
		}
	}

	public void setListener(IEditListener listener) {
		this.editListener = listener;
	}

	/**
	 * Sets the mode. Add-node and delete-node close multi-selection and snapping. Type_Move clears
	 * the single selection and opens multi-selection. Move-node closes multi-selection but keeps
	 * snapping. Other values are only stored.
	 */
	public void setType(int toolType) {
		this.toolType = toolType;
		switch (toolType) {
		case Type_AddNode:
			selector.closeMultipleSelection();
			closeSnap();
			break;
		case Type_Move:
			editFeature = null;
			editLayer = null;
			currentGeometry = null;
			selector.openMultipleSelection(0);
			break;
		case Type_DeleteNode:
			selector.closeMultipleSelection();
			closeSnap();
			break;
		case Type_MoveNode:
			selector.closeMultipleSelection();
			break;
		}
	}

	/**
	 * Clears pointerDown before action so draw stops painting the dragged group, then resets the
	 * selector for the next tap.
	 */
	public void submit() {
		pointerDown = false;
		action();
		selector.reset();
	}

	/**
	 * Returns false and changes nothing when no geometry is selected. Otherwise it ends any edit,
	 * drops the selection, re-enables the selector and repaints; editedFeatures is left as it is.
	 */
	public boolean unSelect() {
		if (currentGeometry == null)
			return false;
		else {
			editing = false;
			selectorActive = true;
			currentGeometry = null;
			editFeature = null;
			mapControl.repaint();

			return true;
		}
	}

	/**
	 * Only drops the current selection and returns false; no undo happens here.
	 */
	public boolean undo() {
		unSelect();

		return false;
	}

}
