/*
 * Implemented by Envelope and LineString so callers can copy them through one method.
 */
package cn.braverex.gridgis.geometry;

public interface IClone {

	/**
	 * Returns a deep copy.
	 */
	Object Clone();
}
