/*
 * Callers set a data file and grid indexes, open them with init, then call refreshNodes to fill
 * the per-layer feature classes for the current view. In DataProvider, both setters discard
 * everything read before.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;

/**
 * The source of a map's prebuilt features: a data file and the grid index files over it.
 */
public interface IDataProvider {

	/**
	 * @return the data file, or null when none is set
	 */
	String getDicPath();

	/**
	 * Loads the features lying in the bounds, from the grid index of the zoom, into the feature
	 * classes of the data file's layers.
	 */
	void refreshNodes(IEnvelope bounds, float zoom);

	/**
	 * @param cacheSize
	 *            a data file of at most this many kilobytes is kept in memory whole
	 */
	void setDataSource(String path, int cacheSize);

	/**
	 * @param files
	 *            one grid index file for each zoom range
	 */
	void setGridIndexs(String[] files, float[] minZoom, float[] maxZoom);

	/**
	 * Reads the data file's header and opens the grid index files.
	 * 
	 * @return false when a file is missing or the header cannot be read
	 */
	boolean init();

	/**
	 * Null until init succeeds, and in DataProvider null again after either setter.
	 */
	DataProvider.FileHeader getFileHeader();
}
