/*
 * Connects a map's data file to its layer database. The features to draw come from the data
 * provider's class of the layer's name, while counts use the table of that name in map.dat. The
 * database is one static handle shared by every layer and by FeatureIterator; getDB opens it
 * lazily and replaces it whenever the data provider's path points to another folder.
 */
package cn.braverex.gridgis.shapefile;

import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.FeatureRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;

/**
 * A read-only layer of the map's data file: the data provider puts the features of the visible
 * bounds into the feature class of the data file's layer of the same name. Its table in the layer
 * database holds the attributes for queries: the data file's fields as columns, then __mbr (8 bytes:
 * a point's x, y; 16 bytes: xmin, ymin, xmax, ymax; floats, little-endian), the rowid being the
 * feature id of the data file.
 */
public class FixedShapefileLayer extends AbstractShapefileLayer {

	/**
	 * The layer database: map.dat beside the data file, open from the first use until the map is
	 * closed (ShapefileLayer.close) or another map's is opened.
	 */
	static SQLiteDatabase db;

	private DynamicFeatureClass empty;

	public FixedShapefileLayer(short id, String name, float maximumScale, float minimumScale, boolean visible,
			boolean selectable, FeatureRenderer renderer) {
		super(id, name, maximumScale, minimumScale, visible, selectable, renderer);
		// Returned by getFeatureClass when the data provider has no class of this name, so callers
		// never receive null.
		empty = new DynamicFeatureClass(name, new String[0], 0);
	}

	/**
	 * @return the layer database of the map whose data file the data provider reads, made when
	 *         there is none
	 */
	public static SQLiteDatabase getDB() {
		String dic = DataProvider.getDataProvider().getDicPath();
		// Keeps the folder of the path with its slash: /maps/city/data gives /maps/city/map.dat,
		// and a path with no slash gives the bare name map.dat.
		String path = dic.substring(0, dic.lastIndexOf('/') + 1) + "map.dat";
		if (db == null || !db.getPath().equals(path)) {
			// ShapefileLayer.close runs before the handle is replaced by the new database.
			ShapefileLayer.close();
			// a protected file being read is no reason to delete it, as the default handler would
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY,
					new DatabaseErrorHandler() {
						public void onCorruption(SQLiteDatabase database) {
						}
					});
		}
		return db;
	}

	/**
	 * Nothing of the previous bounds is kept here: the data provider lets go of the grid cells that
	 * leave the view, and the shapefile layers keep their whole tables.
	 */
	public static void prepareData(IEnvelope previousBounds) {
	}

	/**
	 * The data provider has filled the feature class already.
	 */
	void load(IEnvelope bounds) {
	}

	/**
	 * @return the data file's layer of this name, or an empty class when there is none
	 */
	public IFeatureClass getFeatureClass() {
		DynamicFeatureClass features = ((DataProvider) DataProvider.getDataProvider()).getFeatureClass(name);
		return features == null ? empty : features;
	}

	/**
	 * @return the count of the rows of the layer's table
	 */
	public int getFeatureCount() {
		// Brackets quote the table name for SQLite, so names with spaces or keywords still work.
		// The count is of the table's rows, not of the features currently loaded.
		return (int) DatabaseUtils.queryNumEntries(getDB(), "[" + name + "]");
	}

	/**
	 * @return the extent of the data file
	 */
	public IEnvelope getFullExtent() {
		getFeatureClass();
		DataProvider.FileHeader header = DataProvider.getDataProvider().getFileHeader();
		// With no header the extent is the inverted empty box; otherwise a Clone of the header's
		// extent is returned rather than the header's own object.
		return header == null ? new Envelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE)
				: (IEnvelope) ((Envelope) header.fullExtent).Clone();
	}

	/**
	 * @return the data file's first field, which gives the labels
	 */
	public String getNameField() {
		String[] fields = getFeatureClass().getFields();
		// An empty field list gives null, which means no labels.
		return fields.length == 0 ? null : fields[0];
	}
}
