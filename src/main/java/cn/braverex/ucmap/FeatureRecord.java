/*
 * Holds one feature's id, column values and geometry as they are given; the reader argument is not
 * kept.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IGeometry;

import java.util.Vector;

/**
 * One feature GMLReader has read: its id, column values and shape.
 */
final class FeatureRecord
{
	int id;
	Vector values;
	IGeometry geometry;
	
	FeatureRecord(GMLReader reader, int id, Vector values, IGeometry geometry)
	{
		this.id = id;
		this.values = values;
		this.geometry = geometry;
	}
}
