/*
 * Turns a point shapefile layer that has an elevation attribute into input for native contour
 * generation. The Java BeginMakeContour reads each feature's x and y and parses its "elev" or
 * "ELEV" value. It packs these as triples into one array, tracks each axis's minimum and maximum,
 * and fills in a default interval when the interval is zero. It then passes everything to the
 * native BeginMakeContour. MakeContour later returns the lines for one elevation, and
 * EndMakeContour ends the run.
 */
package cn.braverex.contour;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.shapefile.FeatureIterator;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;
import cn.braverex.gridgis.shapefile.ShapefileLayer;

public class ContourMaker {
	public native void BeginMakeContour(double[] points, int size, double xMin, double yMin,
			double zMin, double xMax, double yMax, double zMax, double dimension_x,
			double dimension_y, double interval, double baseContour);

	public native double[] MakeContour(double break_value);

	public native void EndMakeContour();

	public native double getZ(String layerName, double x, double y);
	
	/** 
	 * 初始化本地等值线数据数组
	 * @param layer - [IN] 数据源
	 * @param rows - [IN] 数组的长度
	 * @param cols - [IN] 数组的宽度
	 * @param interval - [IN] 等值线间距
	 * @param baseContour - [IN] 基础等值线高程
	 * @return 高程面的最小/最大值
	 */
	public double[] BeginMakeContour(IShapefileLayer layer, int rows, int cols,
			double interval, double baseContour) {
		IFeatureClass featureClass = null;
		int n = 0;
		// Only these two layer types yield a feature class; for any other layer the method returns
		// null.
		if (layer instanceof ShapefileLayer) {
			featureClass = ((ShapefileLayer) layer).getFeatureClass();
			n = ((ShapefileLayer) layer).getFeatureCount();
		} else if (layer instanceof FixedShapefileLayer) {
			featureClass = ((FixedShapefileLayer) layer).getFeatureClass();
			n = ((FixedShapefileLayer) layer).getFeatureCount();
		}

		// 只处理点图层
		if (featureClass != null
				&& featureClass.getShapeType() == 1) {
			// findField gives -1 when the name is absent, so the lowercase name is tried first and
			// the uppercase one second.
			byte zField = featureClass.findField("elev");

			if (zField == -1) {
				zField = featureClass.findField("ELEV");
			}

			if (zField != -1) {
				FeatureIterator feaIter = new FeatureIterator();
				feaIter.open(layer.getName(), layer
						.getFullExtent(), null);
				IFeature feature = null;
				Point p;
				String elev;
				// Sized from the layer's feature count, with one x, y, z triple per feature.
				double[] points = new double[n * 3];
				int pointIndex = 0;
				double dElev, dxMax, dxMin, dyMax, dyMin, dzMax, dzMin;
				// Starting each minimum at the largest double and each maximum at its negative
				// lets the first feature set both.
				dxMin = dyMin = dzMin = Double.MAX_VALUE;
				dxMax = dyMax = dzMax = -Double.MAX_VALUE;

				while (true) {
					feature = feaIter.next();
					if (feature == null) {
						break;
					} else {
						// Shape type 1 was checked above, so each shape is read as a Point.
						p = (Point) (feature.getShape());
						dElev = p.getX();
						if (dElev < dxMin) {
							dxMin = dElev;
						}
						if (dElev > dxMax) {
							dxMax = dElev;
						}
						points[pointIndex++] = dElev;
						dElev = p.getY();
						if (dElev < dyMin) {
							dyMin = dElev;
						}
						if (dElev > dyMax) {
							dyMax = dElev;
						}
						points[pointIndex++] = dElev;
						elev = feature.getValue(zField);
						// The elevation text is parsed; a non-numeric value throws
						// NumberFormatException.
						dElev = Double.parseDouble(elev);
						if (dElev < dzMin) {
							dzMin = dElev;
						}
						if (dElev > dzMax) {
							dzMax = dElev;
						}
						points[pointIndex++] = dElev;
					}
				}
				feaIter.close();
				// A zero interval becomes a fifth of the larger grid step. For example, x from 0
				// to 100 with 11 cols gives a step of 10, and y from 0 to 60 with 4 rows gives 20,
				// so the interval is 20/5 = 4.
				if (interval == 0) {
					double dxStep = (dxMax - dxMin) / (cols - 1);
					double dyStep = (dyMax - dyMin) / (rows - 1);
					if (dxStep > dyStep) {
						interval = dxStep;
					} else {
						interval = dyStep;
					}
					interval /= 5;
				}
				// cols goes in as dimension_x and rows as dimension_y.
				BeginMakeContour(points, n * 3, dxMin, dyMin, dzMin, dxMax, dyMax, dzMax, cols, rows, interval, baseContour);
				// The caller gets [zMin, zMax] of the parsed elevations.
				double[] ret = new double[2];
				ret[0] = dzMin;
				ret[1] = dzMax;
				return ret;
			}
		}
		return null;
	}
}
