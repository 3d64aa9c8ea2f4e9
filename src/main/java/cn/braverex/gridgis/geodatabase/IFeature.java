/*
 * Gives a feature's geometry, bounds, label texts, id and attribute values by field position, and
 * a clone that may share or copy the shape and values.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

/**
 * A shape with its attributes.
 */
public interface IFeature {

	/**
	 * @param copyShape
	 *            true gives the copy its own shape, to be edited in place
	 * @param copyValues
	 *            true gives the copy its own attribute array
	 */
	IFeature clone(boolean copyShape, boolean copyValues);

	IEnvelope getExtent();

	/**
	 * @return the label text
	 */
	String getName();

	/**
	 * @return the second line of the label, or null
	 */
	String getName2();

	int getOid();

	/**
	 * @return where the feature's other attributes lie in the attribute file, or -1
	 */
	int getOtherAttOffset();

	IGeometry getShape();

	/**
	 * The index is the field's position in its class's field list.
	 */
	String getValue(int index);

	String[] getValues();

	void setValues(String[] values);
}
