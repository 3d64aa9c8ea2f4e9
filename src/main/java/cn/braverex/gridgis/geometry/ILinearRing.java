/*
 * Marks a closed polyline; it adds nothing to ILineString.
 */
package cn.braverex.gridgis.geometry;

public interface ILinearRing extends ILineString {
}
