/*
 * Each test draws with one Display onto a fresh, transparent bitmap, then checks the pixels where
 * the transformation puts each map point; untouched pixels read 0. setUp builds the
 * transformation, binds it to the display, and writes small SVG files into the app's svg folder,
 * from which the createFromLib calls load symbols by file name. Some tests only turn or zoom the
 * transformation and read it back, and the label test gives the display new canvases.
 */
package cn.braverex.gridgis.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Draws through Display onto a 200 x 200 bitmap showing the map square 0..100 (half a map unit a
 * pixel), and reads the pixels where the transformation puts each shape.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class DisplayTest {

	private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;

	private Bitmap bitmap;
	private Display display;
	private DisplayTransformation dt;

	@Before
	public void setUp() throws Exception {
		bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The first envelope is the device's 200 x 200 pixels and the second is the map square,
		// each given as xmin, xmax, ymin, ymax.
		dt = new DisplayTransformation(new Envelope(0, 200, 0, 200), new Envelope(0, 100, 0, 100), null, 11, false);
		display = new Display(new Canvas(bitmap), null);
		display.setDisplayTransformation(dt);
		display.beginDraw();
		File lib = new File(App.getInstance().getFilesDir(), "svg");
		lib.mkdirs();
		svg(lib, "dot.svg", "<circle cx='5' cy='5' r='5' fill='#ff0000'/>");
		svg(lib, "tile.svg", "<rect x='0' y='0' width='10' height='10' fill='#ff0000'/>");
		// edges 6 px to each side of the middle (red and blue) and a red middle
		svg(lib, "edges.svg", "<line x1='0' y1='4' x2='20' y2='4' stroke='#ff0000' stroke-width='2'/>"
				+ "<line x1='0' y1='16' x2='20' y2='16' stroke='#0000ff' stroke-width='2'/>"
				+ "<line x1='0' y1='10' x2='20' y2='10' stroke='#ff0000' stroke-width='2'/>");
	}

	private static void svg(File lib, String name, String body) throws Exception {
		// The root is 10 x 10 for every file, whatever the body draws.
		Files.write(new File(lib, name).toPath(), ("<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'>"
				+ body + "</svg>").getBytes("UTF-8"));
	}

	private int at(double mapX, double mapY) {
		IPoint p = new Point();
		dt.fromMapPoint(mapX, mapY, p);
		// Truncates: map (50,50) is pixel (100,100), and (20,80) is pixel (40,40).
		return bitmap.getPixel((int) p.getX(), (int) p.getY());
	}

	private static LineString line(double... xy) {
		return new LineString(xy);
	}

	private static LinearRing ring(double x0, double y0, double x1, double y1) {
		return new LinearRing(new IPoint[] { new Point(x0, y0), new Point(x1, y0), new Point(x1, y1),
				new Point(x0, y1), new Point(x0, y0) }, 5);
	}

	@Test
	public void markersPicturesAndSvgMarkersSitOnTheirPoints() throws Exception {
		// A red marker of size 10, centred on pixel (100,100).
		display.DrawPoint(new Point(50, 50), new MarkerSymbol(10, 0, RED, 0, 0));

		Bitmap blue = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
		blue.eraseColor(BLUE);
		File png = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PictureMarkerSymbol picture = new PictureMarkerSymbol(6, 0, 0, 0, 0, new Image(png.getPath(), -1));
		display.DrawImagePoint(new Point(20, 80), picture);

		SVGMarkerSymbol svg = (SVGMarkerSymbol) SVGMarkerSymbol.createFromLib("dot.svg", 2, 2, 0, RED, GREEN);
		// The SVG dot lands on pixel (160,40); the test expects green there although the file
		// fills red, and a picture 20 px wide, the file's 10 px times 2.
		display.DrawImagePoint(new Point(80, 80), svg);

		assertEquals(RED, at(50, 50));
		assertEquals(BLUE, at(20, 80));
		assertEquals(GREEN, at(80, 80));
		// Map (35,80) is pixel (70,40), between the symbols.
		assertEquals(0, at(35, 80));
		assertEquals(png.getName(), picture.getPicture().fileName);
		// Yellow is blue with each RGB channel inverted.
		assertEquals(Color.YELLOW, picture.getReversePicture().getBitmap().getPixel(3, 3));
		assertEquals(20, svg.getPicture().getWidth());
		assertEquals("dot.svg", svg.getSVGImage().fileName);
		// An unknown file name gives null, not a symbol.
		assertNull(SVGMarkerSymbol.createFromLib("missing.svg", 1, 1, 0, RED, GREEN));
	}

	@Test
	public void lineSymbolsDrawTheirStrokesAlongTheLine() {
		// road: 6 px in the first colour between 1 px edges in the second
		display.DrawSimpleline(line(10, 90, 90, 90), new SimpleLineSymbol(6, RED, (byte) 0, BLUE));
		// railway: white dashes inside; dash: gaps
		display.DrawSimpleline(line(10, 80, 90, 80), new SimpleLineSymbol(6, RED, (byte) 1, 0));
		// Style 3 at 4 px wide; the test expects transparent gaps along it.
		display.DrawSimpleline(line(10, 70, 90, 70), new SimpleLineSymbol(4, RED, (byte) 3, 0));
		// A blue 16 px marker with a yellow 6 px marker on top, used below as the repeated mark of
		// a marker line.
		MultiLayerSymbol marker = new MultiLayerSymbol();
		marker.addLayer(new MarkerSymbol(16, 0, BLUE, 0, 0));
		marker.addLayer(new MarkerSymbol(6, 0, Color.YELLOW, 0, 0));
		// markers 20 map units (40 px) apart from 5 units (10 px) in
		display.DrawPolyline(line(10, 50, 90, 50), new MarkerLineSymbol(marker, 40, 10, false));
		// Drawn along map y 25, pixel row 150; the SVG's outer lines at 4 and 16 sit 6 px from its
		// middle line at 10.
		SVGLineSymbol edges = (SVGLineSymbol) SVGLineSymbol.createFromLib("edges.svg", RED, GREEN);
		display.DrawPolyline(line(10, 25, 90, 25), edges);

		assertEquals(RED, at(50, 90));
		// Map y 91.9 is row 16, just outside the 6 px red band around row 20, on the blue edge.
		assertEquals(BLUE, at(50, 91.9));
		// colours samples pixel x 21..179 in half-unit steps, 159 samples in all.
		assertTrue(colours(80, RED) > 40 && colours(80, Color.WHITE) > 40);
		assertTrue(colours(70, RED) > 40 && colours(70, 0) > 20);
		// Marks every 40 px, starting 10 px along a line that begins at pixel 20: pixels 30, 70,
		// 110, 150, which are map x 15, 35, 55, 75; 2.5 units off is 5 px, past the yellow 6 px
		// but inside the blue 16 px.
		for (double x = 15; x < 90; x += 20) {
			assertEquals(Color.YELLOW, at(x, 50));
			assertEquals(BLUE, at(x + 2.5, 50));
		}
		// Map x 25 is pixel 50, 20 px from the marks on either side, and the line itself is not
		// drawn.
		assertEquals(0, at(25, 50));
		// The red strokes come out green, the second colour, at the middle and 6 px above it (map
		// 28, row 144); the blue stroke 6 px below (map 22, row 156) keeps its colour.
		assertEquals(GREEN, at(50, 25));
		assertEquals(GREEN, at(50, 28));
		assertEquals(BLUE, at(50, 22));
		assertEquals(2, edges.getLineStyles().length);
	}

	@Test
	public void aRectangleFillsItsBoundsAndALineAfterADashedSvgLineIsWhole() throws Exception {
		// The envelope is x 60..80, y 10..30.
		display.DrawRectangle(new Envelope(60, 80, 10, 30), new FillSymbol(GREEN, new LineSymbol(1, GREEN)));
		svg(new File(App.getInstance().getFilesDir(), "svg"), "dashed.svg",
				"<line x1='0' y1='10' x2='20' y2='10' stroke='#ff0000' stroke-width='2' stroke-dasharray='4,4'/>");
		display.DrawPolyline(line(10, 90, 90, 90), (SVGLineSymbol) SVGLineSymbol.createFromLib("dashed.svg", RED, RED));
		display.DrawPolyline(line(10, 70, 90, 70), new LineSymbol(4, BLUE));

		assertEquals(GREEN, at(61, 11));
		assertEquals(GREEN, at(79, 29));
		// Just outside the rectangle, on its left and top sides.
		assertEquals(0, at(59, 20));
		assertEquals(0, at(70, 31));
		// The dashed SVG line leaves gaps, and the plain blue line drawn after it has none, so the
		// dash does not stay on.
		assertTrue(colours(90, 0) > 40);
		assertEquals(0, colours(70, 0));
	}

	/** How many pixels of the colour the row of map y holds, along the line from x 10 to 90. */
	private int colours(double y, int colour) {
		int n = 0;
		// At this scale each half-unit step is one pixel.
		for (double x = 10.5; x < 90; x += 0.5) {
			n += at(x, y) == colour ? 1 : 0;
		}
		return n;
	}

	@Test
	public void polygonsFillInsideTheirOutlineAndLeaveHoles() {
		// An outer square 10..40 with a hole 20..30.
		Polygon square = new Polygon(ring(10, 10, 40, 40), new ILinearRing[] { ring(20, 20, 30, 30) });
		display.DrawPolygon(square, new FillSymbol(GREEN, new LineSymbol(4, Color.BLACK)));
		display.DrawPolygon(new Polygon(ring(60, 10, 90, 40)),
				(SVGFillSymbol) SVGFillSymbol.createFromLib("tile.svg", 1, 1, 0, RED, BLUE, null));

		assertEquals(GREEN, at(15, 15));
		assertEquals(0, at(25, 25));
		assertEquals(Color.BLACK, at(10, 25));
		// Both rings get the 4 px outline: (10,25) is on the outer edge and (20,25) is on the
		// hole's edge.
		assertEquals(Color.BLACK, at(20, 25));
		// The tile, red in its file, fills blue once RED and BLUE are passed.
		assertEquals(BLUE, at(75, 25));
		assertEquals(0, at(95, 25));
	}

	@Test
	public void aRotatedTransformationTurnsTheMapClockwiseAboutTheCentre() throws Exception {
		// A clockwise quarter turn about the centre (100,100): map (50,90), at pixel (100,20)
		// upright, moves to (180,100).
		dt.setAngle((float) (Math.PI / 2));
		IPoint screen = new Point(), map = new Point();
		dt.fromMapPoint(50, 90, screen);
		assertEquals(180, screen.getX(), 1e-4);
		assertEquals(100, screen.getY(), 1e-4);
		// toMapPoint undoes the turn, giving back (50,90) to within 1e-9.
		dt.toMapPoint(screen, map);
		assertEquals(50, map.getX(), 1e-9);
		assertEquals(90, map.getY(), 1e-9);

		display.DrawPoint(new Point(50, 90), new MarkerSymbol(10, 0, RED, 0, 0));
		display.DrawPolyline(line(10, 50, 40, 50), new LineSymbol(4, BLUE));
		assertEquals(RED, bitmap.getPixel(180, 100));
		// The line from map x 10 to 40 at y 50, on row 100 over pixels 20..80 when upright,
		// becomes column 100 over rows 20..80.
		assertEquals(BLUE, bitmap.getPixel(100, 40));
		assertEquals(0, bitmap.getPixel(40, 100));
		// The path target is relative to the working directory.
		try (FileOutputStream out = new FileOutputStream("target/display-rotated.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// turned by 45 degrees, the bounds cover the corners of the screen
		dt.setAngle((float) (Math.PI / 4));
		assertEquals(50 - 50 * Math.sqrt(2), dt.getVisibleBounds().getXMin(), 1e-4);
	}

	@Test
	public void zoomLevelsKeepTheCentreAndTakeTheNearestLevel() {
		// Levels are map units per pixel, and index 1 picks 1.
		dt.setZooms(new float[] { 2, 1, 0.5f, 0.25f }, (byte) 1);
		assertEquals(1, dt.getZoom(), 0);
		// One unit per pixel over 200 px is 200 units around centre 50: -50..150.
		assertEquals(-50, dt.getVisibleBounds().getXMin(), 1e-9);

		dt.setVisibleBounds(new Envelope(20, 80, 20, 80));
		// 60 units over 200 px is 0.3 units per pixel, and the nearest level is 0.25, at index 3.
		assertEquals(3, dt.getZoomIndex());
		// 0.25 units per pixel gives 50 units, kept around centre 50: 25..75.
		assertEquals(25, dt.getVisibleBounds().getXMin(), 1e-9);
		assertEquals(75, dt.getVisibleBounds().getYMax(), 1e-9);
	}

	@Test
	public void pointLabelsTakeTheRightThenTheLeftAndNeverOverlap() {
		// Each set is drawn into its own bitmap with every point at map (50,50), which is pixel
		// (100,100).
		Bitmap one = labels("AB"), two = labels("AB", "CD"), three = labels("AB", "CD", "EF");

		// the point is at 100, 100: right half of the row band beside it, then the left half
		assertTrue(inks(one, 105, 195) > 0);
		assertEquals(0, inks(one, 0, 95));
		// The second label goes into the left half.
		assertTrue(inks(two, 0, 95) > 0);
		assertTrue(sameRows(one, two, 105, 195));
		// The third label finds no free place and is left out, so three names draw exactly as two.
		assertTrue(two.sameAs(three));
	}

	private Bitmap labels(String... names) {
		Bitmap labels = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// From here on the display draws on the new bitmap, and the transformation is set again
		// after the canvas changes.
		display.setCanvas(new Canvas(labels));
		display.setDisplayTransformation(dt);
		display.setLabelColor(Color.BLACK);
		DynamicFeatureClass points = new DynamicFeatureClass("points", new String[] { "name" }, 1);
		for (int i = 0; i < names.length; i++) {
			// All features share one point, so their labels compete for the same places.
			points.addFeature(new Feature(new Point(50, 50), names[i], i, 0, 0));
		}
		display.label(points, -1, 10);
		return labels;
	}

	private static int inks(Bitmap b, int x0, int x1) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = 80; y < 120; y++) {
				// Counts any pixel with some alpha in rows 80..119, the band beside the point.
				n += Color.alpha(b.getPixel(x, y)) > 0 ? 1 : 0;
			}
		}
		return n;
	}

	private static boolean sameRows(Bitmap a, Bitmap b, int x0, int x1) {
		for (int x = x0; x < x1; x++) {
			for (int y = 0; y < 200; y++) {
				// Compares whole columns, so the first label must be unchanged in both place and
				// pixels.
				if (a.getPixel(x, y) != b.getPixel(x, y)) {
					return false;
				}
			}
		}
		return true;
	}
}
