/*
 * A callback interface through which an edit to a ShapefileLayer feature is announced, together
 * with the old feature.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;

/**
 * Told of each edit before it is stored; the edit tool's newFeature holds the replacement meanwhile.
 */
public interface IEditListener {

	void onUpdateFeature(IFeature oldFeature, ShapefileLayer layer);
}
