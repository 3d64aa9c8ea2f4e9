/*
 * Plain holder for a field's name, type character and text width in bytes.
 */
package cn.braverex.gridgis.geodatabase;

/**
 * A field of a layer of the user data file: its text takes length bytes.
 */
public class UserDataInterface$FieldParameter {

	public String name;
	public char type;
	public short length;

	UserDataInterface$FieldParameter(UserDataInterface owner) {
	}
}
