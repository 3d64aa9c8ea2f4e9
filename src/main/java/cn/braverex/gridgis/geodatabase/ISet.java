/*
 * A selection set that callers empty in one call.
 */
package cn.braverex.gridgis.geodatabase;

/**
 * A set of selected features.
 */
public interface ISet {

	void removeAll();
}
