/*
 * Snaps a screen position to a feature vertex and highlights the hit. init must run first, because
 * it supplies the map control and caches the display transformation that getSnap and draw both
 * use. getSnap scans visible, selectable feature layers and returns the first vertex whose screen
 * position touches the given position. It leaves the hit's layer, feature and geometry in fields
 * for the getters and for draw, which marks every vertex of that geometry with a green dot, or
 * draws nothing after a miss.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;

/** 控件鼠标点捕捉类*/
public class SnapManager {
	/**
	 * Map-to-screen transformation cached by init; null until init runs.
	 */
	private IDisplayTransformation displayTransformation;
	private MapControl mapControl;
	/**
	 * Layer of the last hit; getSnap also sets it to each layer it scans and clears it if nothing
	 * matches.
	 */
	private ILayer snapLayer;
	/**
	 * Feature of the last hit; null after a miss or before any getSnap call.
	 */
	private IFeature snapFeature;
	/**
	 * Whole geometry of the feature holding the last hit; draw does nothing while it is null.
	 */
	private IGeometry snapGeometry=null;

	/**
	 * Puts a filled circle of radius 4 at the screen position of each vertex of the snapped
	 * geometry, interior polygon rings included. Only the pen's style is restored afterwards, so
	 * the pen stays green. Geometry type codes other than the six handled draw nothing.
	 */
	public void draw(Canvas canvas, Paint pen) {	
		if(snapGeometry==null)return;
		pen.setColor(Color.GREEN);
		Paint.Style cs=pen.getStyle();
		pen.setStyle(Paint.Style.FILL);			
		// Reused as the output of fromMapPoint for each converted vertex.
		Point displayPoint=new Point();
		switch (snapGeometry.getGeometryType()) {
		case 1: { // point
			Point pt=(Point)snapGeometry;				
			displayTransformation.fromMapPoint(pt, displayPoint);
			canvas.drawCircle((float)displayPoint.getX(),(float)displayPoint.getY(), 4.0f, pen);
		} break;
		case 8: { // multipoint
			MultiPoint multiPoint = (MultiPoint)snapGeometry;
			int pointNum = multiPoint.getNumGeometries();
			for(int j=0;j<pointNum;j++){
				Point point = (Point)multiPoint.getGeometry(j);
				displayTransformation.fromMapPoint(point, displayPoint);
				canvas.drawCircle((float)displayPoint.getX(),(float)displayPoint.getY(), 4.0f, pen);
			}
		} break;
		case 3: { // line string
			LineString lineString=(LineString)snapGeometry;				
			int pointNum=lineString.getNumPoints();
			for(int j=0;j<pointNum;j++){
				Point pt=(Point)lineString.getPoint(j);
				displayTransformation.fromMapPoint(pt, displayPoint);
				canvas.drawCircle((float)displayPoint.getX(),(float)displayPoint.getY(), 4.0f, pen);
			}
		} break;
		case 12: { // multi line string
			MultiLineString multiLine = (MultiLineString)snapGeometry;
			int lineNum = multiLine.getNumGeometries();
			for (int j = 0; j < lineNum; j++) {
				LineString line = (LineString)multiLine.getGeometry(j);
				int pointNum=line.getNumPoints();
				for(int k=0;k<pointNum;k++){
					Point pt=(Point)line.getPoint(k);
					displayTransformation.fromMapPoint(pt, displayPoint);
					canvas.drawCircle((float)displayPoint.getX(),(float)displayPoint.getY(), 4.0f, pen);
				}
			}					
		} break;
		case 5: { // polygon
			Polygon polygon =(Polygon)snapGeometry;
			//获得外环所有的点
			LinearRing exteriorRing=(LinearRing)polygon.getExteriorRing();
			int pointNum=exteriorRing.getNumPoints();
			for(int j=0;j<pointNum;j++){
				Point pt=(Point)exteriorRing.getPoint(j);
				displayTransformation.fromMapPoint(pt, displayPoint);
				canvas.drawCircle((float)displayPoint.getX(),(float)displayPoint.getY(), 4.0f, pen);
			}
			//获得内环所有的点
			int inRingNum=polygon.getNumInteriorRing();
			for(int k=0;k<inRingNum;k++){
				LinearRing inRing=(LinearRing)polygon.getInteriorRing(k);
				pointNum=inRing.getNumPoints();
				for(int j=0;j<pointNum;j++){
					Point pt=(Point)inRing.getPoint(j);
					displayTransformation.fromMapPoint(pt, displayPoint);
					canvas.drawCircle((float)displayPoint.getX(),(float)displayPoint.getY(), 4.0f, pen);
				}
			}
		} break;
		case 10: { // multipolygon
			MultiPolygon multiPolygon =(MultiPolygon)snapGeometry; 
			int polygonNum=multiPolygon.getNumGeometries();
			for(int k=0;k<polygonNum;k++){
				Polygon polygon=(Polygon)multiPolygon.getGeometry(k);
				//获得外环所有的点
				LinearRing exteriorRing=(LinearRing)polygon.getExteriorRing();
				int pointNum=exteriorRing.getNumPoints();
				for(int j=0;j<pointNum;j++){
					Point pt=(Point)exteriorRing.getPoint(j);
					displayTransformation.fromMapPoint(pt, displayPoint);
					canvas.drawCircle((float)displayPoint.getX(),(float)displayPoint.getY(), 4.0f, pen);
				}
				//获得内环所有的点
				int inRingNum=polygon.getNumInteriorRing();
				for(int m=0;m<inRingNum;m++){
					LinearRing inRing=(LinearRing)polygon.getInteriorRing(m);
					pointNum=inRing.getNumPoints();
					for(int j=0;j<pointNum;j++){
						Point pt=(Point)inRing.getPoint(j);
						displayTransformation.fromMapPoint(pt, displayPoint);
						canvas.drawCircle((float)displayPoint.getX(),(float)displayPoint.getY(), 4.0f, pen);
					}
				}
			}						
		} break;
		default:
			break;
		}
		// Restores the caller's style on every branch, the default one included.
		pen.setStyle(cs);
	}

	/**
	 * Returns the first matching vertex in map coordinates, or null. Search order decides which
	 * vertex wins when several touch: layer index, then feature index, then part, then exterior
	 * ring before interior rings, then vertex index. Each call clears the previous result first,
	 * so a miss leaves layer, feature and geometry all null.
	 */
	public Point getSnap(int posX, int posY) {
		snapLayer =null;
		snapFeature =null;
		// The test point is in screen coordinates; each vertex is converted to screen space before
		// the touches test, so matching happens on screen, not on the map.
		Point snapPoint = new Point(posX, posY);
		IMap map=mapControl.getMap();
		int layerCount=map.getLayerCount();
		Point pt;
		Point displayPoint =new Point();
		snapGeometry=null;
		for(int i = 0; i <layerCount ; i++){
			ILayer layer=map.getLayer(i);
			// Layers that are not feature layers, are hidden or are not selectable are skipped.
			if(layer instanceof IFeatureLayer){
				if(!layer.getVisible())continue;
				IFeatureLayer featureLayer=(IFeatureLayer)layer;
				if(!featureLayer.getSelectable())continue;
				// Set before any vertex is tested, so on a hit it names the layer that holds the
				// vertex.
				snapLayer=layer;
				IFeatureClass featureClass=featureLayer.getFeatureClass();
				int featureNum=featureClass.getFeatureCount();
				IGeometry geometry;
				// Shape type 1 covers points and multipoints, 3 lines and multilines, and 5
				// polygons and multipolygons. Each branch checks the multi form with instanceof
				// and casts anything else to the single form; other shape types are skipped.
				switch (featureClass.getShapeType()) {
				//点状要素
				case 1: {
					IFeature feature;
					for(int j=0; j < featureNum; j++){
						feature=featureClass.getFeature(j);
						geometry = feature.getShape();
						// Set for every feature tried, so when a vertex matches it already holds
						// that feature's whole geometry for draw.
						snapGeometry=geometry;
						if(geometry instanceof MultiPoint){							
							MultiPoint multiPoint = (MultiPoint)geometry;
							int pointNum = multiPoint.getNumGeometries();
							for(int k=0;k<pointNum;k++){
								pt = (Point)multiPoint.getGeometry(k);
								displayTransformation.fromMapPoint(pt, displayPoint);
								if(displayPoint.touches(snapPoint)){
									snapFeature =featureClass.getFeature(j);
									// Hands back the map-coordinate vertex rather than its screen
									// position.
									return pt;
								}
							}					
						}else{
							pt=(Point)geometry;
							displayTransformation.fromMapPoint(pt, displayPoint);
							if(displayPoint.touches(snapPoint)){
								snapFeature =featureClass.getFeature(j);
								return pt;
							}
						}
					}
				} break;
				//线状要素
				case 3:{
					IFeature feature;
					for(int j=0; j < featureNum; j++){
						feature=featureClass.getFeature(j);
						geometry = feature.getShape();						
						snapGeometry=geometry;
						if(geometry instanceof MultiLineString){
							MultiLineString multiLine = (MultiLineString)geometry;
							int lineNum = multiLine.getNumGeometries();
							for(int k = 0; k < lineNum; k++){
								LineString line = (LineString)multiLine.getGeometry(k);
								//获得当前线中的点个数
								int pointNum=line.getNumPoints();									
								for(int m=0;m<pointNum;m++){
									pt=(Point)line.getPoint(m);
									displayTransformation.fromMapPoint(pt, displayPoint);
									if(displayPoint.touches(snapPoint)){
										snapFeature =featureClass.getFeature(j);
										return pt;
									}
								}
							}
						}else {
							LineString lineString=(LineString)geometry;
							//获得当前线中的点个数
							int pointNum=lineString.getNumPoints();
							for(int k=0;k<pointNum;k++){
								pt=(Point)lineString.getPoint(k);
								displayTransformation.fromMapPoint(pt, displayPoint);
								if(displayPoint.touches(snapPoint)){
									snapFeature =featureClass.getFeature(j);
									return pt;
								}
							}
						}
					}
				} break;
				//面状要素
				case 5:{
					IFeature feature;
					for(int j=0; j < featureNum; j++){
						feature=featureClass.getFeature(j);
						geometry = feature.getShape();
						snapGeometry=geometry;
						if(geometry  instanceof MultiPolygon){
							MultiPolygon multiPolygon =(MultiPolygon)geometry; 
							int polygonNum=multiPolygon.getNumGeometries();
							for(int k = 0; k < polygonNum; k++){
								// Exterior ring vertices are tried before any interior ring, so a
								// position touching both snaps to the exterior vertex.
								Polygon polygon=(Polygon)multiPolygon.getGeometry(k);
								//获得外环所有的点
								LinearRing exteriorRing=(LinearRing)polygon.getExteriorRing();
								int pointNum=exteriorRing.getNumPoints();
								for(int m=0;m<pointNum;m++){
									pt=(Point)exteriorRing.getPoint(m);
									displayTransformation.fromMapPoint(pt, displayPoint);
									if(displayPoint.touches(snapPoint)){
										snapFeature =featureClass.getFeature(j);
										return pt;
									}
								}
								//获得内环所有的点
								int intRingNum=polygon.getNumInteriorRing();
								for(int m = 0; m < intRingNum; m++){
									LinearRing inRing=(LinearRing)polygon.getInteriorRing(m);
									pointNum=inRing.getNumPoints();
									for(int n=0;n<pointNum;n++){
										pt=(Point)inRing.getPoint(n);
										displayTransformation.fromMapPoint(pt, displayPoint);
										if(displayPoint.touches(snapPoint)){
											snapFeature =featureClass.getFeature(j);
											return pt;
										}
									}
								}
							}
						}else{
							Polygon polygon =(Polygon)geometry;
							//获得外环所有的点
							LinearRing exteriorRing=(LinearRing)polygon.getExteriorRing();
							int pointNum=exteriorRing.getNumPoints();
							for(int m = 0; m < pointNum; m++){
								pt=(Point)exteriorRing.getPoint(m);	
								displayTransformation.fromMapPoint(pt, displayPoint);
								if(displayPoint.touches(snapPoint)){
									snapFeature =featureClass.getFeature(j);
									return pt;
								}
							}
							//获得内环所有的点
							int intringNum=polygon.getNumInteriorRing();
							for(int m = 0; m < intringNum; m++){
								LinearRing inRing=(LinearRing)polygon.getInteriorRing(m);
								pointNum=inRing.getNumPoints();
								for(int n = 0; n < pointNum; n++){
									pt=(Point)inRing.getPoint(n);
									displayTransformation.fromMapPoint(pt, displayPoint);
									if(displayPoint.touches(snapPoint)){
										snapFeature =featureClass.getFeature(j);
										return pt;
									}
								}
							}
						}
					}
				} break;
				default:
					break;
				}
			}
		}
		// Clears what the loop left from the last feature scanned; snapFeature is still null from
		// the start of the call.
		snapGeometry=null;
		snapLayer=null;
		return null;
	}

	/**
	 * Feature that held the last snapped vertex, or null after a miss.
	 */
	public cn.braverex.gridgis.geodatabase.IFeature getSnappedFeature() {
		return snapFeature;
	}

	public ILayer getSnappedLayer() {
		return snapLayer;
	}

	/**
	 * Must run before getSnap or draw; the transformation is read once here, and later calls keep
	 * using that same object.
	 */
	public void init(MapControl mapControl) {		
		this.displayTransformation =mapControl.getDisplay().getDisplayTransformation();
		this.mapControl =mapControl;		
	}
}
