/*
 * Builds the sample map on disk in three parts: a SQLite database of shape tables, a data file
 * assembled with DataFiles, and a map file of ini-style sections that names four layers. The order
 * of the layer sections is the order tests index the layers by: parcels 0, roads 1, poi 2, trees
 * 3. write returns the map file, ready for loadMap.
 */
package cn.braverex.gridgis.controls;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.geodatabase.DataFiles;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the sample map into a folder: the map file yard.map (main.map format) over 0..100 x
 * 0..100, its layer database map.dat with the shapefile layers parcels (green squares A 10..40 and
 * B 60..90 x 10..40), roads (a blue line Main along y 50, from x -100 to 200) and poi (red points
 * Office 25,75 and Gate 75,75), and the data file main.map with the fixed layer trees (a magenta
 * point Oak 50,90). Every feature has a name, which labels it.
 */
public class SampleMap {

	public static File write(File dir) throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "map.dat"), null);
		// Each call creates one table and inserts one row per shape, with the names given in the
		// same order.
		table(db, "parcels", new String[] { "A", "B" }, square(10, 10, 40), square(60, 10, 90));
		table(db, "roads", new String[] { "Main" }, new LineString(new double[] { -100, 50, 200, 50 }));
		table(db, "poi", new String[] { "Office", "Gate" }, new Point(25, 75), new Point(75, 75));
		db.close();

		File map = new File(dir, "yard.map");
		// The header and the chained writers build the bytes of main.map, the file the fixed layer
		// trees is read from.
		DataFiles data = DataFiles.header(1, "trees:1:name=8");
		data.b(0).i(1).text("Oak", 8).f(50, 90);
		Files.write(new File(dir, "main.map").toPath(), data.bytes());

		// Colours are red,green,blue triples, and 0..100 is the extent a 200 x 200 control opens
		// with.
		Files.write(map.toPath(), ("[Map]\nlabelColor=0,0,0\nLabelStyleCount=0\nXMin=0\nYMin=0\nXMax=100\nYMax=100\nLayerCount=4\n"
				+ layer("ShapefileLayer", "parcels", "[FillSymbol]\nFillColor=0,255,0\nOutlineWidth=1\nOutlineColor=0,0,0\n")
				+ layer("ShapefileLayer", "roads", "[LineSymbol]\nWidth=3\nColor=0,0,255\n")
				+ layer("ShapefileLayer", "poi", "[MarkerSymbol]\nSize=10\nAngle=0\nColor=255,0,0\nXoffset=0\nYoffset=0\n")
				+ layer("FixedShapefileLayer", "trees", "[MarkerSymbol]\nSize=8\nAngle=0\nColor=255,0,255\nXoffset=0\nYoffset=0\n"))
				.getBytes(StandardCharsets.UTF_8));
		return map;
	}

	/**
	 * A layer section as MapControl.rewriteIni writes it, drawn at every zoom with one symbol.
	 */
	private static String layer(String kind, String name, String symbol) {
		// Valid, Visible and Selectable are all 1, and the scale range 0..100000 spans every zoom
		// the tests reach.
		return "[" + kind + "]\nMinScale=0\nMaxScale=100000\nValid=1\nVisible=1\nName=" + name
				+ "\nSelectable=1\nScaleSymbols=0\n[SimpleRenderer]\n" + symbol;
	}

	static Polygon square(double x, double y, double x2) {
		// The side is x2 - x, so square(10, 10, 40) is the closed ring (10,10), (10,40), (40,40),
		// (40,10), (10,10).
		double[] xy = { x, y, x, y + x2 - x, x2, y + x2 - x, x2, y, x, y };
		LinearRing ring = new LinearRing(5, null);
		// The coordinates go straight into the ring's point array, so the envelope is recalculated
		// afterwards to match them.
		System.arraycopy(xy, 0, ring.getPoints(), 0, xy.length);
		ring.recalcEnvelope();
		return new Polygon(ring);
	}

	/**
	 * A shapefile layer's table: name, the bounds and the Java-serialised shape.
	 */
	private static void table(SQLiteDatabase db, String layer, String[] names, IGeometry... shapes) throws Exception {
		// Table names go in brackets, so the layer name is always read as an identifier.
		db.execSQL("create table [" + layer + "] (name TEXT, xmin FLOAT, ymin FLOAT, xmax FLOAT, ymax FLOAT, shape BLOB)");
		for (int i = 0; i < shapes.length; i++) {
			ContentValues row = new ContentValues();
			// names must hold at least as many entries as shapes.
			row.put("name", names[i]);
			IEnvelope box = shapes[i].getEnvelope();
			row.put("xmin", box.getXMin());
			row.put("ymin", box.getYMin());
			row.put("xmax", box.getXMax());
			row.put("ymax", box.getYMax());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(shapes[i]);
			}
			// The stream was closed when the try block ended, so its buffered bytes are all in the
			// array.
			row.put("shape", bytes.toByteArray());
			db.insert("[" + layer + "]", null, row);
		}
	}
}
