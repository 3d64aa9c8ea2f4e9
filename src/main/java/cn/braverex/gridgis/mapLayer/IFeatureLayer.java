/*
 * Extends a layer with its features, renderer, pickability and shape type. The shape codes 1, 3
 * and 5 match the geometry type codes of points, lines and polygons.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

/**
 * A layer of features drawn with a renderer.
 */
public interface IFeatureLayer extends ILayer {

	/**
	 * Called after the labels of a draw in smooth mode.
	 */
	void finalDraw();

	/**
	 * @return the features of the bounds last drawn
	 */
	IFeatureClass getFeatureClass();

	IFeatureRenderer getRenderer();

	/**
	 * @return whether tools may pick the layer's features
	 */
	boolean getSelectable();

	/**
	 * @return 1 point, 3 line or 5 polygon
	 */
	int getShapeType();
}
