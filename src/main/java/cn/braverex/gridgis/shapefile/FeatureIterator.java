/*
 * Reads a layer's table row by row through a cursor. open runs the query and works out which
 * columns are attributes; next turns the following row whose bounds meet the box into a Feature;
 * close releases the cursor. The box test happens here in Java, so every row of the table is read.
 */
package cn.braverex.gridgis.shapefile;

import android.database.Cursor;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.Converter;

import java.util.Arrays;

/**
 * Walks the rows of a layer's table in the layer database whose bounds meet a box. A
 * ShapefileLayer's table gives each feature its shape; a FixedShapefileLayer's table (attribute
 * columns, then __mbr) keeps the shapes in the data file and gives only a point layer's points.
 */
public class FeatureIterator {

	private Cursor cursor;
	private IEnvelope extent;
	private int mbrColumn;
	private int nameIndex;
	/**
	 * The attribute columns of the open table.
	 */
	String[] fields;

	/**
	 * @param extent
	 *            the box, or null for every row
	 * @param where
	 *            a condition on the rows; the callers give none (null)
	 */
	public void open(String layerName, IEnvelope extent, String where) {
		this.extent = extent;
		// Selecting rowid first puts the feature id at column 0 and the attributes from column 1
		// on.
		cursor = FixedShapefileLayer.getDB().rawQuery("select rowid, * from [" + layerName + "]", null);
		mbrColumn = cursor.getColumnIndex("__mbr");
		// Without __mbr, the last five columns are xmin, ymin, xmax, ymax and the shape blob. For
		// columns rowid, a, b plus those five, the count is 8 and the attributes are names 1 up to
		// 3, that is a and b.
		fields = Arrays.copyOfRange(cursor.getColumnNames(), 1,
				mbrColumn != -1 ? mbrColumn : cursor.getColumnCount() - 5);
		nameIndex = -1;
		// A later column named name, in any letter case, replaces an earlier one.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equalsIgnoreCase("name")) {
				nameIndex = i;
			}
		}
	}

	/**
	 * @return the next feature, or null after the last
	 */
	public IFeature next() {
		while (cursor.moveToNext()) {
			IGeometry shape = null;
			IEnvelope box;
			if (mbrColumn != -1) {
				byte[] mbr = cursor.getBlob(mbrColumn);
				float x = Converter.bytesToFloatLittleEndian(mbr, 0), y = Converter.bytesToFloatLittleEndian(mbr, 4);
				// 8 bytes hold a point's x, y, which is also its shape; 16 bytes give only a box
				// and leave the shape null.
				if (mbr.length == 8) {
					shape = new Point(x, y);
					box = shape.getEnvelope();
				} else {
					box = new Envelope(x, Converter.bytesToFloatLittleEndian(mbr, 8), y,
							Converter.bytesToFloatLittleEndian(mbr, 12));
				}
			} else {
				// Skips rowid and the attributes; with two attributes the bounds start at column
				// 3.
				int column = fields.length + 1;
				box = new Envelope(cursor.getDouble(column), cursor.getDouble(column + 2), cursor.getDouble(column + 1),
						cursor.getDouble(column + 3));
				shape = ShapefileLayer.toShape(cursor.getBlob(column + 4));
			}
			// A null box keeps every row.
			if (extent != null && !AbstractShapefileLayer.intersects(box, extent)) {
				continue;
			}
			String[] values = new String[fields.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = cursor.getString(i + 1);
			}
			// The label is the name column's value, or null when there is none; the rowid is
			// passed on with the feature.
			Feature feature = new Feature(shape, nameIndex == -1 ? null : values[nameIndex], cursor.getInt(0), 0, 0);
			feature.setValues(values);
			return feature;
		}
		return null;
	}

	public void close() {
		cursor.close();
	}
}
