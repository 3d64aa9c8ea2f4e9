/*
 * Holds one feature type's column names, the same names in order, its geometry type, the shape
 * field name and a record list that starts empty; the reader argument is not kept.
 */
package cn.braverex.ucmap;

import java.util.Vector;

/**
 * The columns and records GMLReader has read of one feature type.
 */
final class FeatureTable
{
	Vector names;
	Vector orderedNames;
	Vector records = new Vector();
	int geometryType;
	String shapeFieldName;
	
	FeatureTable(GMLReader reader, Vector names, int geometryType, String shapeFieldName, Vector orderedNames)
	{
		this.names = names;
		this.geometryType = geometryType;
		this.shapeFieldName = shapeFieldName;
		this.orderedNames = orderedNames;
	}
}
