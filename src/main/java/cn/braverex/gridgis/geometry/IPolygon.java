/*
 * An outer ring with holes reached by index, from 0 to getNumInteriorRing minus 1.
 */
package cn.braverex.gridgis.geometry;

public interface IPolygon extends IGeometry {

	ILinearRing getExteriorRing();

	ILinearRing getInteriorRing(int index);

	int getNumInteriorRing();
}
