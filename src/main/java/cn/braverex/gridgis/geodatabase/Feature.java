/*
 * Holds a shape, a label name, an id, an offset to further attributes and an array of attribute
 * texts. values stays null until setValues, and clone shares or copies the shape and values as
 * asked.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

public class Feature implements IFeature {

	private IGeometry shape;
	private String name;
	private int oid;
	private int otherAttOffset;
	private String[] values;

	/**
	 * @param unused
	 *            0 for features from a database, -1 for those from a data file; nothing reads it
	 */
	public Feature(IGeometry shape, String name, int oid, int unused, int otherAttOffset) {
		this.shape = shape;
		this.name = name;
		this.oid = oid;
		this.otherAttOffset = otherAttOffset;
	}

	public IFeature clone(boolean copyShape, boolean copyValues) {
		// Copying the shape needs it to implement IClone. With copyValues the array is cloned but
		// its strings are shared; otherwise both features share one array.
		Feature copy = new Feature(copyShape ? (IGeometry) ((IClone) shape).Clone() : shape, name, oid, 0,
				otherAttOffset);
		copy.values = copyValues && values != null ? values.clone() : values;
		return copy;
	}

	public IEnvelope getExtent() {
		return shape.getEnvelope();
	}

	public String getName() {
		return name;
	}

	/**
	 * No feature the engine makes has a second label line.
	 */
	public String getName2() {
		return null;
	}

	public int getOid() {
		return oid;
	}

	public int getOtherAttOffset() {
		return otherAttOffset;
	}

	public IGeometry getShape() {
		return shape;
	}

	public String getValue(int index) {
		// Before setValues the array is null and this throws NullPointerException.
		return values[index];
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
