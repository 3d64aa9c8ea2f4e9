/*
 * Holds a layer's name, shape type code, field count, propertyLength, field parameters, and the
 * layer's feature class once it is filled.
 */
package cn.braverex.gridgis.geodatabase;

/**
 * A layer of the user data file: its fields and, once loaded, its features.
 */
public class UserDataInterface$LayerParameter {

	public String name;
	/**
	 * 1 point, 8 multi point, 3 line or 5 polygon
	 */
	public byte type;
	public byte propertyFieldCount;
	public short propertyLength;
	public UserDataInterface$FieldParameter[] fields;
	public DynamicFeatureClass fClass;

	UserDataInterface$LayerParameter(UserDataInterface owner) {
	}
}
