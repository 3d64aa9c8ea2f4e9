/*
 * Runs ShapefileLayer, FixedShapefileLayer and FeatureIterator against tables in the database that
 * FixedShapefileLayer.getDB returns. setUp points the shared DataProvider at a data file and a
 * grid index. It fills the two tables, gives the display its map-to-pixel transformation and
 * begins drawing. Each test then draws onto the bitmap and reads pixels back with at, or loads
 * features and checks their values. The static ShapefileLayer.close runs after every test. The
 * update test also calls it partway through, then builds a new layer, so that what it reads comes
 * from the stored rows.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.DataProviderTest;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A map folder with the data file of DataProviderTest and the layer database map.dat: the
 * shapefile layer "parcels" (squares a 10..40, b 50..90 and c 200..220, kinds a, b, a) and the
 * attribute table of the fixed layer "poi". Drawn on 200 x 200 pixels showing 0..100, y up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class ShapefileLayerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every drawing test paints into this 200 x 200 bitmap. The display wraps a canvas over it and
	 * gets its transformation in setUp.
	 */
	private Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
	private Display display = new Display(new Canvas(bitmap), null);

	/**
	 * The ring holds 5 points as 10 doubles in x, y order. It runs (min, min), (min, max), (max,
	 * max), (max, min) and ends where it began, so it is closed. For example square(10, 40) gives
	 * a 30 x 30 square from 10 to 40 on both axes.
	 */
	private static Polygon square(double min, double max) {
		LinearRing ring = new LinearRing(5, null);
		double[] xy = { min, min, min, max, max, max, max, min, min, min };
		System.arraycopy(xy, 0, ring.getPoints(), 0, 10);
		return new Polygon(ring);
	}

	/**
	 * Each parcel row carries its bounding box in xmin..ymax from the shape's envelope and the
	 * geometry as the bytes of ShapefileLayer.toBytes. For square(50, 90) the four box columns
	 * hold 50, 50, 90, 90.
	 */
	private static void parcel(SQLiteDatabase db, IGeometry shape, String name, String kind) {
		ContentValues row = new ContentValues();
		row.put("name", name);
		row.put("kind", kind);
		IEnvelope box = shape.getEnvelope();
		row.put("xmin", box.getXMin());
		row.put("ymin", box.getYMin());
		row.put("xmax", box.getXMax());
		row.put("ymax", box.getYMax());
		row.put("shape", ShapefileLayer.toBytes(shape));
		db.insert("parcels", null, row);
	}

	/**
	 * The rowid is set explicitly so it becomes the feature's oid, which the iterator test reads
	 * as 2. The __mbr blob is two little-endian floats, x then y, so B at (80, 80) is stored as
	 * the 8 bytes of 80f and 80f.
	 */
	private static void poi(SQLiteDatabase db, int id, String name, String elev, float x, float y) {
		ContentValues row = new ContentValues();
		row.put("rowid", id);
		row.put("name", name);
		row.put("elev", elev);
		row.put("__mbr", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(x).putFloat(y).array());
		db.insert("poi", null, row);
	}

	@Before
	public void setUp() throws Exception {
		DataProvider dp = (DataProvider) DataProvider.getDataProvider();
		dp.setDataSource(DataProviderTest.data(folder.getRoot()).getPath(), 0);
		dp.setGridIndexs(new String[] { folder.getRoot() + "/yard.ind" }, new float[] { 0 }, new float[] { 1 });
		SQLiteDatabase db = FixedShapefileLayer.getDB();
		db.execSQL("CREATE TABLE [parcels] ([name] TEXT, [kind] TEXT, [xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [shape] BLOB)");
		parcel(db, square(10, 40), "a", "a");
		parcel(db, square(50, 90), "b", "b");
		parcel(db, square(200, 220), "c", "a");
		db.execSQL("CREATE TABLE [poi] ([name] TEXT, [elev] TEXT, [__mbr] BLOB)");
		poi(db, 1, "A", "5", 10, 10);
		poi(db, 2, "B", "9", 80, 80);
		// The transformation maps pixels 0..200 onto map units 0..100: two pixels a map unit, or
		// 0.5 map units a pixel.
		display.setDisplayTransformation(
				new DisplayTransformation(new Envelope(0, 200, 0, 200), new Envelope(0, 100, 0, 100), null, 11, false));
		display.beginDraw();
	}

	@After
	public void tearDown() {
		ShapefileLayer.close();
	}

	/**
	 * Map coordinates become pixels by doubling, and y is flipped because pixel rows grow
	 * downward. For example map (25, 25) reads pixel (50, 150) and map (70, 70) reads pixel (140,
	 * 60).
	 */
	private int at(double x, double y) {
		return bitmap.getPixel((int) (x * 2), (int) (200 - y * 2));
	}

	@Test
	public void aShapefileLayerDrawsTheFeaturesInViewWithItsRenderer() throws Exception {
		UniqueValueRenderer renderer = new UniqueValueRenderer(null, null);
		// Field index 1 is the kind column, so parcels a and c pick the red symbol and b picks the
		// blue one.
		renderer.setFieldIndex(1);
		renderer.setSymbol("a", new FillSymbol(Color.RED, null));
		renderer.setSymbol("b", new FillSymbol(Color.BLUE, null));
		ShapefileLayer layer = new ShapefileLayer((short) 0, "parcels", 1000, 0, true, true, renderer);
		layer.draw(display);
		// The drawing is kept as a PNG in target for looking at. FileOutputStream throws if that
		// folder does not exist.
		try (FileOutputStream png = new FileOutputStream(new File("target", "shapefile-layer.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		assertEquals(Color.RED, at(25, 25));
		assertEquals(Color.BLUE, at(70, 70));
		// Map (45, 45) lies in the gap between square a (10..40) and square b (50..90), so nothing
		// is painted there.
		assertEquals(0, at(45, 45));
		// Only a and b fall in the 0..100 view, so the loaded feature class holds 2. The layer
		// still counts all 3 rows, and c at 200..220 sets the full extent's xmax.
		assertEquals(2, layer.getFeatureClass().getFeatureCount());
		assertEquals(3, layer.getFeatureCount());
		// 5 is the shapefile code for polygons. The point layer in the fixed-layer test reports 1.
		assertEquals(5, layer.getShapeType());
		assertEquals("name", layer.getNameField());
		assertEquals(220, layer.getFullExtent().getXMax(), 0);

		// outside its zoom range (here 0.5 map units a pixel) a layer draws nothing
		bitmap.eraseColor(0);
		new ShapefileLayer((short) 0, "parcels", 0.4f, 0, true, true, renderer).draw(display);
		assertEquals(0, at(25, 25));
	}

	@Test
	public void anUpdatedFeatureIsStoredInItsRow() {
		ShapefileLayer layer = new ShapefileLayer((short) 0, "parcels", 1000, 0, true, true, null);
		layer.load(new Envelope(0, 100, 0, 100));
		IFeature a = layer.getFeatureClass().getFeature(0);
		// The clone is shifted 50 units in x, so square a moves from 10..40 to 60..90.
		IFeature moved = a.clone(true, false);
		moved.getShape().offset(50, 0);
		assertTrue(layer.updateFeature(a, moved, true, false));
		// A feature that is not one of the layer's rows makes updateFeature return false.
		assertFalse(layer.updateFeature(new cn.braverex.gridgis.geodatabase.Feature(square(0, 1), "x", 99, 0, 0), moved,
				true, false));

		ShapefileLayer.close();
		layer = new ShapefileLayer((short) 0, "parcels", 1000, 0, true, true, null);
		layer.load(new Envelope(0, 100, 0, 100));
		// The first feature read after reopening starts at 60, which is 10 plus the 50 of the
		// offset, so the update reached the stored row.
		assertEquals(60, layer.getFeatureClass().getFeature(0).getExtent().getXMin(), 0);
	}

	@Test
	public void aFixedLayerDrawsTheDataProvidersFeatures() {
		FixedShapefileLayer layer = new FixedShapefileLayer((short) 0, "poi", 1000, 0, true, true,
				new SimpleRenderer("", "", new MarkerSymbol(10, 0, Color.RED, 0, 0)));
		// The provider is refreshed for the 0..100 view at 0.5 map units a pixel before drawing.
		// The fixed layer then draws the points it holds, A at (10, 10) and B at (80, 80).
		DataProvider.getDataProvider().refreshNodes(new Envelope(0, 100, 0, 100), 0.5f);
		layer.draw(display);
		assertEquals(Color.RED, at(10, 10));
		assertEquals(Color.RED, at(80, 80));
		assertEquals(2, layer.getFeatureCount());
		assertEquals(1, layer.getShapeType());
		assertEquals("name", layer.getNameField());
		assertEquals(100, layer.getFullExtent().getXMax(), 0);
	}

	@Test
	public void theIteratorWalksTheFeaturesOfALayerInABox() {
		FeatureIterator parcels = new FeatureIterator();
		// The box 0..60 overlaps a (10..40) and the lower part of b (50..90) but not c (200..220).
		// next returns null once the matches run out.
		parcels.open("parcels", new Envelope(0, 60, 0, 60), null);
		assertEquals("a", parcels.next().getName());
		assertEquals("b", parcels.next().getName());
		assertNull(parcels.next());
		parcels.close();

		FeatureIterator poi = new FeatureIterator();
		poi.open("poi", new Envelope(50, 100, 50, 100), null);
		IFeature b = poi.next();
		assertEquals(2, b.getOid());
		// The values are only the attribute columns name and elev; the __mbr blob becomes the
		// point shape, with y read back as 80.
		assertArrayEquals(new String[] { "B", "9" }, b.getValues());
		assertEquals(80, ((Point) b.getShape()).getY(), 0);
		assertNull(poi.next());
		poi.close();
	}
}
