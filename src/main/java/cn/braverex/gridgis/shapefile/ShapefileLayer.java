/*
 * Keeps an editable layer's rows in memory and writes edits back through SQLite. The static
 * methods act on the one connection in FixedShapefileLayer.db, which all layers share, and
 * beginEdit must come before endEdit. The instance side keeps two caches: features holds every
 * row, read once, and featureClass holds the subset inside the bounds last passed to load. Every
 * public getter calls features() first, because featureClass does not exist before it.
 */
package cn.braverex.gridgis.shapefile;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.FeatureRenderer;
import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * An editable layer: its table in the layer database has the attribute columns, then xmin, ymin,
 * xmax, ymax and shape (the geometry, Java-serialised as the user data store keeps it); a feature's
 * id is its rowid, and its label the column called name. The whole table is read at the first
 * draw and kept, so a protected layer database need be readable only then.
 */
public class ShapefileLayer extends AbstractShapefileLayer {

	/**
	 * Holds every row in read order; it is null until the first features() call and is never
	 * reread.
	 */
	private Vector features;
	private DynamicFeatureClass featureClass;

	public ShapefileLayer(short id, String name, float maximumScale, float minimumScale, boolean visible,
			boolean selectable, FeatureRenderer renderer) {
		super(id, name, maximumScale, minimumScale, visible, selectable, renderer);
	}

	/**
	 * Closes the layer database of the map.
	 */
	public static void close() {
		if (FixedShapefileLayer.db != null) {
			FixedShapefileLayer.db.close();
			// Clearing the field makes a second close do nothing.
			FixedShapefileLayer.db = null;
		}
	}

	/**
	 * Starts the edits that endEdit stores together.
	 */
	public static void beginEdit() {
		FixedShapefileLayer.getDB().beginTransaction();
	}

	public static void endEdit() {
		SQLiteDatabase db = FixedShapefileLayer.getDB();
		// Marking the transaction successful before ending it commits every change made since
		// beginEdit; ending without the mark would roll them back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * The edits are not kept for undoing (the edit tool's undo only unselects), so the bracket
	 * around one undoable action records nothing.
	 */
	public static void beginAddUndo() {
	}

	public static void endAddUndo() {
	}

	private Vector features() {
		if (features == null) {
			features = new Vector();
			FeatureIterator rows = new FeatureIterator();
			int type = 0;
			rows.open(name, null, null);
			for (IFeature feature = rows.next(); feature != null; feature = rows.next()) {
				features.addElement(feature);
				// The class type comes from the last row read, and an empty table leaves it at 0.
				type = feature.getShape().getGeometryType();
			}
			rows.close();
			// Three stored types are mapped to other values and the rest are kept as they are: a
			// last row of type 12 gives 3, and one of type 7 gives 7.
			featureClass = new DynamicFeatureClass(name, rows.fields, type == 8 ? 1 : type == 12 ? 3 : type == 10 ? 5 : type);
		}
		return features;
	}

	void load(IEnvelope bounds) {
		Vector all = features();
		// Cleared first so that features from earlier bounds do not stay in the class.
		featureClass.clearFeatures();
		for (int i = 0; i < all.size(); i++) {
			IFeature feature = (IFeature) all.elementAt(i);
			if (intersects(feature.getExtent(), bounds)) {
				featureClass.addFeature(feature);
			}
		}
	}

	public IFeatureClass getFeatureClass() {
		features();
		return featureClass;
	}

	public int getFeatureCount() {
		return features().size();
	}

	public IEnvelope getFullExtent() {
		Vector all = features();
		// Starts inverted so the first union takes that feature's extent; an empty layer returns
		// this envelope as it is, with min above max.
		Envelope extent = new Envelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		for (int i = 0; i < all.size(); i++) {
			extent.union(((IFeature) all.elementAt(i)).getExtent());
		}
		return extent;
	}

	public String getNameField() {
		features();
		int index = featureClass.getNameIndex();
		// An index of -1 means the class found no name column, which gives null.
		return index == -1 ? null : featureClass.getFields()[index];
	}

	/**
	 * Stores the new feature in the old one's row and puts it in the old one's place.
	 * 
	 * @param updateShape
	 *            whether the shape and its bounds are stored
	 * @param updateValues
	 *            whether the attributes are stored
	 * @return whether the row was stored
	 */
	public boolean updateFeature(IFeature oldFeature, IFeature newFeature, boolean updateShape, boolean updateValues) {
		ContentValues values = new ContentValues();
		if (updateShape) {
			IEnvelope extent = newFeature.getExtent();
			values.put("xmin", extent.getXMin());
			values.put("ymin", extent.getYMin());
			values.put("xmax", extent.getXMax());
			values.put("ymax", extent.getYMax());
			values.put("shape", toBytes(newFeature.getShape()));
		}
		String[] fields = getFeatureClass().getFields();
		// Values are matched by position, so value i of the new feature goes to column i of the
		// class's fields.
		for (int i = 0; updateValues && i < fields.length; i++) {
			// Square brackets quote the column name, so names with spaces or keywords still work
			// in SQLite.
			values.put("[" + fields[i] + "]", newFeature.getValue(i));
		}
		try {
			// The row is found by its rowid, which is the feature's oid. Any result other than
			// exactly one changed row counts as failure and leaves both caches as they were.
			if (getDatabase().update("[" + name + "]", values, "rowid=?",
					new String[] { String.valueOf(oldFeature.getOid()) }) != 1) {
				return false;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		// indexOf compares with equals, so a feature missing from the cache leaves features
		// unchanged, while the class still receives the new one.
		int index = features.indexOf(oldFeature);
		if (index != -1) {
			features.setElementAt(newFeature, index);
		}
		// The new feature joins the class whatever its extent, until the next load filters by
		// bounds again.
		featureClass.removeFeature(oldFeature);
		featureClass.addFeature(newFeature);
		return true;
	}

	static byte[] toBytes(IGeometry shape) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(shape);
			out.close();
		} catch (IOException e) {
			// A shape that is not serialisable throws NotSerializableException, an IOException,
			// and it is rethrown here unchecked.
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	static IGeometry toShape(byte[] bytes) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			// Bytes that hold another type throw ClassCastException, which is not wrapped.
			IGeometry shape = (IGeometry) in.readObject();
			in.close();
			return shape;
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
