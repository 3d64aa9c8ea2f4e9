/*
 * Lets callers count features, fetch them by position, clear them and look up fields by exact
 * name.
 */
package cn.braverex.gridgis.geodatabase;

/**
 * Features of one shape type with the same attribute fields.
 */
public interface IFeatureClass {

	void clearFeatures();

	/**
	 * @return the index of the field with exactly this name, or -1
	 */
	byte findField(String name);

	IFeature getFeature(int index);

	int getFeatureCount();

	String[] getFields();

	/**
	 * @return 1 point, 3 line or 5 polygon
	 */
	int getShapeType();
}
