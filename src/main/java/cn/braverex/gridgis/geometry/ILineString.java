/*
 * Vertex count and access to vertices by index for polylines.
 */
package cn.braverex.gridgis.geometry;

public interface ILineString extends IGeometry {

	int getNumPoints();

	IPoint getPoint(int index);
}
