/*
 * Declares what callers read from a loaded map: its layers by index, the full extent, distance and
 * map units, fixed zoom levels with a starting index, eagle zoom and size values, label colour,
 * the DicSize and DicIndSize values per file, and the feature selection. A map is started either
 * empty with init or from a file with load, whose returned extent is the one to show.
 */
package cn.braverex.gridgis.gridMap;

import cn.braverex.gridgis.geodatabase.ISet;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.ILayer;

/**
 * A map: its layers, extent, units and the settings read from its map file.
 */
public interface IMap {

	void clearSelection();

	float getDefaultZoom();

	int getDicIndSizePerFile();

	int getDicSizePerFile();

	int getDistanceUnits();

	float getEagleSizeGene();

	float getEagleZoom();

	ISet getFeatureSelection();

	IEnvelope getFullExtent();

	int getLabelColor();

	ILayer getLayer(int index);

	int getLayerCount();

	/**
	 * @return 1 when the map is in longitude and latitude
	 */
	int getMapUnits();

	/**
	 * @return the index in getZooms() of the zoom level the map opens at
	 */
	byte getStartZoomIndex();

	/**
	 * @return the fixed zoom levels (map units a pixel), or null for free zooming
	 */
	float[] getZooms();

	/**
	 * Starts an empty map showing the extent.
	 */
	void init(IEnvelope extent);

	/**
	 * Reads a map file.
	 *
	 * @return the extent to show, or null when the file cannot be read
	 */
	IEnvelope load(String pathName);

	/**
	 * @param modelType
	 *            1 keeps the first layer (getFirstLayer of Map)
	 */
	IEnvelope load(String pathName, int modelType);
}
