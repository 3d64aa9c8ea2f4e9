/*
 * Builds a five-layer map in a temporary folder from a SQLite file of serialized shapes, a
 * fixed-layer data file and a map text file, then loads it into a MapControl. The tests check the
 * elevation range from ContourMaker, the layout of its contour line arrays and the rings
 * ContourCustomDraw renders. Pixels are read from the image cache after map coordinates are turned
 * into screen points.
 */
package cn.braverex.contour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.MapView;
import cn.braverex.gridgis.geodatabase.DataFiles;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A map over 0..100 x 0..100 on a 200 x 200 map control, its points drawn as dots: the
 * shapefile layer hill (11 x 11 points 10 apart, elev 100 less the distance to the peak 50,50),
 * posts (points without elev), tracks (a line with elev, out of view), ridge (41 points across x,
 * 2.5 apart, by 5 along y, elev 100 less 7.5 a unit from x 50, at least 0) and the fixed layer
 * wells (points with ELEV 3 and 7).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class ContourTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MapControl mc;

	private static void row(SQLiteDatabase db, String layer, String field, String value, IGeometry shape)
			throws Exception {
		// One feature row: the attribute, the shape's envelope and the shape as Java-serialized
		// bytes, matching the columns created in setUp.
		ContentValues row = new ContentValues();
		row.put(field, value);
		row.put("xmin", shape.getEnvelope().getXMin());
		row.put("ymin", shape.getEnvelope().getYMin());
		row.put("xmax", shape.getEnvelope().getXMax());
		row.put("ymax", shape.getEnvelope().getYMax());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(shape);
		}
		row.put("shape", bytes.toByteArray());
		db.insert(layer, null, row);
	}

	private static String layer(String kind, String name) {
		// Text of one layer section: scale range 0 to 100000, visible and selectable, drawn with
		// white markers of size 1.
		return "[" + kind + "]\nMinScale=0\nMaxScale=100000\nValid=1\nVisible=1\nName=" + name
				+ "\nSelectable=1\nScaleSymbols=0\n[SimpleRenderer]\n[MarkerSymbol]\nSize=1\nAngle=0\nColor=255,255,255\nXoffset=0\nYoffset=0\n";
	}

	@Before
	public void setUp() throws Exception {
		File dir = folder.getRoot();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "map.dat"), null);
		for (String table : new String[] { "hill (elev", "posts (name", "tracks (elev", "ridge (elev" }) {
			// Each entry carries the opening parenthesis and first column, so this builds, for
			// example, create table hill (elev TEXT, xmin FLOAT, ...).
			db.execSQL("create table " + table + " TEXT, xmin FLOAT, ymin FLOAT, xmax FLOAT, ymax FLOAT, shape BLOB)");
		}
		for (int i = 0; i <= 100; i += 10) {
			for (int j = 0; j <= 100; j += 10) {
				// Example: (50,50) gets 100, while the corner (0,0) gets 100 - 70.71 = 29.29, the
				// lowest value.
				row(db, "hill", "elev", String.valueOf(100 - Math.hypot(i - 50, j - 50)), new Point(i, j));
			}
		}
		for (int i = 0; i <= 40; i++) {
			for (int j = 0; j <= 100; j += 25) {
				// Example: i = 14 gives x = 35 and 100 - 7.5 * 15 = -12.5, raised to 0; i = 20
				// gives x = 50 and 100.
				row(db, "ridge", "elev", String.valueOf(Math.max(0, 100 - 7.5 * Math.abs(i * 2.5 - 50))), new Point(i * 2.5, j));
			}
		}
		row(db, "posts", "name", "P", new Point(20, 20));
		// Both ends, (200,200) and (300,300), lie outside the 0..100 map extent.
		row(db, "tracks", "elev", "5", new LineString(new double[] { 200, 200, 300, 300 }));
		db.execSQL("create table wells (ELEV TEXT, __mbr BLOB)");
		DataFiles data = DataFiles.header(2, "wells:1:ELEV=4");
		for (int id = 1; id <= 2; id++) {
			// One record per well, with ELEV 3 and 7 at points (30,40) and (60,40), matching the
			// wells rows below.
			data.b(0).i(id).text(String.valueOf(id * 4 - 1), 4).f(id * 30, 40);
			ContentValues row = new ContentValues();
			row.put("rowid", id);
			row.put("ELEV", String.valueOf(id * 4 - 1));
			// The __mbr blob is two little-endian floats, the point's x and y.
			row.put("__mbr", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(id * 30).putFloat(40).array());
			db.insert("wells", null, row);
		}
		db.close();
		Files.write(new File(dir, "main.map").toPath(), data.bytes());
		File map = new File(dir, "hill.map");
		// The layer order here sets the indices layer(int) uses: hill 0, posts 1, tracks 2, wells
		// 3, ridge 4.
		Files.write(map.toPath(), ("[Map]\nlabelColor=0,0,0\nLabelStyleCount=0\nXMin=0\nYMin=0\nXMax=100\nYMax=100\nLayerCount=5\n"
				+ layer("ShapefileLayer", "hill") + layer("ShapefileLayer", "posts") + layer("ShapefileLayer", "tracks")
				+ layer("FixedShapefileLayer", "wells") + layer("ShapefileLayer", "ridge")).getBytes(StandardCharsets.UTF_8));
		mc = new MapControl(new MapView(App.getInstance()), 200, 200);
		assertTrue(mc.loadMap(map.getPath(), (byte) 0));
	}

	private IShapefileLayer layer(int index) {
		return (IShapefileLayer) mc.getMap().getLayer(index);
	}

	private int at(double x, double y) {
		Point p = new Point();
		// Map point to screen pixel, then that pixel is read from the cached map image.
		mc.getDisplay().getDisplayTransformation().fromMapPoint(x, y, p);
		return mc.getImageCache().getPixel((int) p.getX(), (int) p.getY());
	}

	@Test
	public void contoursOfAHillAreNestedRingsDrawnInTheirColours() throws Exception {
		assertEquals("hill", ((ILayer) layer(0)).getName());
		ContourMaker maker = new ContourMaker();
		// The range is the lowest and highest elevation: the corners at 100 - sqrt(5000) and the
		// peak at 100; 11 and 11 match the 11 by 11 point grid.
		assertArrayEquals(new double[] { 100 - Math.hypot(50, 50), 100 }, maker.BeginMakeContour(layer(0), 11, 11, 0, 0), 1e-9);
		ContourCustomDraw draw = new ContourCustomDraw(mc);
		draw.setContourMaker(maker);
		int[] colors = { Color.RED, Color.BLUE, Color.GREEN };
		for (int k = 0; k < 3; k++) {
			// a ring of radius 45, 30, 15 around the peak, a little inside it between nodes
			double level = 55 + 15 * k, radius = 100 - level;
			assertTrue(draw.addContour(level, colors[k]));
			double[] line = maker.MakeContour(level);
			// The array is laid out as [line count, point count n, x1, y1, ..., xn, yn]; there is
			// one ring, and its last point repeats its first, so it is closed.
			int n = (int) line[1];
			assertEquals(1, line[0], 0);
			assertEquals(2 + 2 * n, line.length);
			assertEquals(line[2], line[2 * n], 0);
			assertEquals(line[3], line[2 * n + 1], 0);
			for (int i = 0; i < n; i++) {
				double r = Math.hypot(line[2 + 2 * i] - 50, line[3 + 2 * i] - 50);
				// Between grid nodes the contour follows chords, which lie inside the circle, so a
				// point may fall up to 2 units short of the radius.
				assertTrue(r + " at level " + level, r < radius + 1e-9 && r > radius - 2);
			}
		}
		// 20 is below the lowest elevation of about 29.29, so no contour is added.
		assertFalse(draw.addContour(20, Color.BLACK));
		draw.clearup();
		assertNull(maker.MakeContour(60));

		mc.addCustomDraw(draw);
		mc.refreshSync();
		Bitmap image = mc.getImageCache();
		try (FileOutputStream png = new FileOutputStream("target/contours.png")) {
			image.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// The level-55 ring has radius 45 and reaches x = 95 at y = 50, so 94.5 sits just inside
		// it; in the same way 79.5 is inside the radius-30 ring and 35.5 inside the radius-15
		// ring, while (45,45) lies within all rings, where nothing is drawn.
		assertEquals(Color.RED, at(94.5, 50));
		assertEquals(Color.BLUE, at(50, 79.5));
		assertEquals(Color.GREEN, at(35.5, 50));
		assertEquals(Color.WHITE, at(45, 45));
	}

	@Test
	public void aGridOfMoreColumnsThanRowsPutsTheContourWhereTheDataHaveIt() {
		ContourMaker maker = new ContourMaker();
		// 5 and 41 match the ridge's five rows along y and its 41 points across x.
		maker.BeginMakeContour(layer(4), 5, 41, 0, 0);
		double[] lines = maker.MakeContour(50);
		// Level 50 is met where 7.5 * |x - 50| = 50, at x = 43.333 and 56.667, which gives one
		// line on each side of the ridge.
		assertEquals(2, lines[0], 0);
		// Each line block is a point count followed by its coordinates, so the next block starts 1
		// + 2n entries further on.
		for (int i = 1, n = 0; i < lines.length; i += 1 + 2 * n) {
			n = (int) lines[i];
			for (int k = 0; k < n; k++) {
				double x = lines[i + 1 + 2 * k];
				assertEquals(x < 50 ? 43.333 : 56.667, x, 1e-3);
			}
		}
		maker.EndMakeContour();
	}

	@Test
	public void onlyPointLayersWithAnElevationFieldGiveAZRange() {
		ContourMaker maker = new ContourMaker();
		// posts has no elev field and tracks holds a line, so neither gives a range; wells gives
		// ELEV 3 and 7.
		assertNull(maker.BeginMakeContour(layer(1), 11, 11, 1, 0));
		assertNull(maker.BeginMakeContour(layer(2), 11, 11, 1, 0));
		assertArrayEquals(new double[] { 3, 7 }, maker.BeginMakeContour(layer(3), 2, 2, 1, 0), 0);
		maker.EndMakeContour();
	}
}
