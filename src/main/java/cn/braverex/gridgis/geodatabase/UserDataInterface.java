/*
 * Keeps two separate stores of GIS features. User feature classes live in a SQLite database beside
 * the dictionary file, one table per class with a Java-serialized shape blob and one text column
 * per field. They are loaded when the single instance is built, kept in memory, and changed
 * through addFeature, deleteFeature and updateFeature, which write through to the table. File
 * layers come from a binary data file plus a side file of fixed-width attributes: setDataSource
 * comes first, then init reads the header and each layer's field layout, then load reads every
 * feature record, and save writes both files back in that layout using geometryToBytes for shapes.
 * draw renders only the database classes.
 */
package cn.braverex.gridgis.geodatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/**
 * User data interface.
 */
public class UserDataInterface {

	/**
	 * Created on the first getInstance call; building it opens the database and loads the stored
	 * feature classes, so that first call does all of that work.
	 */
	private static UserDataInterface instance;
	
	/**
	 * Get the single instance of this {@link UserDataInterface}.
	 * @return user data interface
	 */
	public static UserDataInterface getInstance() {
		if (instance == null) {
			instance = new UserDataInterface();
		}
		return instance;
	}
	
	private UserDataInterface() {
		// The database path is the dictionary path with its last three characters replaced by
		// "bin", e.g. a/b.xyz becomes a/b.bin.
		String dicPath = DataProvider.getDataProvider().getDicPath();
		database = SQLiteDatabase.openOrCreateDatabase(new File(dicPath.substring(0, dicPath.length() - 3) + "bin"), null);
		// Java runs field initializers before the constructor body, so featureClasses already
		// exists here for loadFeatureClasses to fill.
		loadFeatureClasses();
	}
	
	/**
	 * Feature classes backed by SQLite tables, in table order; addFeature, deleteFeature and
	 * getFeature refuse any class not held here, and these are the only classes draw shows, unlike
	 * the file layers in header.layers.
	 */
	private Vector featureClasses = new Vector();
	
	/**
	 * Rebuilds a DynamicFeatureClass per table by position: column 0 of each query is the rowid
	 * used as the feature oid, column 1 the shape blob, and every later column a text field, which
	 * is the order addFeatureClass creates. A table with no rows yields no class and is dropped,
	 * so a class that never got a feature is gone after the next start. One exception stops the
	 * loading of every table after it.
	 */
	private void loadFeatureClasses() {
		String[] colums = {"name"};
		Cursor table = database.query("sqlite_master", colums, null, null, null, null, null);
		Vector tableNames = new Vector();
		int columnIndex = 0;
		// the first entry of sqlite_master is skipped
		table.moveToNext();
		while(table.moveToNext()) {
			tableNames.addElement(table.getString(columnIndex));
		}
		table.close();
		try {
			for (int i = 0; i < tableNames.size(); i++) {
				colums = new String[]{"rowid", "*"};
				Cursor cursor = database.query((String)tableNames.elementAt(i), colums, null, null, null, null, null);
				String[] fields = null;
				boolean classCreated = false;
				DynamicFeatureClass dfc = null;
				int columnCount = 0;
				int nameColumn = -1;
				// Field names come from the first row, where the class is created; with only the
				// rowid and shape columns, fields stays null and the class has no fields.
				while(cursor.moveToNext()) {
					columnCount = cursor.getColumnCount();
					if (!classCreated) {
						classCreated = true;
						if (columnCount > 2) {
							fields = new String[columnCount-2];
						}
						for (int j = 2; j < columnCount; j++) {
							fields[j - 2] = cursor.getColumnName(j);
							if (fields[j - 2].equalsIgnoreCase("name")) {
								// The column named "name" in any letter case supplies the feature
								// name; its text is also kept among the values.
								nameColumn = j;
							}
						}
						dfc = new DynamicFeatureClass((String)tableNames.elementAt(i), fields, 0);
					}
					int oid = cursor.getInt(0);
					// The blob is read back with Java serialization, the same form addFeature and
					// updateFeature write.
					ByteArrayInputStream in = new ByteArrayInputStream(cursor.getBlob(1));
					ObjectInputStream oin = new ObjectInputStream(in);
					IGeometry geometry = (IGeometry)oin.readObject();
					oin.close();
					in.close();
					String[] values = new String[columnCount - 2];
					String name = null;
					for (int j = 2; j < columnCount; j++) {
						if (j == nameColumn) {
							name = cursor.getString(j);
						}
						values[j - 2] = cursor.getString(j);
					}
					// The rowid becomes the feature's oid, which deleteFeature and updateFeature
					// use to find the row.
					Feature feature = new Feature(geometry, name, oid, 0, 0);
					feature.setValues(values);
					dfc.addFeature(feature);
				}
				cursor.close();
				if (dfc == null) {
					database.execSQL("drop table [" + (String)tableNames.elementAt(i) + "]");
				} else {
					featureClasses.addElement(dfc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add a feature to a feature class and store it in the database.
	 * @param dfc {@link DynamicFeatureClass} adding to
	 * @param shape {@link IGeometry} of the feature
	 * @param attributes An array of string attributes
	 * @return The new {@link IFeature} created
	 */
	public IFeature addFeature(DynamicFeatureClass dfc, IGeometry shape, String[] attributes) {
		// Only classes loaded or created by this instance are accepted. A class with fields needs
		// exactly one attribute per field; a class whose fields are null takes any attributes,
		// which stay in memory but are not written to the table.
		if (!featureClasses.contains(dfc)) {
			return null;
		}
		if (dfc.getFields() != null) {
			if (attributes == null || dfc.getFields().length != attributes.length) {
				return null;
			}
		}
		String name = "";
		// With a name field, its attribute becomes the feature name; otherwise the name is empty.
		if (dfc.getNameIndex() != -1) {
			name = attributes[dfc.getNameIndex()];
		}
		// This feature only carries the shape and values into the insert; its oid is 0 and it is
		// never added to the class.
		IFeature feature = new Feature(shape, name, 0, 0, 0);
		feature.setValues(attributes);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Written with Java object serialization so loadFeatureClasses can read it back with
			// readObject.
			ObjectOutputStream oout = new ObjectOutputStream(out);
			oout.writeObject(feature.getShape());
			oout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ContentValues value = new ContentValues();		
		value.put("shape", out.toByteArray());
		// a class of no fields (null) stores the shape alone
		for (int i = 0; dfc.getFields() != null && i < dfc.getFields().length; i++) {
			value.put(dfc.getFields()[i], feature.getValue(i));
		}
		database.insert(dfc.getName(), null, value);
		
		// The new row's rowid is taken as the table's largest rowid right after the insert, and
		// the feature kept in memory carries it so later deletes and updates reach the right row.
		String[] colums = {"max(rowid)"};
		Cursor cursor = database.query(dfc.getName(), colums, null, null, null, null, null);
		if (cursor.moveToNext()) {
			int oid = cursor.getInt(0);
			IFeature out_feature = new Feature(shape, name, oid, 0, 0);
			out_feature.setValues(attributes);
			dfc.addFeature(out_feature);
			cursor.close();
			return out_feature;
		} else {
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Add a feature class.
	 * @param name Name for the feature class
	 * @param fields Fields for the feature class
	 * @return The new {@link DynamicFeatureClass} created
	 */
	public DynamicFeatureClass addFeatureClass(String name, String[] fields) {
		// Names match without regard to case, and an existing class is returned as it is, even
		// when the fields passed differ.
		for (int i = 0; i < featureClasses.size(); i++) {
			if (((DynamicFeatureClass)featureClasses.elementAt(i)).getName().equalsIgnoreCase(name)) {
				return (DynamicFeatureClass)featureClasses.elementAt(i);
			}
		}
		DynamicFeatureClass dfc = new DynamicFeatureClass(name, fields, 0);
		featureClasses.addElement(dfc);
		// The shape column comes first and each field follows as a text column, giving the rowid,
		// shape, fields order that loadFeatureClasses reads by position; square brackets quote
		// each name as an SQLite identifier.
		String createTable = "CREATE TABLE [" + name + "] ([shape] BLOB";
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				createTable += ", [" + fields[i] + "] nvchar";
			}
		}
		createTable += ");";
		database.execSQL(createTable);
		return dfc;
	}
	
	/**
	 * Delete a feature from its feature class.
	 * @param dfc {@link DynamicFeatureClass} where the feature to delete exists
	 * @param aFeature {@link IFeature} to delete
	 * @return Whether the operation is successful
	 */
	public boolean deleteFeature(DynamicFeatureClass dfc, IFeature aFeature) {
		if (!featureClasses.contains(dfc)) {
			return false;
		}

		// A null feature or a class without fields skips the length check; otherwise the feature's
		// values must match the field count, else nothing is removed.
		if (dfc.getFields() != null && aFeature != null) {
			if (aFeature.getValues() == null || dfc.getFields().length != aFeature.getValues().length) {
				return false;
			}
		}
		
		// The feature leaves the in-memory class first, then its row is deleted by rowid, the oid
		// set when it was loaded or added.
		dfc.removeFeature(aFeature);
		String sql = String.format("delete from [%s] where rowid=%d", dfc.getName(), aFeature.getOid());
		database.execSQL(sql);
		return true;
	}
	
	/**
	 * Contents of the attribute side file, read in full on the first innerLoadOtherAttribute call
	 * and cleared by init.
	 */
	private byte[] otherAttributeBytes;
	
	/**
	 * Draw features.
	 * @param display {@link IDisplay} to draw features on
	 * @param labelFeatures Whether to draw a label for each feature
	 * @param marker Marker symbol for point features
	 * @param line Line symbol for line features
	 * @param fill Fill symbol for polygon features
	 */
	public void draw(IDisplay display, boolean labelFeatures, ISymbol marker, ISymbol line, ISymbol fill) {
		if (featureClasses == null) {
			return;
		}
		// Shapes are drawn class by class in the order held. Type codes pair single and multi
		// forms: 1 and 8 take the marker symbol, 3 and 12 the line symbol, 5 and 10 the fill
		// symbol, and any other type is not drawn. Each symbol must implement the interface it is
		// cast to.
		int featureClassCount = featureClasses.size();
		for (int i = 0; i < featureClassCount; i++) {
			DynamicFeatureClass dfc = (DynamicFeatureClass)featureClasses.elementAt(i);
			int featureCount = dfc.getFeatureCount();
			for (int j = 0; j < featureCount; j++) {
				IGeometry geometry = dfc.getFeature(j).getShape();
				switch (geometry.getGeometryType()) {
				case 1: // point
				case 8: // multipoint
					display.DrawPoint(geometry, (IMarkerSymbol)marker);
					break;
				case 3: // line string
				case 12: // multi line string
					display.DrawPolyline(geometry, (ILineSymbol)line);
					break;
				case 5: // polygon
				case 10: // multipolygon
					display.DrawPolygon(geometry, (IFillSymbol)fill);
					break;
				default:
					break;
				}
			}
		}
		// Labels run in a second pass after every shape, so no shape is drawn over a label.
		if (labelFeatures) {
			for (int i = 0; i < featureClassCount; i++) {
				DynamicFeatureClass dfc = (DynamicFeatureClass)featureClasses.elementAt(i);
				int featureCount = dfc.getFeatureCount();
				for (int j = 0; j < featureCount; j++) {
					display.labelFeature(dfc.getFeature(j), -1);
				}
			}
		}
	}

	/**
	 * Always gives the little-endian bytes of the float's IEEE 754 bits; isBigEndian is not used.
	 */
	private final static byte[] floatToBytes(float value, boolean isBigEndian) {
		int intBits = Float.floatToIntBits(value);
		return intToBytes(intBits, false);
	}

	/**
	 * Splits the int into four bytes by shifting. Big-endian puts the high byte first; the other
	 * branch runs i from 3 down so result[0] gets the low byte, e.g. 0x01020304 gives 04 03 02 01,
	 * and 1 gives 01 00 00 00.
	 */
	private final static byte[] intToBytes(int value, boolean isBigEndian) {
		byte[] result = new byte[4];
		if (isBigEndian) {
			for (int i = 0; i < result.length; i++) {
				result[i] = (byte) (value >> (24 - 8 * i));
			}
		} else {
			for (int i = result.length - 1; i >= 0; i--) {
				result[result.length - 1 - i] = (byte) (value >> (24 - 8 * i));
			}
		}
		return result;
	}
	
	/**
	 * Appends the shape part of a feature record in the layout load reads, with every coordinate
	 * narrowed from double to float and every number little-endian. Every type but a point starts
	 * with the envelope as xmin, ymin, xmax, ymax. Types other than 1, 3, 5, 8, 10 and 12 write
	 * nothing, and an exception ends the write with the stream holding what was written so far.
	 */
	public final void geometryToBytes(IGeometry geometry, ByteArrayOutputStream out) {
		try {
			switch (geometry.getGeometryType()) {
			case 1: {
				IPoint pointer = (IPoint)geometry;
				out.write(floatToBytes((float)pointer.getX(), false));
				out.write(floatToBytes((float)pointer.getY(), false));
			}
			break;
			case 8: {
				MultiPoint mpoint = (MultiPoint)geometry;
				out.write(floatToBytes((float)geometry.getEnvelope().getXMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getXMax(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMax(), false));
				out.write(intToBytes(mpoint.getNumGeometries(), false));
				for (int i = 0; i < mpoint.getNumGeometries(); i++) {
					IPoint pointer = (IPoint)mpoint.getGeometry(i);
					out.write(floatToBytes((float)pointer.getX(), false));
					out.write(floatToBytes((float)pointer.getY(), false));
				}
			}
			break;
			// A single line string is written as a one-part line: part count 1, its point count
			// and start offset 0, the layout type 12 uses, so a line layer reads both.
			case 3: {
				ILineString lineString = (ILineString)geometry;
				out.write(floatToBytes((float)geometry.getEnvelope().getXMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getXMax(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMax(), false));
				out.write(intToBytes(1, false));
				out.write(intToBytes(lineString.getNumPoints(), false));
				out.write(intToBytes(0, false));
				for (int i = 0; i < lineString.getNumPoints(); i++) {
					out.write(floatToBytes((float)lineString.getPoint(i).getX(), false));
					out.write(floatToBytes((float)lineString.getPoint(i).getY(), false));
				}
			}
			break;
			case 12: {
				MultiLineString mlineString = (MultiLineString)geometry;
				out.write(floatToBytes((float)geometry.getEnvelope().getXMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getXMax(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMax(), false));
				out.write(intToBytes(mlineString.getNumGeometries(), false));
				// After the part count come the total points and each part's starting point index;
				// e.g. parts of 3 and 4 points write 2, 7, offsets 0 and 3, then all 7 points in
				// part order.
				int pointCount = 0;
				for (int i = 0; i < mlineString.getNumGeometries(); i++) {
					pointCount += ((ILineString)mlineString.getGeometry(i)).getNumPoints();
				}
				out.write(intToBytes(pointCount, false));
				int offset = 0;
				for (int i = 0; i < mlineString.getNumGeometries(); i++) {
					out.write(intToBytes(offset, false));
					offset += ((ILineString)mlineString.getGeometry(i)).getNumPoints();
				}
				for (int i = 0; i < mlineString.getNumGeometries(); i++) {
					ILineString lineString = (ILineString)mlineString.getGeometry(i);
					for (int j = 0; j < lineString.getNumPoints(); j++) {
						out.write(floatToBytes((float)lineString.getPoint(j).getX(), false));
						out.write(floatToBytes((float)lineString.getPoint(j).getY(), false));
					}
				}
			}
			break;
			case 5: {
				IPolygon polygon = (IPolygon)geometry;
				out.write(floatToBytes((float)geometry.getEnvelope().getXMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getXMax(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMax(), false));
				// The exterior counts as ring 0, so an exterior of 5 points with one hole of 4
				// writes ring count 2, point count 9, offsets 0 and 5, then the exterior points
				// before the hole's.
				out.write(intToBytes(polygon.getNumInteriorRing() + 1, false));
				int pointCount = ((LinearRing)polygon.getExteriorRing()).getNumPoints();
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					pointCount += ((LinearRing)polygon.getInteriorRing(i)).getNumPoints();
				}
				out.write(intToBytes(pointCount, false));
				int offset = 0;
				out.write(intToBytes(offset, false));
				offset += ((LinearRing)polygon.getExteriorRing()).getNumPoints();
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					out.write(intToBytes(offset, false));
					offset += ((LinearRing)polygon.getInteriorRing(i)).getNumPoints();
				}
				LinearRing exRing = (LinearRing)polygon.getExteriorRing();
				for (int i = 0; i < exRing.getNumPoints(); i++) {
					out.write(floatToBytes((float)exRing.getPoint(i).getX(), false));
					out.write(floatToBytes((float)exRing.getPoint(i).getY(), false));
				}
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					exRing = (LinearRing)polygon.getInteriorRing(i);
					for (int j = 0; j < exRing.getNumPoints(); j++) {
						out.write(floatToBytes((float)exRing.getPoint(j).getX(), false));
						out.write(floatToBytes((float)exRing.getPoint(j).getY(), false));
					}
				}
			}
			break;
			// All polygons are flattened into one ring list, each giving its exterior then its
			// holes, with one offset per ring. Which ring belongs to which polygon is not written;
			// load regroups the rings by winding.
			case 10: {
				MultiPolygon mpolygon = (MultiPolygon)geometry;
				out.write(floatToBytes((float)geometry.getEnvelope().getXMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMin(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getXMax(), false));
				out.write(floatToBytes((float)geometry.getEnvelope().getYMax(), false));
				int ringCount = mpolygon.getNumGeometries();
				for (int i = 0; i < mpolygon.getNumGeometries(); i++) {
					ringCount += ((IPolygon)mpolygon.getGeometry(i)).getNumInteriorRing();
				}
				out.write(intToBytes(ringCount, false));
				int pointCount = 0;
				for (int i = 0; i < mpolygon.getNumGeometries(); i++) {
					IPolygon singlePolygon = (IPolygon)mpolygon.getGeometry(i);
					pointCount += ((LinearRing)singlePolygon.getExteriorRing()).getNumPoints();
					for (int j = 0; j < singlePolygon.getNumInteriorRing(); j++) {
						pointCount += ((LinearRing)singlePolygon.getInteriorRing(j)).getNumPoints();
					}
				}
				out.write(intToBytes(pointCount, false));
				int offset = 0;
				for (int i = 0; i < mpolygon.getNumGeometries(); i++) {
					out.write(intToBytes(offset, false));
					IPolygon singlePolygon = (IPolygon)mpolygon.getGeometry(i);
					offset += ((LinearRing)singlePolygon.getExteriorRing()).getNumPoints();
					for (int j = 0; j < singlePolygon.getNumInteriorRing(); j++) {
						out.write(intToBytes(offset, false));
						offset += ((LinearRing)singlePolygon.getInteriorRing(j)).getNumPoints();
					}
				}
				for (int i = 0; i < mpolygon.getNumGeometries(); i++) {
					IPolygon singlePolygon = (IPolygon)mpolygon.getGeometry(i);
					LinearRing exRing = (LinearRing)singlePolygon.getExteriorRing();
					for (int j = 0; j < exRing.getNumPoints(); j++) {
						out.write(floatToBytes((float)exRing.getPoint(j).getX(), false));
						out.write(floatToBytes((float)exRing.getPoint(j).getY(), false));
					}
					for (int j = 0; j < singlePolygon.getNumInteriorRing(); j++) {
						exRing = (LinearRing)singlePolygon.getInteriorRing(j);
						for (int k = 0; k < exRing.getNumPoints(); k++) {
							out.write(floatToBytes((float)exRing.getPoint(k).getX(), false));
							out.write(floatToBytes((float)exRing.getPoint(k).getY(), false));
						}
					}
				}
			}
			break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get a feature from its feature class.
	 * @param dfc {@link DynamicFeatureClass} where the featured is stored
	 * @param index Index of the feature
	 * @return {@link IFeature}
	 */
	public IFeature getFeature(DynamicFeatureClass dfc, int index) {
		// Returns null for a class not held in featureClasses or an index at or past its feature
		// count.
		if (!featureClasses.contains(dfc)) {
			return null;
		}
		if (dfc.getFeatureCount() <= index) {
			return null;
		}
		return dfc.getFeature(index);
	}

	/**
	 * Get the feature class with the specified index.
	 * @param index Index of the feature class
	 * @return {@link DynamicFeatureClass}
	 */
	public DynamicFeatureClass getFeatureClass(int index) {
		return (DynamicFeatureClass)featureClasses.elementAt(index);
	}

	/**
	 * Get the count of feature classes.
	 * @return Count of feature classes.
	 */
	public int getFeatureClassCount() {
		return featureClasses.size();
	}

	/**
	 * Get file header.
	 * @return file header
	 */
	public UserDataInterface$FileHeader getFileHeader() {
		return header;
	}

	/**
	 * Parsed header of the data file, rebuilt by each init.
	 */
	private UserDataInterface$FileHeader header;
	/**
	 * Header block after the size field, kept so save can write it back with only its final four
	 * bytes, the feature count, replaced.
	 */
	private byte[] headerBytes;
	/**
	 * Stored header size; feature records start at headerSize + 4, after the leading int and this
	 * size int.
	 */
	private int headerSize;
	/**
	 * Number of records load reads; save recomputes it from the layer classes.
	 */
	private int featureCount;

	/**
	 * Initialize this interface by reading the file header.
	 */
	public void init() {
		// Must follow setDataSource. Resets the header and the attribute cache; a missing data
		// file leaves an empty header and a zero feature count, so load then reads nothing.
		try {
			header = new UserDataInterface$FileHeader(this);
			otherAttributeBytes = null;
			featureCount = 0;
			File file = new File(dataSourcePath);
			if (file.exists() == false) {
				return;
			}
			FileInputStream in = new FileInputStream(file);
			// The leading four-byte int is skipped; save writes 1 there.
			in.skip(4);
			byte[] bytes = new byte[4];
			in.read(bytes);
			headerSize = Converter.bytesToIntLittleEndian(bytes, 0);
			// headerSize counts itself but not the leading int, so the block still to read is
			// headerSize - 4 bytes and must fit within the file length less the 8 bytes already
			// read.
			if (headerSize < 4 || headerSize - 4 > file.length() - 8) {
				in.close();
				throw new IOException("Invalid header size: " + headerSize);
			}
			headerBytes = new byte[headerSize - 4];
			in.read(headerBytes);
			// Layout: 20-byte map name, distance unit byte, layer count byte, then the full extent
			// as four little-endian floats at 22, 26, 30 and 34, so layer entries start at 38.
			header.mapName = new String(headerBytes, 0, 20, "UTF-8").trim();
			header.distanceUnit = headerBytes[20];
			header.layerCount = headerBytes[21];
			header.fullExtent = new Envelope();
			header.fullExtent.setXMin(Converter.bytesToFloatLittleEndian(headerBytes, 22));
			header.fullExtent.setYMin(Converter.bytesToFloatLittleEndian(headerBytes, 26));
			header.fullExtent.setXMax(Converter.bytesToFloatLittleEndian(headerBytes, 30));
			header.fullExtent.setYMax(Converter.bytesToFloatLittleEndian(headerBytes, 34));
			int offset = 38;
			header.layers = new UserDataInterface$LayerParameter[header.layerCount];
			for (byte i = 0; i < header.layerCount; i++) {
				UserDataInterface$LayerParameter layerParameter = new UserDataInterface$LayerParameter(this);
				// Each layer takes 24 bytes (20-byte name, type byte, field count byte, two-byte
				// property length) plus 15 per field (12-byte name, type byte, two-byte width);
				// e.g. two layers of 3 fields end at 38 + 2 × (24 + 45) = 176.
				layerParameter.name = new String(headerBytes, offset, 20, "UTF-8").trim();
				offset += 20;
				layerParameter.type = headerBytes[offset];
				offset++;
				layerParameter.propertyFieldCount = headerBytes[offset];
				offset++;
				layerParameter.propertyLength = Converter.bytesToShortLittleEndian(headerBytes, offset);
				offset += 2;
				layerParameter.fields = new UserDataInterface$FieldParameter[layerParameter.propertyFieldCount];
				String[] fieldNames = new String[layerParameter.propertyFieldCount];
				for (byte j = 0; j < layerParameter.propertyFieldCount; j++) {
					UserDataInterface$FieldParameter fieldParameter = new UserDataInterface$FieldParameter(this);
					fieldParameter.name = new String(headerBytes, offset, 12, "UTF-8").trim();
					offset += 12;
					fieldParameter.type = (char)headerBytes[offset];
					offset ++;
					fieldParameter.length = Converter.bytesToShortLittleEndian(headerBytes, offset);
					offset += 2;
					layerParameter.fields[j] = fieldParameter;
					fieldNames[j] = fieldParameter.name;
				}
				// Field 0 of each layer is the feature name, kept in the main file; the others
				// live in the side file. The class gets every field name, the name field included.
				layerParameter.fClass = new DynamicFeatureClass(layerParameter.name, fieldNames, layerParameter.type);
				header.layers[i] = layerParameter;
			}
			// The feature count follows the last layer entry; save treats it as the block's last
			// four bytes.
			featureCount = Converter.bytesToIntLittleEndian(headerBytes, offset);
			in.close();
		} catch (Exception e) {
			System.out.println("UseDataInterface.init error" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a feature's attributes other than its name from the side file at the feature's stored
	 * offset, one fixed-width UTF-8 field after another with spaces trimmed, and stores them as
	 * the feature's values. Returns null for a bad layer index, a null feature or an offset of -1,
	 * which save writes for layers with no field besides the name. E.g. widths 10 and 8 at offset
	 * 100 read bytes 100 to 109 and 110 to 117.
	 */
	public String[] innerLoadOtherAttribute(final byte layerIndex, final IFeature feature) {
		if (layerIndex < 0 || layerIndex >= header.layers.length || feature == null || feature.getOtherAttOffset() == -1) {
			return null;
		}
		UserDataInterface$LayerParameter layer = header.layers[layerIndex];
		// The name field, fields[0], is not among these attributes, so entry j of the result uses
		// fields[j + 1].
		int attributeCount = layer.propertyFieldCount - 1;
		if (otherAttributeBytes == null) {
			// The whole attribute file is read once and kept for later calls, until init() again.
			otherAttributeBytes = FileReader.readAll(datFilePath);
		}
		int offset = feature.getOtherAttOffset();
		String[] result = new String[attributeCount];
		for (byte j = 0; j < attributeCount; j++) {
			if (layer.fields[j].length < 0) {
				System.out.println(layer.name);
				System.out.println(j);
				System.out.println(layer.fields[j + 1].name);
			}
			// A field that fails to decode stays null, and the offset still moves past its width.
			try {
				result[j] = new String(otherAttributeBytes, offset, layer.fields[j + 1].length, "UTF-8").trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
			offset += layer.fields[j + 1].length;
		}
		feature.setValues(result);
		return result;
	}

	/**
	 * Main data file path; setDataSource derives the side file path from it.
	 */
	private String dataSourcePath;
	private String datFilePath;
	private SQLiteDatabase database;
	
	/**
	 * Load features into memory from file.
	 */
	public void load() {
		// Needs init first. Each record holds a layer index byte, the side file offset int, the
		// name padded to field 0's width, then a shape whose layout depends on the layer type.
		// Every size taken from the file is checked with fits before use, and a failed check stops
		// loading with the features read so far kept.
		if (featureCount == 0) {
			return;
		}
		byte[] bytes = FileReader.readAll(dataSourcePath);
		int offset = headerSize + 4;
		short currentFeature = 0;
		// Oids number records from 0 across all layers in file order.
		int oid = 0;
		while (currentFeature < featureCount) {
			if (!fits(bytes, offset, 1, 5)) {
				return;
			}
			byte layerIndex = bytes[offset];
			offset++;
			if (layerIndex < 0 || layerIndex >= header.layers.length) {
				return;
			}
			UserDataInterface$LayerParameter layer = header.layers[layerIndex];
			int otherAttOffset = Converter.bytesToIntLittleEndian(bytes, offset);
			offset += 4;
			if (layer.fields.length == 0 || !fits(bytes, offset, layer.fields[0].length, 1)) {
				return;
			}
			String name = "";
			try {
				name = new String(bytes, offset, layer.fields[0].length, "UTF-8").trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
			offset += layer.fields[0].length;
			IGeometry shape = null;
			
			// Type 3 layers are always read as parts and type 5 as rings, matching how
			// geometryToBytes writes both the single and multi forms; any other layer type leaves
			// the shape null.
			switch (layer.type) {
			case 1: {
				// Two floats, x and y: 8 bytes.
				if (!fits(bytes, offset, 2, 4)) {
					return;
				}
				IPoint point = new Point();
				point.setX(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				point.setY(Converter.bytesToFloatLittleEndian(bytes, offset));
				shape = point;
				offset += 4;
			}
			break;
			case 8: {
				// Envelope plus point count: five 4-byte values.
				if (!fits(bytes, offset, 5, 4)) {
					return;
				}
				IEnvelope envelope = new Envelope();
				envelope.setXMin(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				envelope.setYMin(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				envelope.setXMax(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				envelope.setYMax(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				int pointCount = Converter.bytesToIntLittleEndian(bytes, offset);
				offset += 4;
				if (!fits(bytes, offset, pointCount, 8)) {
					return;
				}
				MultiPoint multiPoint = new MultiPoint(pointCount, envelope);
				for (int i = 0; i < pointCount; i++) {
					Point point = new Point();
					point.setX(Converter.bytesToFloatLittleEndian(bytes, offset));
					offset += 4;
					point.setY(Converter.bytesToFloatLittleEndian(bytes, offset));
					offset += 4;
					multiPoint.setGeometry(i, point);
				}
				shape = multiPoint;
			}
			break;
			case 3: {
				// Envelope, part count and point count need 24 bytes; the offset table and points
				// are then checked against what remains.
				if (!fits(bytes, offset, 6, 4)) {
					return;
				}
				IEnvelope envelope = new Envelope();
				envelope.setXMin(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				envelope.setYMin(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				envelope.setXMax(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				envelope.setYMax(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				int partCount = Converter.bytesToIntLittleEndian(bytes, offset);
				offset += 4;
				int pointCount = Converter.bytesToIntLittleEndian(bytes, offset);
				offset += 4;
				if (!fits(bytes, offset, partCount, 4) || !fits(bytes, offset + partCount * 4, pointCount, 8)) {
					return;
				}
				// The extra last entry, pointCount, closes the final part: offsets 0 and 3 with 7
				// points give parts of 3 and 4 points. ascending keeps every part length
				// non-negative and no offset past pointCount.
				int[] pointIndex = new int[partCount + 1];
				for (int i = 0; i < partCount; i++) {
					pointIndex[i] = Converter.bytesToIntLittleEndian(bytes, offset);
					offset += 4;
				}
				pointIndex[partCount] = pointCount;
				if (!ascending(pointIndex)) {
					return;
				}
				MultiLineString mlineString = new MultiLineString(partCount, envelope);
				for (int i = 0; i < partCount; i++) {
					// Each part is built with the whole feature's envelope.
					LineString lineString = new LineString(pointIndex[i + 1] - pointIndex[i], envelope);
					for (int j = pointIndex[i], k = 0; j < pointIndex[i + 1]; j++, k++) {
						IPoint point = new Point();
						point.setX(Converter.bytesToFloatLittleEndian(bytes, offset));
						offset += 4;
						point.setY(Converter.bytesToFloatLittleEndian(bytes, offset));
						offset += 4;
						lineString.setPoint(k, point);
					}
					mlineString.setGeometry(i, lineString);
				}
				// A one-part line comes back as a plain LineString, so a single line stays single
				// after a save and reload.
				if (mlineString.getNumGeometries() == 1) {
					shape = mlineString.getGeometry(0);
				} else {
					shape = mlineString;
				}
			}
			break;
			case 5: {
				if (!fits(bytes, offset, 6, 4)) {
					return;
				}
				IEnvelope envelope = new Envelope();
				envelope.setXMin(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				envelope.setYMin(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				envelope.setXMax(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				envelope.setYMax(Converter.bytesToFloatLittleEndian(bytes, offset));
				offset += 4;
				int ringCount = Converter.bytesToIntLittleEndian(bytes, offset);
				offset += 4;
				int pointCount = Converter.bytesToIntLittleEndian(bytes, offset);
				offset += 4;
				// At least one ring is required because rings[0] is used unconditionally below.
				if (ringCount < 1 || !fits(bytes, offset, ringCount, 4) || !fits(bytes, offset + ringCount * 4, pointCount, 8)) {
					return;
				}
				int[] pointIndex = new int[ringCount + 1];
				for (int i = 0; i < ringCount; i++) {
					pointIndex[i] = Converter.bytesToIntLittleEndian(bytes, offset);
					offset += 4;
				}
				pointIndex[ringCount] = pointCount;
				if (!ascending(pointIndex)) {
					return;
				}
				LinearRing[] rings = new LinearRing[ringCount];
				for (int i = 0; i < ringCount; i++) {
					LinearRing linearRing = new LinearRing(pointIndex[i + 1] - pointIndex[i], envelope);
					for (int j = pointIndex[i], k = 0; j < pointIndex[i + 1]; j++, k++) {
						IPoint point = new Point();
						point.setX(Converter.bytesToFloatLittleEndian(bytes, offset));
						offset += 4;
						point.setY(Converter.bytesToFloatLittleEndian(bytes, offset));
						offset += 4;
						linearRing.setPoint(k, point);
					}
					rings[i] = linearRing;
				}
				// clockwise rings start a new polygon, counter-clockwise rings are holes of the previous one
				boolean[] isCCWs = new boolean[ringCount];
				int[] holeCounts = new int[ringCount];
				// With one ring the count starts at 1, so that ring is the exterior whatever its
				// winding. For example, windings CW, CCW, CW, CCW, CCW give exteriorCount 2 and
				// holeCounts {1, 2}. Counter-clockwise rings before the first clockwise ring add no
				// hole count.
				int exteriorCount = ringCount > 1 ? 0 : 1;
				if (ringCount > 1) {
					for (int i = 0; i < ringCount; i++) {
						isCCWs[i] = rings[i].isCCW();
						if (!isCCWs[i]) {
							exteriorCount++;
						} else {
							if (exteriorCount > 0) {
								holeCounts[exteriorCount - 1]++;
							}
						}
					}
				}
				// A counter-clockwise first ring with no single clockwise ring to be the exterior
				// is read with the windings the other way round: it starts the first polygon, and
				// the rings wound as it is start the others.
				if (isCCWs[0] && exteriorCount != 1) {
					// E.g. CCW, CCW, CW, CW first counts 2 exteriors; flipped they read CW, CW,
					// CCW, CCW, giving exteriorCount 2 and holeCounts {0, 2, 0, 0}. rings[0] is
					// now an exterior, so holeCounts[exteriorCount - 1] never reads index -1.
					exteriorCount = 0;
					Arrays.fill(holeCounts, 0);
					for (int i = 0; i < ringCount; i++) {
						isCCWs[i] = !isCCWs[i];
						if (!isCCWs[i]) {
							exteriorCount++;
						} else {
							holeCounts[exteriorCount - 1]++;
						}
					}
				}
				// With exactly one exterior counted, every ring after rings[0] becomes its hole,
				// even when rings[0] is counter-clockwise and the clockwise ring comes later; e.g.
				// CCW, CW, CCW gives one polygon of three rings.
				if (exteriorCount == 1) {
					Polygon polygon = null;
					if (ringCount > 1) {
						polygon = new Polygon(rings[0], ringCount - 1);
						for (int i = 1; i < ringCount; i++) {
							polygon.setInteriorRing(i - 1, rings[i]);
						}
					} else {
						polygon = new Polygon(rings[0]);
					}
					shape = polygon;
				} else {
					// In this branch rings[0] is always an exterior, clockwise or made so by the
					// flip, so it opens the first polygon; each later clockwise ring stores the
					// current polygon and opens the next, and holes fill slots from 0. Exterior
					// rings of the parts get recalcEnvelope here, having been built with the whole
					// feature's envelope.
					MultiPolygon mPolygon = new MultiPolygon(exteriorCount, envelope);
					exteriorCount = 0;
					rings[0].recalcEnvelope();
					Polygon polygon = new Polygon(rings[0], holeCounts[0]);
					int ringIndex = 0;
					for (int i = 1; i < ringCount; i++) {
						if (!isCCWs[i]) {
							mPolygon.setGeometry(exteriorCount, polygon);
							exteriorCount++;
							rings[i].recalcEnvelope();
							polygon = new Polygon(rings[i], holeCounts[exteriorCount]);
							ringIndex = 0;
						} else {
							polygon.setInteriorRing(ringIndex, rings[i]);
							ringIndex++;
						}
					}
					mPolygon.setGeometry(exteriorCount, polygon);
					shape = mPolygon;
				}
			}
			break;
			}
			// Attributes are read right away, so load reads the side file as soon as a record has
			// an offset other than -1.
			Feature feature = new Feature(shape, name, oid, -1, otherAttOffset);
			innerLoadOtherAttribute(layerIndex, feature);
			layer.fClass.addFeature(feature);
			
			oid++;
			currentFeature++;
		}
	}

	/**
	 * True when count items of itemSize bytes fit between offset and the array end. Dividing the
	 * remaining bytes rather than multiplying count keeps huge counts from overflowing an int;
	 * e.g. 100 bytes, offset 90, itemSize 4: count 2 fits, count 3 does not.
	 */
	private static boolean fits(byte[] bytes, int offset, int count, int itemSize) {
		return count >= 0 && offset >= 0 && offset <= bytes.length && count <= (bytes.length - offset) / itemSize;
	}

	/**
	 * The text's UTF-8 bytes, with characters taken from its end until they fit the field width,
	 * which counts bytes; a width of 0 takes any length.
	 */
	private static byte[] bytesWithin(String text, int width) {
		// E.g. "abcé" is 5 bytes; at width 4 the é is dropped, giving the 3 bytes of "abc".
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		while (width > 0 && bytes.length > width) {
			text = text.substring(0, text.length() - 1);
			bytes = text.getBytes(StandardCharsets.UTF_8);
		}
		return bytes;
	}

	/**
	 * The offset table must start at 0 or more and never decrease; with pointCount as its last
	 * entry, every part's point count is then between 0 and pointCount.
	 */
	private static boolean ascending(int[] index) {
		if (index[0] < 0) {
			return false;
		}
		for (int i = 1; i < index.length; i++) {
			if (index[i] < index[i - 1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Load the other attributes of a feature on a worker thread and wait for the result.
	 */
	public String[] loadOtherAttribute(final byte layerIndex, final IFeature feature) {
		// The loader's fields are set before start so the thread sees them when it runs; the
		// caller blocks, checking finished every 500 ms, and an interrupt while waiting gives
		// null.
		OtherAttributeLoader oal = new OtherAttributeLoader(this);
		oal.owner = this;
		oal.layerIndex = layerIndex;
		oal.feature = feature;
		oal.start();
		try {
			while (!oal.finished) {
				Thread.sleep(500);
			}
			return oal.result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Remove feature class and drop its table from the database.
	 * @param dfc {@link DynamicFeatureClass} to remove
	 */
	public void removeFeatureClass(DynamicFeatureClass dfc) {
		// The table is dropped only when the class was held, so an unknown class changes nothing.
		if (featureClasses.removeElement(dfc)) {
			database.execSQL("drop table [" + dfc.getName() + "]");
		}
	}

	/**
	 * Save to data file.
	 */
	public void save() {
		try {
			// Builds both files in memory from the header and the layer classes, then replaces
			// them on disk: the main file gets the leading int 1, headerSize, the header block
			// without its old count, the new count, then one record per feature; the side file
			// gets each feature's fixed-width attributes. Needs init to have read an existing
			// file, since headerBytes comes from there.
			ByteArrayOutputStream mainFileBuilder = new ByteArrayOutputStream();
			ByteArrayOutputStream otherFileBuilder = new ByteArrayOutputStream();
			mainFileBuilder.write(intToBytes(1, false));
			mainFileBuilder.write(intToBytes(headerSize, false));
			mainFileBuilder.write(headerBytes, 0, headerBytes.length - 4);
			featureCount = 0;
			for (int i = 0; i < header.layerCount; i++) {
				DynamicFeatureClass dfc = header.layers[i].fClass;
				// Filters are cleared before counting, and the writing loop below takes the same
				// counts, so the count written matches the records that follow.
				dfc.clearFilter();
				featureCount += dfc.getFeatureCount();
			}
			mainFileBuilder.write(intToBytes(featureCount, false));
			int offset = 0;
			for (int i = 0; i < header.layerCount; i++) {
				DynamicFeatureClass dfc = header.layers[i].fClass;
				int fc = dfc.getFeatureCount();
				// Field 0 is the name, so fieldCount is the number of side file attributes; with
				// none the record's offset is -1, which innerLoadOtherAttribute reads as no
				// attributes.
				int fieldCount = dfc.getFields().length - 1;
				for (int j = 0; j < fc; j++) {
					IFeature feature = dfc.getFeature(j);
					// write(int) keeps only the low byte, giving the one-byte layer index load
					// expects.
					mainFileBuilder.write(i);
					if (fieldCount <= 0) {
						mainFileBuilder.write(intToBytes(-1, false));
					} else {
						// offset is the running byte position in the side file; e.g. with
						// attribute widths 10 and 8, the first feature gets 0 and the second 18.
						mainFileBuilder.write(intToBytes(offset, false));
					}
					String name = feature.getName();
					byte[] bs = name.getBytes("UTF-8");
					int maxCharCount = header.layers[i].fields[0].length;
					// A first byte with its high bit set, or such a byte third from the end, marks
					// multibyte text and limits the character count to a third of the width, e.g.
					// width 20 allows 6 characters; bytesWithin then trims to the byte width. A
					// width of 0 truncates nothing.
					if (name.length() > 0 && bs[0] < 0) {
						maxCharCount = maxCharCount / 3;
					} else if (bs.length > 3 && bs[bs.length - 3] < 0) {
						maxCharCount = maxCharCount / 3;
					}
					if (name.length() > maxCharCount && header.layers[i].fields[0].length > 0) {
						name = name.substring(0, maxCharCount);
					}
					byte[] bytes = bytesWithin(name, header.layers[i].fields[0].length);
					mainFileBuilder.write(bytes);
					long[] spaceCount = new long[1];
					spaceCount[0] = header.layers[i].fields[0].length - bytes.length;
					// Space padding gives every name the field's exact width, which load trims
					// off.
					for (int k = 0; k < spaceCount[0]; k++) {
						mainFileBuilder.write(' ');
					}
					for (int k = 0; k < fieldCount; k++) {
						String attribute = feature.getValue(k);
						bs = attribute.getBytes("UTF-8");
						maxCharCount = header.layers[i].fields[k + 1].length;
						if (attribute.length() > 0 && bs[0] < 0) {
							maxCharCount = maxCharCount / 3;
						} else if (bs.length > 3 && bs[bs.length - 3] < 0) {
							maxCharCount = maxCharCount / 3;
						}
						if (attribute.length() > maxCharCount && header.layers[i].fields[k + 1].length > 0) {
							attribute = attribute.substring(0, maxCharCount);
						}
						bytes = bytesWithin(attribute, header.layers[i].fields[k + 1].length);
						otherFileBuilder.write(bytes);
						spaceCount[0] = header.layers[i].fields[k + 1].length - bytes.length;
						for (int n = 0; n < spaceCount[0]; n++) {
							otherFileBuilder.write(' ');
						}
						offset += header.layers[i].fields[k + 1].length;
					}
					// The shape comes last in the record, after the name, as load reads it.
					geometryToBytes(feature.getShape(), mainFileBuilder);
				}
			}
			// Each old file is deleted and written afresh, the main file before the side file.
			File file = new File(dataSourcePath);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream output = new FileOutputStream(file); 
			output.write(mainFileBuilder.toByteArray());
			mainFileBuilder.close();
			mainFileBuilder = null;
			output.close();
			output = null;

			file = new File(datFilePath);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			output = new FileOutputStream(file); 
			output.write(otherFileBuilder.toByteArray());
			otherFileBuilder.close();
			otherFileBuilder = null;
			output.close();
			output = null;
		} catch (Exception e) {
			System.out.println("UseDataInterface.save error" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Set path of the data source file; the attribute file path is derived from it by replacing the last three characters with "dat".
	 * @param path Path of the data source file
	 */
	public void setDataSource(String path) {
		dataSourcePath = path;
		datFilePath = path.substring(0, path.length() - 3) + "dat";
	}
	
	/**
	 * Update a feature of a feature class in the database.
	 * @param dfc {@link DynamicFeatureClass} where the feature is stored
	 * @param aFeature {@link IFeature} to save
	 * @param updateShape Whether to update shape
	 */
	public void updateFeature(DynamicFeatureClass dfc, IFeature aFeature, boolean updateShape) {
		// Writes the feature's values, and its serialized shape when updateShape is set, to the
		// row whose rowid is the feature's oid. dfc supplies only the table name and field list;
		// the in-memory class is not changed and is not checked against featureClasses.
		ContentValues values = new ContentValues();
		if (updateShape) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oout = new ObjectOutputStream(out);
				oout.writeObject(aFeature.getShape());
				oout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			values.put("shape", out.toByteArray());
		}
		for (int i = 0; dfc.getFields() != null && i < dfc.getFields().length; i++) {
			values.put(dfc.getFields()[i], aFeature.getValue(i));
		}
		database.update(dfc.getName(), values, String.format("rowid=%d", aFeature.getOid()), null);
	}
}
