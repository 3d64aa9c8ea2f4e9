/*
 * Keeps a named, ordered list of features together with field names and a shape type. Callers add,
 * remove and clear features directly, and field lookups return positions in the array given at
 * construction.
 */
package cn.braverex.gridgis.geodatabase;

import java.util.Vector;

/**
 * A feature class held in memory.
 */
public class DynamicFeatureClass implements IFeatureClass {

	private String name;
	private String[] fields;
	private int shapeType;
	/**
	 * Keeps the order of adding, and nothing stops the same feature from being added twice.
	 */
	private Vector features = new Vector();
	private String shapeFieldName;

	public DynamicFeatureClass(String name, String[] fields, int shapeType) {
		this.name = name;
		this.fields = fields;
		this.shapeType = shapeType;
	}

	public DynamicFeatureClass(String[] fields, int shapeType) {
		this(null, fields, shapeType);
	}

	public void addFeature(IFeature feature) {
		features.addElement(feature);
	}

	public void removeFeature(IFeature feature) {
		// Removes only the first matching entry.
		features.removeElement(feature);
	}

	public void clearFeatures() {
		features.removeAllElements();
	}

	/**
	 * The class is never filtered: every feature added is counted and given out, so there is
	 * nothing to clear.
	 */
	public void clearFilter() {
	}

	/**
	 * The match is exact and case-sensitive, unlike getNameIndex; a class made with null fields
	 * finds nothing.
	 */
	public byte findField(String field) {
		for (byte i = 0; fields != null && i < fields.length; i++) {
			if (fields[i].equals(field)) {
				return i;
			}
		}
		return -1;
	}

	public IFeature getFeature(int index) {
		// Throws ArrayIndexOutOfBoundsException for an index outside 0 to getFeatureCount minus 1.
		return (IFeature) features.elementAt(index);
	}

	public int getFeatureCount() {
		return features.size();
	}

	public String[] getFields() {
		return fields;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the index of the field called "name" in any case, or -1
	 */
	public int getNameIndex() {
		for (int i = 0; fields != null && i < fields.length; i++) {
			if (fields[i].equalsIgnoreCase("name")) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param shapeFieldName the field that held the shape in the source data
	 */
	public void setShapeFieldName(String shapeFieldName) {
		this.shapeFieldName = shapeFieldName;
	}

	public int getShapeType() {
		return shapeType;
	}
}
