/*
 * Drives a MapControl through its public calls on a sample map that is written fresh for each
 * test, and checks the results mostly by reading pixels. Two bitmaps are read: getImageCache is
 * the drawn map picture, and getCache is the screen picture, which also carries the scale bar, the
 * compass, flashing and screen-side custom drawing. Drawing runs on a thread of its own, so tests
 * call settle or drawn before they read pixels or extents; assertExtent does this itself. Touches
 * go in as pointerPressed, pointerDragged and pointerReleased with a pointer count and an id, or
 * through the MapView as motion events. Many expected extents follow from the ones before them, so
 * the calls within a test must stay in their order.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.geodatabase.FeatureInfo;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.shapefile.ShapeDatabase;

import java.io.File;
import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sample map (SampleMap) on a 200 x 200 map control: 0..100 shows at half a map unit a pixel,
 * so map (x, y) is screen (2x, 200 - 2y). The point Gate (75,75) is at (150,50).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class MapControlTest {

	/**
	 * A new folder for each test, so every setUp writes its own sample map, and files such as
	 * map.ini or attrib.ind never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File map;
	private MapControl mc;

	@Before
	public void setUp() throws Exception {
		map = SampleMap.write(folder.getRoot());
		// Every pixel coordinate in these tests assumes this 200 x 200 size.
		mc = new MapControl(new MapView(App.getInstance()), 200, 200);
	}

	/**
	 * Waits for the drawing thread and any animation.
	 */
	public static void settle(MapControl mc) throws InterruptedException {
		// Polls with no time limit, so a draw or an animation that never ends would hang here;
		// drawn below is the bounded wait, and it ignores animations.
		while (mc.getRefreshManager().isThreadRunning() || mc.inAnimation()) {
			Thread.sleep(10);
		}
	}

	/**
	 * @return the colour of the map image where the map point is shown now
	 */
	public static int at(MapControl mc, double x, double y) {
		Point p = new Point();
		// fromMapPoint applies the current transformation, including any turn, so the same map
		// point reads a different pixel after a pan, a zoom or a rotation; the casts truncate, so
		// map (75,75) reads pixel (150,50) in the opening view.
		mc.getDisplay().getDisplayTransformation().fromMapPoint(x, y, p);
		return mc.getImageCache().getPixel((int) p.getX(), (int) p.getY());
	}

	private void load() {
		// This is the byte form of loadMap, called with 0; on a password-protected map it fails,
		// as aProtectedMapLoadsOnlyWithItsPassword shows.
		assertTrue(mc.loadMap(map.getPath(), (byte) 0));
	}

	private void assertExtent(double xmin, double ymin, double xmax, double ymax) throws InterruptedException {
		// Settles first, so an extent read during an animation, as after slideAnimation, is the
		// final one; the tolerance of 0.01 covers values such as 63.33.
		settle(mc);
		IEnvelope e = mc.getExtent();
		assertEquals(xmin, e.getXMin(), 0.01);
		assertEquals(ymin, e.getYMin(), 0.01);
		assertEquals(xmax, e.getXMax(), 0.01);
		assertEquals(ymax, e.getYMax(), 0.01);
	}

	private void tap(int x, int y) {
		// Press and release at the same point, with pointer count 1 and id 0, so tools see a tap
		// rather than a drag.
		mc.pointerPressed(x, y, 1, 0);
		mc.pointerReleased(x, y, 1, 0);
	}

	private void drag(int x, int y, int x2, int y2) {
		// Only one drag step lies between press and release, so the tool gets the whole move at
		// once.
		mc.pointerPressed(x, y, 1, 0);
		mc.pointerDragged(x2, y2, 1, 0);
		mc.pointerReleased(x2, y2, 1, 0);
	}

	private int count(Bitmap bitmap, int color) {
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// Needs an exact ARGB match, so blended pixels at anti-aliased edges are not
				// counted.
				n += bitmap.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}

	private static Bitmap filled(int color) {
		// An opaque 20 x 20 image; placed as the compass at (170,10), it covers screen 170..190 x
		// 10..30, which is why reads and taps at (180,20) land on it.
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static Paint paint(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		return paint;
	}

	@Test
	public void loadMapDrawsEveryLayer() {
		load();
		// The samples are (15,15) inside parcel A, (5,50) on the road Main at screen (10,100),
		// (75,75) the Gate, (50,90) the tree Oak from main.map, and (50,5) empty ground drawn
		// white.
		assertEquals(Color.GREEN, at(mc, 15, 15));
		assertEquals(Color.BLUE, at(mc, 5, 50));
		assertEquals(Color.RED, at(mc, 75, 75));
		assertEquals(Color.MAGENTA, at(mc, 50, 90));
		assertEquals(Color.WHITE, at(mc, 50, 5));
		((cn.braverex.gridgis.gridMap.Map) mc.getMap()).clearLayers();
		// After clearLayers the lookup by name no longer finds parcels.
		assertNull(((cn.braverex.gridgis.gridMap.Map) mc.getMap()).getLayer("parcels"));
	}

	@Test
	public void aClearedMapControlIsReplacedByANewOne() {
		// clear drops this control, so getMapControl must build a new one instead of handing back
		// the old one, and the new one loads the same map.
		mc.clear();
		MapControl again = MapControl.getMapControl(new MapView(App.getInstance()), 200, 200);
		assertNotSame(mc, again);
		assertTrue(again.loadMap(map.getPath(), (byte) 0));
	}

	/** Waits for the drawing thread, failing after five seconds. */
	private void drawn() throws InterruptedException {
		// The five-second wall-clock limit makes the assert fail the test rather than wait
		// forever.
		long end = System.currentTimeMillis() + 5000;
		while (mc.getRefreshManager().isThreadRunning()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void aDrawThatFailsOrIsOvertakenIsFollowedByTheLastView() throws Exception {
		load();
		settle(mc);
		// The count is atomic because the custom draw runs on the drawing thread while the test
		// thread reads it.
		AtomicInteger draws = new AtomicInteger();
		mc.addCustomDraw(new ICustomDraw2() {
			public void drawOnMapCache(Canvas canvas) {
				// Draw 1 throws, draw 2 sleeps 300 ms so that a refresh can arrive while it runs,
				// and any later draw does nothing.
				int draw = draws.incrementAndGet();
				if (draw == 1) {
					throw new IllegalStateException("a failing custom draw");
				} else if (draw == 2) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
				}
			}

			public void drawOnScreen(Canvas canvas) {
			}
		});
		mc.refresh();
		drawn();
		// One free permit on the application's semp after the failed draw shows that the failure
		// did not leave the permit held.
		assertEquals(1, App.getInstance().semp.availablePermits());
		mc.refresh();
		// Waits until the second draw has started, so the next refresh lands inside its 300 ms
		// sleep.
		while (draws.get() < 2) {
			Thread.sleep(5);
		}
		// asked for while the second draw runs
		mc.refresh(new Envelope(20, 120, 20, 120));
		// The Envelope arguments are xmin, xmax, ymin, ymax, so this asks for x and y 20..120, a
		// view that still holds the Gate.
		drawn();
		// Three draws in all: the failing one, the overtaken one, and one more for the last view
		// asked for; the Gate is then read through that view.
		assertEquals(3, draws.get());
		assertEquals(Color.RED, at(mc, 75, 75));
	}

	@Test
	public void aProtectedMapLoadsOnlyWithItsPassword() {
		String dat = new File(folder.getRoot(), "map.dat").getPath();
		// en protects map.dat with the password, so every load after this must supply it.
		ShapeDatabase.en("secret", dat);
		assertFalse(mc.loadMap(map.getPath(), (byte) 0));
		// Each failed load leaves its own error code: 2 with no password, 3 with a wrong one, 4
		// with an empty one.
		assertEquals(2, App.getInstance().getLastError());
		assertFalse(mc.loadMap(map.getPath(), "wrong"));
		assertEquals(3, App.getInstance().getLastError());
		assertFalse(mc.loadMap(map.getPath(), ""));
		assertEquals(4, App.getInstance().getLastError());
		assertTrue(mc.loadMap(map.getPath(), "secret"));
		assertEquals(Color.GREEN, at(mc, 15, 15));
		assertTrue(ShapeDatabase.has(dat));
	}

	@Test
	public void panningShiftsThePictureAndDrawsTheUncoveredStrip() throws Exception {
		load();
		// the pan tool moves the drawn picture with the finger, then draws the map there
		mc.setPanTool();
		mc.pointerPressed(100, 100, 1, 0);
		mc.pointerDragged(140, 100, 1, 0);
		// During the drag the screen picture is shifted rather than redrawn, so the Gate moves 40
		// px from (150,50) to (190,50).
		assertEquals(Color.RED, mc.getCache().getPixel(190, 50));
		mc.pointerReleased(140, 100, 1, 0);
		// 40 px at 2 px per map unit is 20 units, so the view moves from 0..100 to -20..80.
		assertExtent(-20, 0, 80, 100);
		// After the release the map picture is drawn for the new view: Gate x 75 maps to 2 × (75 +
		// 20) = 190.
		assertEquals(Color.RED, mc.getImageCache().getPixel(190, 50));

		// offsetMap keeps the picture, shifted (the mark is nothing the layers draw), and draws the strip
		mc.getImageCanvas().drawRect(48, 148, 52, 152, paint(Color.CYAN));
		// 20 px at 2 px per unit is 10 units, so x goes from -20..80 to -30..70, and the cyan mark
		// centred on (50,150) moves to (70,150).
		mc.offsetMap(20, 0);
		assertExtent(-30, 0, 70, 100);
		assertEquals(Color.CYAN, mc.getImageCache().getPixel(70, 150));
		// Only the 20 px strip on the left is drawn anew: (10,100) is map (-25,50) on the road,
		// and (10,50) is map (-25,75), where there is nothing.
		assertEquals(Color.BLUE, mc.getImageCache().getPixel(10, 100));
		assertEquals(Color.WHITE, mc.getImageCache().getPixel(10, 50));

		// the smooth pan tool moves the map while dragging
		mc.setPanTool(true);
		// 40 px down at 2 px per unit moves y by 20, so 0..100 becomes 20..120.
		drag(100, 100, 100, 140);
		assertExtent(-30, 20, 70, 120);
	}

	@Test
	public void zoomToolsAndKeysChangeTheExtent() throws Exception {
		load();
		mc.setZoomInTool();
		// A zoom-in tap on the Gate's pixel halves the width around map (75,75), giving 50..100.
		tap(150, 50);
		assertExtent(50, 50, 100, 100);
		mc.setZoomOutTool();
		// At 4 px per unit, pixel (100,100) is map (50 + 25, 100 - 25) = (75,75); zooming out
		// doubles the width around it, giving 25..125.
		tap(100, 100);
		assertExtent(25, 25, 125, 125);
		// The left key shifts the view by a fifth of its width, 20 units.
		mc.keyPressed(KeyEvent.KEYCODE_DPAD_LEFT);
		assertExtent(5, 25, 105, 125);
		// The centre key doubles the width around the centre (55,75).
		mc.keyPressed(KeyEvent.KEYCODE_DPAD_CENTER);
		assertExtent(-45, -25, 155, 175);
		// a box: half the view's width becomes the view
		mc.setZoomInTool();
		// At 1 px per unit, the box (0,0)-(100,100) spans map x -45..55 and y 175..75.
		drag(0, 0, 100, 100);
		assertExtent(-45, 75, 55, 175);
		// two fingers spreading from 40 to 80 pixels apart: the map point (-15,125) between them stays
		mc.setPanTool(false, 1);
		// The pointer count goes from 1 to 2, with ids 0 and 1; only the second pointer moves,
		// from 80 to 120.
		mc.pointerPressed(40, 100, 1, 0);
		mc.pointerPressed(80, 100, 2, 1);
		mc.pointerDragged(120, 100, 2, 1);
		mc.pointerReleased(120, 100, 2, 1);
		// The width halves from 100 to 50; map (-15,125) sits at screen (30,50) both before (1 px
		// per unit from -45 and 175) and after (2 px per unit from -30 and 150).
		assertExtent(-30, 100, 20, 150);
	}

	private static void touch(MapView view, int action, int x, int y) {
		// Sending events through the view tests its touch handling, instead of calling the
		// MapControl directly.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void theViewShowsTheMapAndPassesTouchesAndKeysOn() throws Exception {
		MapView view = mc.getView();
		// The view is laid out at the control's own size, so the two agree before the resize
		// below.
		view.layout(0, 0, 200, 200);
		load();
		mc.setPanTool();
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 140, 100);
		touch(view, MotionEvent.ACTION_UP, 140, 100);
		assertExtent(-20, 0, 80, 100);
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// The down key shifts y by 20 units.
		assertExtent(-20, -20, 80, 80);
		Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// Pixel (190,10) is map (-20 + 95, 80 - 5) = (75,75), the Gate, so the view draws the
		// current picture.
		assertEquals(Color.RED, shown.getPixel(190, 10));
		// a new size: the map control draws as large, the extent cut to the view's shape
		view.layout(0, 0, 300, 200);
		// The width of 100 stays, and the 300 x 200 shape gives a height of 100 × 200 / 300 =
		// 66.67 around the old centre 30: -3.33..63.33.
		assertExtent(-20, -3.33, 80, 63.33);
		assertEquals(300, mc.getImageCache().getWidth());
		// The scale is now 3 px per unit, and (65,15) lies in parcel B.
		assertEquals(Color.GREEN, at(mc, 65, 15));
	}

	/**
	 * A tool that wants long presses: 500 ms within 10 pixels.
	 */
	private static class LongPressTool extends PanTool implements IMapTool2 {
		/**
		 * Read by the test thread: longPresses counts onLongPressed calls, and drags counts the
		 * drag events that reach the tool.
		 */
		int longPresses, drags;

		LongPressTool(MapControl mc) {
			super(mc);
		}

		public int getLongPressTime() {
			return 500;
		}

		public int getLongPressTolerance() {
			return 10;
		}

		public void onLongPressed() {
			longPresses++;
		}

		public void onRemove() {
		}

		@Override
		public void pointerDragged(int x, int y, int count, int id) {
			drags++;
		}
	}

	@Test
	public void aLongPressIsToldToTheToolAndEndsThePress() throws Exception {
		load();
		LongPressTool tool = new LongPressTool(mc);
		mc.setCurrentTool(tool);
		mc.pointerPressed(100, 100, 1, 0);
		// A 4 px move stays within the 10 px tolerance, so the press can still become a long
		// press.
		mc.pointerDragged(104, 100, 1, 0);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Moves the paused main-looper clock past the 500 ms; the loop then keeps running queued
		// main-thread tasks for up to 100 × 10 ms of real time, until the tool has heard of the
		// long press.
		main.idleFor(Duration.ofMillis(600));
		for (int i = 0; i < 100 && tool.longPresses == 0; i++) {
			Thread.sleep(10);
			main.idle();
		}
		assertEquals(1, tool.longPresses);
		mc.pointerDragged(140, 100, 1, 0);
		// Only one drag reached the tool; since the long press ended the press, the one counted is
		// the 4 px drag made before it.
		assertEquals(1, tool.drags);
	}

	@Test
	public void animationsEndAtTheNewView() throws Exception {
		load();
		mc.showCompass(170, 10, filled(Color.YELLOW));
		// A clockwise quarter turn about the centre moves the Gate from (150,50) to (150,150), and
		// Office (25,75) from (50,50) to (150,50).
		mc.rotateAnimation((float) (Math.PI / 2));
		// the turn takes half a second
		Thread.sleep(250);
		assertTrue(mc.inAnimation());
		settle(mc);
		assertEquals(Math.PI / 2, mc.getDisplay().getDisplayTransformation().getAngle(), 1e-6);
		assertEquals(Color.RED, mc.getImageCache().getPixel(150, 150));
		// (50,50) showed Office before the turn and is empty after it.
		assertNotEquals(Color.RED, mc.getImageCache().getPixel(50, 50));
		// a tap on the compass turns north up again
		tap(180, 20);
		// The tap at (180,20) fell inside the compass image placed at (170,10).
		settle(mc);
		assertEquals(0, mc.getDisplay().getDisplayTransformation().getAngle(), 1e-6);
		// With the map upright again, (50,50) shows Office.
		assertEquals(Color.RED, mc.getImageCache().getPixel(50, 50));

		// Slides the centre to (75,75); the width of 100 stays, so the view is 25..125 with the
		// Gate at the centre pixel (100,100).
		mc.slideAnimation(75, 75);
		Thread.sleep(250);
		assertTrue(mc.inAnimation());
		assertExtent(25, 25, 125, 125);
		assertEquals(Color.RED, mc.getImageCache().getPixel(100, 100));
	}

	private void waitFor(int color) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		// (150,50) is the Gate in the opening view; the flash colours show on the screen picture.
		while (mc.getCache().getPixel(150, 50) != color) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void flashingBlinksTheFeatureAndStops() throws Exception {
		load();
		// Layer 2 is poi, because the layers load in the order SampleMap writes them, and index 1
		// in it is the Gate.
		IFeature gate = ((IFeatureLayer) mc.getMap().getLayer(2)).getFeatureClass().getFeature(1);
		assertEquals("Gate", gate.getName());
		mc.setFlashColor(Color.YELLOW, Color.CYAN);
		mc.flashFeature(gate);
		waitFor(Color.YELLOW);
		waitFor(Color.CYAN);
		// a press stops it
		tap(0, 0);
		// Any press stops the flash and brings back the Gate's own red.
		assertEquals(Color.RED, mc.getCache().getPixel(150, 50));

		Vector shapes = new Vector(), symbols = new Vector();
		shapes.add(gate.getShape());
		symbols.add(new MarkerSymbol(10, 0, Color.RED, 0, 0));
		// One shape with one symbol; the flash ends without a press, since the pixel is red again
		// 700 ms later.
		mc.flashFeatures(shapes, symbols, 2);
		waitFor(Color.CYAN);
		waitFor(Color.RED);
		Thread.sleep(700);
		assertEquals(Color.RED, mc.getCache().getPixel(150, 50));
	}

	@Test
	public void snapFindsAVertexNearThePointer() {
		load();
		SnapManager snap = new SnapManager();
		snap.init(mc);
		// Screen (23,176) is map (11.5,12); the nearest vertex is corner (10,10) of parcel A, at
		// screen (20,180), 5 px away.
		Point vertex = snap.getSnap(23, 176);
		assertEquals(10, vertex.getX(), 0);
		assertEquals(10, vertex.getY(), 0);
		assertEquals("A", snap.getSnappedFeature().getName());
		assertSame(mc.getMap().getLayer(0), snap.getSnappedLayer());
		Bitmap marks = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		snap.draw(new Canvas(marks), new Paint());
		// Pixel (80,120) is map (40,40), another corner of A.
		assertEquals(Color.GREEN, marks.getPixel(80, 120));
		// Screen (100,140) is map (50,30); the nearest vertices, (40,40) and (60,40), are about 14
		// units (28 px) away, too far to snap, and a miss also clears the snapped layer.
		assertNull(snap.getSnap(100, 140));
		assertNull(snap.getSnappedLayer());
	}

	@Test
	public void searchFeatureAnswersAttributeQueries() {
		load();
		FeatureInfo[] found = mc.searchFeature("poi", new String[] { "name" }, "name = 'Gate'", null, null, null);
		assertEquals(1, found.length);
		assertEquals("Gate", found[0].values[0]);
		// featureId 2 differs from the index 1 that getFeature took for the same Gate, so the two
		// numbers must not be mixed.
		assertEquals(2, found[0].layerId);
		assertEquals(2, found[0].featureId);
		assertEquals(75, found[0].xmin, 0);
		// No match and an unknown layer both give null, not an empty array.
		assertNull(mc.searchFeature("poi", null, "name = 'Nobody'", null, null, null));
		assertNull(mc.searchFeature("lakes", null, null, null, null, null));

		// attrib.ind beside the data file answers instead of the layers
		SQLiteDatabase ind = SQLiteDatabase.openOrCreateDatabase(new File(folder.getRoot(), "attrib.ind"), null);
		ind.execSQL("create table poi (name TEXT, LayerID INTEGER, FeatureID INTEGER, xmin FLOAT, ymin FLOAT, xmax FLOAT, ymax FLOAT)");
		ind.execSQL("insert into poi values ('Well', 2, 7, 1, 2, 1, 2)");
		ind.close();
		// Well exists only in attrib.ind, so finding it shows that the answer now comes from that
		// file.
		found = mc.searchFeature("poi", new String[] { "name" }, null, null, null, null);
		assertEquals("Well", found[0].values[0]);
		assertEquals(7, found[0].featureId);
		assertEquals(2, found[0].ymax, 0);
	}

	@Test
	public void labelStylesSetTheLabelSizeAndColour() throws Exception {
		load();
		assertEquals(0, count(mc.getImageCache(), Color.CYAN));
		// A label style for layer 2, poi, at size 12 in cyan; it shows after the next refresh.
		mc.addLabelStyle(2, 12, Color.CYAN);
		mc.refresh();
		settle(mc);
		int small = count(mc.getImageCache(), Color.CYAN);
		assertTrue(small > 0);
		mc.addLabelStyle(2, 24, Color.CYAN, 0, 1);
		mc.refresh();
		settle(mc);
		// Doubling the size roughly quadruples the area of the text, so more than twice the pixels
		// is the bar set here.
		assertTrue(count(mc.getImageCache(), Color.CYAN) > 2 * small);
	}

	@Test
	public void scaleBarAndCompassAreDrawnOverTheMap() {
		load();
		// The test expects black at (100,190) and some blue in x 50..150, y 170..185.
		mc.showScaleBar(5, 100, 50, 190, Color.BLACK, Color.BLUE, 3, 14);
		mc.showCompass(170, 10, filled(Color.YELLOW));
		Bitmap screen = mc.getCache();
		assertEquals(Color.BLACK, screen.getPixel(100, 190));
		assertTrue(count(Bitmap.createBitmap(screen, 50, 170, 100, 15), Color.BLUE) > 0);
		assertEquals(Color.YELLOW, screen.getPixel(180, 20));
		mc.hideScaleBar();
		mc.hideCompass();
		screen = mc.getCache();
		assertNotEquals(Color.BLACK, screen.getPixel(100, 190));
		// Once the compass is hidden, white is the map background at that spot.
		assertEquals(Color.WHITE, screen.getPixel(180, 20));
	}

	@Test
	public void theSavedViewLoadsBack() throws Exception {
		load();
		mc.addLabelStyle(2, 20, Color.CYAN);
		mc.keyPressed(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertExtent(20, 0, 120, 100);
		// rewriteIni writes map.ini into the map's folder with the layers, label styles and
		// current extent, all of which the reload below finds again.
		assertTrue(mc.rewriteIni());
		String ini = new File(folder.getRoot(), "map.ini").getPath();
		assertTrue(mc.loadMap(ini, (byte) 0));
		assertExtent(20, 0, 120, 100);
		assertEquals(4, mc.getMap().getLayerCount());
		// Read through the shifted view 20..120, where (65,15) lies in parcel B.
		assertEquals(Color.GREEN, at(mc, 65, 15));
		assertEquals(Color.MAGENTA, at(mc, 50, 90));
		assertTrue(count(mc.getImageCache(), Color.CYAN) > 0);

		mc.keyPressed(KeyEvent.KEYCODE_DPAD_UP);
		assertExtent(20, 20, 120, 120);
		// Stores the newer extent in the same ini file.
		assertTrue(mc.saveMapVisibleBounds());
		assertTrue(mc.loadMap(ini, (byte) 0));
		assertExtent(20, 20, 120, 120);
	}

	@Test
	public void customDrawsArePainted() throws Exception {
		load();
		mc.addCustomDraw(new ICustomDraw2() {
			public void drawOnMapCache(Canvas canvas) {
				// Drawn on the map picture: (0,0)-(10,10) and (100,100)-(110,110).
				canvas.drawRect(0, 0, 10, 10, paint(Color.CYAN));
				canvas.drawRect(100, 100, 110, 110, paint(Color.CYAN));
			}

			public void drawOnScreen(Canvas canvas) {
				// Drawn only on the screen picture, so the map picture stays white at (25,5).
				canvas.drawRect(20, 0, 30, 10, paint(Color.YELLOW));
			}
		});
		mc.setCustomDraw(canvas -> canvas.drawRect(40, 0, 50, 10, paint(Color.MAGENTA)));
		mc.refresh();
		settle(mc);
		assertEquals(Color.CYAN, mc.getImageCache().getPixel(5, 5));
		assertEquals(Color.WHITE, mc.getImageCache().getPixel(25, 5));
		Bitmap screen = mc.getCache();
		assertEquals(Color.YELLOW, screen.getPixel(25, 5));
		assertEquals(Color.MAGENTA, screen.getPixel(45, 5));

		// after a smooth pan the map image gets the custom drawing only in the uncovered strip
		mc.offsetMap(0, 20);
		settle(mc);
		// The picture moves 20 px down: the top strip gets the custom draw again at (5,5), and the
		// old mark moves to rows 120..130, so (105,125) is cyan, while (105,105), in the shifted
		// part, is not drawn over.
		assertEquals(Color.CYAN, mc.getImageCache().getPixel(5, 5));
		assertEquals(Color.CYAN, mc.getImageCache().getPixel(105, 125));
		assertNotEquals(Color.CYAN, mc.getImageCache().getPixel(105, 105));
	}
}
