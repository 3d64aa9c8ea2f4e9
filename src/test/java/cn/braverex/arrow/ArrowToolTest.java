/*
 * Drives ArrowTool through MapControl pointer events on the sample map, rendered natively under
 * Robolectric, and checks pixels. Arrow fill is judged by colour near its start or end, and
 * untouched spots are compared with a snapshot taken before the tool was added. A PNG of each
 * style and tap count goes to target.
 */
package cn.braverex.arrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.MapView;
import cn.braverex.gridgis.controls.PanTool;
import cn.braverex.gridgis.controls.SampleMap;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * ArrowTool on the sample map in a 200 x 200 map control, red to blue. Taps are screen pixels:
 * (20,80), (90,80), (140,130), (190,130); the checks look a quarter of the first segment in from
 * the first tap (red) and a quarter of the last segment back from the last tap (blue).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class ArrowToolTest {

	/**
	 * Flattened x,y pairs; the first 2k entries are the first k taps.
	 */
	private static final int[] TAPS = { 20, 80, 90, 80, 140, 130, 190, 130 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MapControl mc;
	private ArrowTool tool;
	private Bitmap before;

	@Before
	public void setUp() throws Exception {
		mc = new MapControl(new MapView(App.getInstance()), 200, 200);
		assertTrue(mc.loadMap(SampleMap.write(folder.getRoot()).getPath(), (byte) 0));
		// Taken before the tool is added as a custom draw, so assertMap compares against the bare
		// map.
		before = screen();
		tool = new ArrowTool(mc);
		mc.addCustomDraw(tool);
		mc.setCurrentTool(tool);
		tool.setColor(Color.RED, Color.BLUE);
	}

	private Bitmap screen() {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		mc.paint(new Canvas(bitmap));
		return bitmap;
	}

	private void tap(int... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			// Press and release at one spot with no drag between, so each pair counts as a tap.
			mc.pointerPressed(xy[i], xy[i + 1], 1, 0);
			mc.pointerReleased(xy[i], xy[i + 1], 1, 0);
		}
	}

	/**
	 * Asserts the arrow's fill, red near the start colour or else blue near the end colour.
	 */
	private static void assertFill(Bitmap b, float x, float y, boolean red) {
		int p = b.getPixel((int) x, (int) y);
		// Green must stay under 50, and exactly the expected side must match: for red, red above
		// 150 with blue under 100, and not blue above 150 with red under 100. The failure message
		// is the pixel in hex.
		assertTrue(Integer.toHexString(p), Color.green(p) < 50 && (Color.red(p) > 150 && Color.blue(p) < 100) == red
				&& (Color.blue(p) > 150 && Color.red(p) < 100) != red);
	}

	private void assertMap(Bitmap b, int x, int y) {
		assertEquals(before.getPixel(x, y), b.getPixel(x, y));
	}

	@Test
	public void eachStyleDrawsAGradientArrowFromTwoThreeAndFourTaps() throws Exception {
		for (int style = 0; style < 4; style++) {
			for (int taps = 2; taps <= 4; taps++) {
				tool.setArrowStyle(style);
				tool.clear();
				for (int i = 0; i < taps * 2; i += 2) {
					tap(TAPS[i], TAPS[i + 1]);
				}
				Bitmap b = screen();
				// Writes into a target directory relative to the working directory, which must
				// already exist.
				try (FileOutputStream out = new FileOutputStream(new File("target", "arrow-" + style + "-" + taps + ".png"))) {
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				int n = taps * 2;
				// A quarter along the first segment: (20 + 70/4, 80) = (37.5, 80), cut to pixel
				// (37, 80).
				assertFill(b, TAPS[0] + (TAPS[2] - TAPS[0]) / 4f, TAPS[1] + (TAPS[3] - TAPS[1]) / 4f, true);
				// n is the entry count of the taps made; with four taps this gives (190 - 50/4,
				// 130) = (177.5, 130).
				assertFill(b, TAPS[n - 2] - (TAPS[n - 2] - TAPS[n - 4]) / 4f, TAPS[n - 1] - (TAPS[n - 1] - TAPS[n - 3]) / 4f, false);
			}
		}
	}

	@Test
	public void draggingAControlPointReshapesTheArrow() {
		tap(20, 80, 90, 80);
		mc.pointerPressed(90, 80, 1, 0);
		// Pressing on the second tap's point and dragging moves that control point to (90,150)
		// instead of adding a tap.
		mc.pointerDragged(90, 120, 1, 0);
		mc.pointerDragged(90, 150, 1, 0);
		mc.pointerReleased(90, 150, 1, 0);
		Bitmap b = screen();
		assertMap(b, 80, 80);
		// A quarter back along the new segment from (20,80) to (90,150) is about (72.5, 132.5).
		assertFill(b, 72, 132, false);
	}

	@Test
	public void longPressFinishesTheArrowAndTheNextTapsStartANewOne() throws Exception {
		tap(20, 80, 90, 80);
		// While the arrow is still open, the pixel beside its first point is yellow.
		assertEquals(Color.YELLOW, screen().getPixel(22, 80));

		mc.pointerPressed(150, 30, 1, 0);
		// The fake clock moves on one second with the pointer held, then the main looper is idled,
		// up to 500 rounds of 10 ms, until that pixel is no longer yellow.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		for (int i = 0; i < 500 && screen().getPixel(22, 80) == Color.YELLOW; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		mc.pointerReleased(150, 30, 1, 0);
		tap(30, 160, 110, 160);

		Bitmap b = screen();
		assertFill(b, 22, 80, true);
		assertFill(b, 72, 80, false);
		// The long press at (150,30) left no point there.
		assertMap(b, 150, 30);
		assertFill(b, 50, 160, true);
		assertFill(b, 92, 160, false);
	}

	@Test
	public void aPointProjectsOntoAVerticalLine() {
		Coordinate point = new Coordinate(), start = new Coordinate(), end = new Coordinate();
		point.x = 5;
		point.y = 3;
		start.x = end.x = 2;
		end.y = 10;
		Coordinate foot = ArrowGeometry.projectPoint(point, start, end);
		assertEquals(2, foot.x, 0);
		assertEquals(3, foot.y, 0);
	}

	@Test
	public void undoDropsTheLastTap() {
		tap(TAPS);
		tool.undo();
		// Two undos drop the third and fourth taps, leaving the two-tap arrow.
		tool.undo();
		Bitmap b = screen();
		assertMap(b, 127, 117);
		assertMap(b, 177, 130);
		assertFill(b, 72, 80, false);
	}

	@Test
	public void removeLastAndClearDropArrows() {
		tap(20, 80, 90, 80);
		// Called directly to end the first arrow, so the next taps start a second one; removeLast
		// then drops the second arrow first, then the first.
		tool.onLongPressed();
		tap(30, 160, 110, 160);
		tool.removeLast();
		assertMap(screen(), 50, 160);
		assertFill(screen(), 37, 80, true);
		tool.removeLast();
		assertMap(screen(), 37, 80);

		tap(20, 80, 90, 80);
		tool.onLongPressed();
		tap(30, 160, 110, 160);
		tool.clear();
		Bitmap b = screen();
		assertMap(b, 37, 80);
		assertMap(b, 50, 160);
	}

	@Test
	public void anotherToolLeavesTheArrowsInTheMapImage() throws Exception {
		tap(20, 80, 90, 80);
		mc.setCurrentTool(new PanTool(mc));
		// After a tool switch the arrow stays in the cached map image, and it is still there after
		// a full refresh once the refresh thread and any animation stop.
		assertFill(mc.getImageCache(), 37, 80, true);

		mc.refresh();
		while (mc.getRefreshManager().isThreadRunning() || mc.inAnimation()) {
			Thread.sleep(10);
		}
		assertFill(mc.getImageCache(), 37, 80, true);
		assertFill(screen(), 72, 80, false);
	}
}
