/*
 * Adds to a feature layer what the shapefile layers share: the layer database, the label field,
 * the memory limit and the full extent.
 */
package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;

/**
 * A feature layer whose table lies in the map's layer database.
 */
public interface IShapefileLayer extends IFeatureLayer {

	/**
	 * @return the layer database, which holds a table named as the layer
	 */
	SQLiteDatabase getDatabase();

	/**
	 * @return the field whose text labels the features, or null when they have no label
	 */
	String getNameField();

	/**
	 * @param kilobytes
	 *            the most memory the map's data may take
	 */
	void setMaxMemory(int kilobytes);

	IEnvelope getFullExtent();
}
