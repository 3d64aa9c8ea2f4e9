/*
 * The contract shared by all shapes: a type code, bounds, an explicit bounds recompute after
 * vertex edits, and moving every vertex.
 */
package cn.braverex.gridgis.geometry;

import java.io.Serializable;

/**
 * A shape. The type codes are 1 point, 3 line, 4 ring, 5 polygon, 8 multipoint, 10 multipolygon
 * and 12 multiline. Shapes are serializable, as user data stores them with ObjectOutputStream.
 */
public interface IGeometry extends Serializable {

	byte getGeometryType();

	IEnvelope getEnvelope();

	/**
	 * Recomputes the bounds from the vertices, after they were changed in place.
	 */
	void recalcEnvelope();

	/**
	 * Moves every vertex by dx, dy.
	 */
	void offset(double dx, double dy);
}
