/*
 * Exercises the cosmetic package on the sample map. Templates are placed with CosmeticAddTool,
 * changed through pointer events with the edit and transform tools, and checked by image-cache
 * pixels and by the geometry of the placed items. Screen pixel (x,y) is map (x/2, 100 - y/2), so
 * anchor pixel (100,100) is map (50,50), and item coordinates count screen pixels from the anchor.
 * Every gesture waits for the refresh thread before pixels are read.
 */
package cn.braverex.cosmetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.RectF;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.MapView;
import cn.braverex.gridgis.controls.SampleMap;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Cosmetics on the sample map (SampleMap) shown by a 200 x 200 map control, 0..100 at half a map
 * unit a pixel, driven by the pointer through the map control and its current tool.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class CosmeticTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File map;
	private MapControl mc;

	@Before
	public void setUp() throws Exception {
		map = SampleMap.write(folder.getRoot());
		mc = new MapControl(new MapView(App.getInstance()), 200, 200);
		assertTrue(mc.loadMap(map.getPath(), (byte) 0));
	}

	private void tap(int x, int y) throws InterruptedException {
		// A tap is a drag that ends where it began.
		drag(x, y, x, y);
	}

	private void drag(int x, int y, int x2, int y2) throws InterruptedException {
		mc.pointerPressed(x, y, 1, 0);
		mc.pointerDragged(x2, y2, 1, 0);
		mc.pointerReleased(x2, y2, 1, 0);
		// Waits until the refresh thread stops, so the image cache shows the change.
		settle();
	}

	private void settle() throws InterruptedException {
		while (mc.getRefreshManager().isThreadRunning()) {
			Thread.sleep(10);
		}
	}

	private int pixel(int x, int y) {
		return mc.getImageCache().getPixel(x, y);
	}

	private static ByteArrayInputStream svg(String body) {
		// A 20 by 20 SVG document wrapped around the given elements.
		return new ByteArrayInputStream(("<svg xmlns='http://www.w3.org/2000/svg' width='20' height='20'>" + body + "</svg>")
				.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A yellow square 20 pixels across about the anchor.
	 */
	private static Cosmetic square() {
		Cosmetic template = new Cosmetic(0, true, 0, null);
		template.addCosmeticItem(new CosmeticItemRect(-10, -10, 20, 20, 0, 0, 0, Color.YELLOW, 1, Cap.BUTT, Join.MITER, null));
		return template;
	}

	/**
	 * Places the template at the screen point with the add tool and returns what was placed.
	 */
	private Cosmetic place(Cosmetic template, int x, int y) throws InterruptedException {
		mc.setCurrentTool(new CosmeticAddTool(mc, template, true));
		tap(x, y);
		CosmeticLayer layer = CosmeticLayer.getCosmeticLayer();
		// The newest cosmetic is last in the layer's list.
		return (Cosmetic) layer.getCosmeticArray().get(layer.getCosmeticCount() - 1);
	}

	@Test
	public void theAddToolPlacesACopyOfTheTemplateAtTheTap() throws Exception {
		Cosmetic placed = place(square(), 100, 140);
		try (FileOutputStream png = new FileOutputStream(new File("target", "cosmetic-add.png"))) {
			mc.getImageCache().compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// Screen (100,140) is map (50,30), and the square reaches 10 pixels each way, so (92,132)
		// and (108,148) are inside it and (112,140) is outside.
		assertEquals(Color.YELLOW, pixel(92, 132));
		assertEquals(Color.YELLOW, pixel(108, 148));
		assertEquals(Color.WHITE, pixel(112, 140));
		assertEquals(50, placed.getAnchorPoint().getX(), 1e-9);
		assertEquals(30, placed.getAnchorPoint().getY(), 1e-9);
		// The first cosmetic added to the layer gets id 1.
		assertEquals(1, placed.getID());
	}

	/**
	 * A tap at x, y picks the item there, a tap on its handle at hx, hy takes that, and a drag
	 * moves the handle to x2, y2.
	 */
	private void edit(int x, int y, int hx, int hy, int x2, int y2) throws InterruptedException {
		tap(x, y);
		tap(hx, hy);
		drag(hx, hy, x2, y2);
	}

	@Test
	public void theEditToolMovesTheHandleOfTheItemPicked() throws Exception {
		// About the anchor at (100,100): a rectangle (40,40)-(80,80), a line (120,40)-(160,40), a
		// circle about (140,140) of radius 15 and a path (40,120) (80,120), closed, then (80,130) (80,160).
		Cosmetic template = new Cosmetic(0, true, 0, null);
		for (CosmeticItem item : CosmeticItemSvg.split(svg("<rect x='-60' y='-60' width='40' height='40' fill='none' stroke='red'/>"
				+ "<line x1='20' y1='-60' x2='60' y2='-60' stroke='red' stroke-width='3'/>"
				+ "<circle cx='40' cy='40' r='15' fill='none' stroke='red'/>"
				+ "<path d='M-60 20 L-20 20 Z M-20 30 L-20 60' fill='none' stroke='red'/>"), 0, 0)) {
			template.addCosmeticItem(item);
		}
		Cosmetic placed = place(template, 100, 100);
		mc.setCurrentTool(new CosmeticEditTool(mc));
		// Taps the rectangle's top edge, takes its bottom-right handle at (80,80) and drags it to
		// (90,95): width 90 - 40 = 50 and height 95 - 40 = 55.
		edit(60, 43, 80, 80, 90, 95);
		// The line's end goes from (160,40) to (160,60); in item units its y goes from -60 to -40,
		// which becomes the envelope's larger y.
		edit(140, 43, 160, 40, 160, 60);
		// Picks the circle near its top, then drags the radius handle from 15 to 25 pixels right
		// of the centre (140,140).
		edit(140, 127, 155, 140, 165, 140);
		// The path's end goes from (80,160) to (70,170), item point (-30,70); it is entry 4: M, L,
		// Z, M, then this L.
		edit(60, 123, 80, 160, 70, 170);

		CosmeticItemRect rect = (CosmeticItemRect) placed.getCosmeticItem(0);
		assertEquals(50, rect.getWidth(), 0);
		assertEquals(55, rect.getHeight(), 0);
		assertEquals(-40, placed.getCosmeticItem(1).getEnvelope().getYMax(), 0);
		assertEquals(25, ((CosmeticItemCircle) placed.getCosmeticItem(2)).getRadius(), 0);
		LineSegment end = (LineSegment) ((CosmeticItemPath) placed.getCosmeticItem(3)).getPath().getPoint(4);
		assertEquals(-30, end.x, 0);
		assertEquals(70, end.y, 0);
		// The moved line now runs from (120,40) to (160,60), through its midpoint (140,50).
		assertEquals(Color.RED, pixel(140, 50));
	}

	/**
	 * A red path item from the SVG path data, stroked 3 pixels wide.
	 */
	private static Cosmetic path(String d) {
		Cosmetic template = new Cosmetic(0, true, 0, null);
		for (CosmeticItem item : CosmeticItemSvg.split(svg("<path d='" + d + "' fill='none' stroke='red' stroke-width='3'/>"), 0, 0)) {
			template.addCosmeticItem(item);
		}
		return template;
	}

	@Test
	public void aPathDrawsItsArcAndClosesFromTheArcsEnd() throws Exception {
		place(path("M-60 25 L-45 -25 H-20 V0 C-10 -30 5 -30 10 0 S30 30 35 0 A12 12 0 0 1 59 0 Z"), 100, 100);
		try (FileOutputStream png = new FileOutputStream(new File("target", "cosmetic-arc.png"))) {
			mc.getImageCache().compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// the half circle about (47,0) bulges up, to (47,-12)
		assertEquals(Color.RED, pixel(147, 88));
		// Pixel (159,100) is the arc's end (59,0); (147,112) lies 12 below the centre, where this
		// sweep draws nothing.
		assertEquals(Color.RED, pixel(159, 100));
		assertFalse(Color.RED == pixel(147, 112));
		// the close runs from (59,0) to (-60,25), passing (-1,12.6)
		assertEquals(Color.RED, pixel(99, 112));
	}

	@Test
	public void aRelativeArcGoesOnFromThePenAsTheAbsoluteOneDoes() throws Exception {
		// The same shape in relative commands; each one starts at the pen left by the one before,
		// so the pixels match the absolute case.
		place(path("m-60 25 l15 -50 h25 v25 c10 -30 25 -30 30 0 s20 30 25 0 a12 12 0 0 1 24 0 z"), 100, 100);
		assertEquals(Color.RED, pixel(147, 88));
		assertEquals(Color.RED, pixel(159, 100));
		assertEquals(Color.RED, pixel(99, 112));
		// The pen goes from 0 to 10, along the arc to 30, then by l10 to 40; entry 3 is that last
		// line.
		LineSegment end = (LineSegment) ((CosmeticItemPath) path("M0 0 l10 0 a10 10 0 0 1 20 0 l10 0").getCosmeticItem(0)).getPath().getPoint(3);
		assertEquals(40, end.x, 0);
		assertEquals(0, end.y, 0);
		// a relative move starts its subpath at the pen, where the close returns
		end = (LineSegment) ((CosmeticItemPath) path("M0 0 L10 0 L10 10 m5 5 l10 0 z l0 10").getCosmeticItem(0)).getPath().getPoint(6);
		assertEquals(15, end.x, 0);
		assertEquals(25, end.y, 0);
	}

	@Test
	public void aPathReadFromBinaryMovesAndClosesAsItIsDrawn() {
		// M0 0 l10 0 H30 m0 10 l5 0 z l10 0, as saved by an older writer that kept relative segments
		ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(7);
		b.put((byte) 'M').putFloat(0).putFloat(0).put((byte) 'l').putFloat(10).putFloat(0).put((byte) 'H').putFloat(30);
		b.put((byte) 'm').putFloat(0).putFloat(10).put((byte) 'l').putFloat(5).putFloat(0).put((byte) 'z');
		b.put((byte) 'l').putFloat(10).putFloat(0);
		CosmeticPath path = new CosmeticPath();
		path.fromBinary(b.array(), 0);
		path.setEnvelope(new Envelope(0, 30, 0, 10));
		// Shifts every point by (5,5), as the bounds below show.
		path.move(5, 5);
		path.makePath();
		RectF bounds = new RectF();
		path.getPath().computeBounds(bounds, true);
		// (5,5) (15,5) (35,5), the subpath (35,15) (40,15) closed, then (45,15)
		assertEquals(new RectF(5, 5, 45, 15), bounds);
	}

	@Test
	public void aCopyOfATurnedCosmeticConvertsPointsWithItsTurn() {
		Cosmetic turned = square();
		// At 90 degrees the conversion of (0,10) depends on the turn, so the clone must give the
		// same point as the original.
		turned.setAngle(90);
		Point original = new Point(), copy = new Point();
		turned.fromScreenPoint(0, 10, original);
		turned.clone().fromScreenPoint(0, 10, copy);
		assertEquals(original.getX(), copy.getX(), 1e-6);
		assertEquals(original.getY(), copy.getY(), 1e-6);
	}

	@Test
	public void aCosmeticWithoutItemsIsNotHit() throws Exception {
		Cosmetic placed = place(square(), 100, 140);
		// Removes the only item, leaving a cosmetic with no geometry under the tap.
		placed.removeCosmeticItem(placed.getCosmeticItem(0));
		mc.setCurrentTool(new CosmeticEditTool(mc));
		tap(100, 140);
		assertFalse(placed.hitTest(mc.getDisplay().getDisplayTransformation(), 100, 140));
	}

	@Test
	public void aRectanglesCornerHandlesKeepTheOppositeCorner() throws Exception {
		Cosmetic template = new Cosmetic(0, true, 0, null);
		template.addCosmeticItem(new CosmeticItemRect(-60, -60, 40, 40, 0, 0, 1, Color.RED, 1, Cap.BUTT, Join.MITER, null));
		CosmeticItemRect rect = (CosmeticItemRect) place(template, 100, 100).getCosmeticItem(0);
		mc.setCurrentTool(new CosmeticEditTool(mc));
		// (40,40)-(80,80): top left to (50,50), top right to (80,45), bottom left to (45,80)
		edit(60, 40, 40, 40, 50, 50);
		edit(65, 50, 80, 50, 80, 45);
		edit(65, 45, 50, 80, 45, 80);
		// Handles sit on the corners of (40,40)-(80,80): top left to (50,50) sets both mins to
		// -50; top right (80,50) to (80,45) keeps x at 80 and moves the top to -55; bottom left
		// (50,80) to (45,80) moves xmin to -55, leaving 35 by 35.
		assertEquals(-55, rect.getEnvelope().getXMin(), 0);
		assertEquals(-55, rect.getEnvelope().getYMin(), 0);
		assertEquals(35, rect.getWidth(), 0);
		assertEquals(35, rect.getHeight(), 0);
	}

	@Test
	public void aCirclesRadiusHandleFollowsAPan() throws Exception {
		Cosmetic template = new Cosmetic(0, true, 0, null);
		template.addCosmeticItem(new CosmeticItemCircle(0, 0, 20, 1, Color.RED, 3, Cap.BUTT, Join.MITER, null));
		CosmeticItemCircle circle = (CosmeticItemCircle) place(template, 100, 100).getCosmeticItem(0);
		mc.setCurrentTool(new CosmeticEditTool(mc));
		// Selects the circle at its top before the pan.
		tap(100, 80);
		// The pan shifts the screen by (60,40), moving the circle to (160,140) and its radius
		// handle to (180,140); dragging that to (190,140) gives radius 30.
		mc.offsetMap(60, 40);
		settle();
		edit(160, 120, 180, 140, 190, 140);
		assertEquals(30, circle.getRadius(), 1e-3);
	}

	@Test
	public void aLineDrawsSolidOnceItsDashIsTakenAway() throws Exception {
		Cosmetic template = new Cosmetic(0, true, 0, null);
		CosmeticItemLine line = new CosmeticItemLine(-40, 0, 40, 0, Color.RED, 3, Cap.BUTT, Join.MITER, new float[] { 6, 4 });
		template.addCosmeticItem(line);
		// The layer is created directly and the cosmetic added without the add tool; anchor
		// (50,50) puts the line on screen from (60,100) to (140,100).
		assertTrue(CosmeticLayer.createCosmeticLayer(100000, 0, true, true));
		CosmeticLayer.getCosmeticLayer().addCosmetic(template);
		template.setAnchorPoint(new Point(50, 50));
		mc.refresh();
		settle();
		// the first gap of the dash, 5 to 9 from the start
		assertFalse(Color.RED == pixel(67, 100));
		line.setDash(null);
		mc.refresh();
		settle();
		// With the dash removed, the same pixel is stroked.
		assertEquals(Color.RED, pixel(67, 100));
	}

	@Test
	public void aPathsHandlesFollowAPan() throws Exception {
		Cosmetic placed = place(path("M-30 -10 L30 10"), 100, 100);
		mc.setCurrentTool(new CosmeticEditTool(mc));
		tap(100, 100);
		mc.offsetMap(60, 40);
		settle();
		// The end handle at (130,110) moves with the pan to (190,150) and is dragged to (190,170),
		// item point (30,30).
		edit(160, 140, 190, 150, 190, 170);
		LineSegment end = (LineSegment) ((CosmeticItemPath) placed.getCosmeticItem(0)).getPath().getPoint(1);
		assertEquals(30, end.x, 0);
		assertEquals(30, end.y, 0);
	}

	@Test
	public void theTransformToolScalesTurnsAndMovesTheCosmetic() throws Exception {
		Cosmetic placed = place(square(), 100, 140);
		mc.setCurrentTool(new CosmeticTransformTool(mc));
		// A tap just off the anchor selects the cosmetic for transforming.
		tap(103, 143);
		// corner handle 2 at (110,150) to (120,160): twice the size
		drag(110, 150, 120, 160);
		assertEquals(2, placed.getRateX(), 1e-6);
		assertEquals(2, placed.getRateY(), 1e-6);
		// The doubled square reaches 20 pixels from the anchor, so (118,158) is inside it.
		assertEquals(Color.YELLOW, pixel(118, 158));
		// the right rotation handle, now at (140,140), down below the anchor: a quarter turn
		drag(140, 140, 100, 180);
		assertEquals(90, placed.getAngle(), 1e-3);
		// the anchor to (60,60), map (30,70)
		drag(100, 140, 60, 60);
		assertEquals(30, placed.getAnchorPoint().getX(), 1e-6);
		assertEquals(70, placed.getAnchorPoint().getY(), 1e-6);
		// After the move to (60,60), the turned and doubled square covers (78,78), and its old
		// place shows the background.
		assertEquals(Color.YELLOW, pixel(78, 78));
		assertEquals(Color.WHITE, pixel(100, 140));
	}

	@Test
	public void anSvgFileIsOnePictureOrSplitIntoItems() throws Exception {
		File file = folder.newFile("mark.svg");
		Files.copy(svg("<rect x='0' y='0' width='20' height='10' fill='#ff0000'/><circle cx='10' cy='15' r='5' fill='#0000ff'/>"
				+ "<text x='0' y='20'>A</text>"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Cosmetic template = new Cosmetic(0, true, 0, null);
		// red drawn green
		template.addCosmeticItem(new CosmeticItemSvg(-10, -10, file.getPath(), 1, 1, 0, Color.RED, Color.GREEN));
		place(template, 100, 140);
		// The SVG's top left is the anchor plus (-10,-10), that is (90,130); (100,133) falls in
		// its red rect, drawn green, and (100,145) is the circle's centre, left blue.
		assertEquals(Color.GREEN, pixel(100, 133));
		assertEquals(Color.BLUE, pixel(100, 145));

		// Split gives one item per element, rect, circle and text, with type 5 for the text.
		CosmeticItem[] items = CosmeticItemSvg.split(new FileInputStream(file), 0, 0);
		assertEquals(3, items.length);
		assertEquals(20, ((CosmeticItemRect) items[0]).getWidth(), 0);
		assertEquals(Color.BLUE, ((CosmeticItemCircle) items[1]).getColor());
		assertEquals(5, items[2].getType());
	}

	@Test
	public void aSavedLayerOpensWithTheSameCosmetics() throws Exception {
		// added as it is, not copied, so that the drawing before is of items never read back
		Cosmetic drawn = new Cosmetic(0, true, 0, new Point(50, 70));
		drawn.addCosmeticItem(new CosmeticItemLine(-40, -30, 40, -30, Color.RED, 3, Cap.ROUND, Join.ROUND, new float[] { 6, 4 }));
		drawn.addCosmeticItem(new CosmeticItemCircle(-20, 0, 12, 1, Color.BLUE, 3, Cap.BUTT, Join.BEVEL, new float[] { 5, 5 }));
		drawn.addCosmeticItem(new CosmeticItemEllipse(20, 0, 15, 6, 0, Color.MAGENTA, 1, Cap.BUTT, Join.MITER, null));
		for (CosmeticItem item : CosmeticItemSvg.split(svg("<path d='M-40 20 l20 0 l0 10 z' fill='#00ffff'/>"
				+ "<text x='0' y='30' font-size='12' fill='black'>Hi</text>"
				+ "<rect x='-45' y='-20' width='20' height='14' rx='6' fill='none' stroke='green' stroke-width='3'/>"), 0, 0)) {
			drawn.addCosmeticItem(item);
		}
		drawn.addCosmeticItem(new CosmeticItemSvg(20, 20, svg("<rect width='10' height='10' fill='#ff0000'/>"), 1, 1, 0, 0, 0));
		assertTrue(CosmeticLayer.createCosmeticLayer(100000, 0, true, true));
		CosmeticLayer layer = CosmeticLayer.getCosmeticLayer();
		layer.addCosmetic(drawn);
		// A second cosmetic is placed with the add tool and then hidden, so the reload must also
		// keep its visibility.
		Cosmetic hidden = place(square(), 100, 140);
		hidden.setVisible(false);
		layer.updateCosmetic(hidden);
		mc.refresh();
		settle();
		// A copy, so later redraws of the image cache cannot change the snapshot.
		Bitmap before = mc.getImageCache().copy(mc.getImageCache().getConfig(), false);
		byte[] first = drawn.toBinary();

		// No save is called here: the test relies on addCosmetic and updateCosmetic having stored
		// the layer that init reads back after the map loads again.
		assertTrue(mc.loadMap(map.getPath(), (byte) 0));
		CosmeticLayer.init();
		layer = CosmeticLayer.getCosmeticLayer();
		assertEquals(2, layer.getCosmeticCount());
		Cosmetic opened = (Cosmetic) layer.getCosmeticArray().get(0);
		assertEquals(1, opened.getID());
		// Line, circle, ellipse, the three split SVG items and the SVG picture make 7 items.
		assertEquals(7, opened.getCosmeticItemCount());
		assertTrue(Arrays.equals(first, opened.toBinary()));
		assertFalse(((Cosmetic) layer.getCosmeticArray().get(1)).getVisible());
		mc.refresh();
		settle();
		// The reopened layer redraws the same image, with the hidden square still not drawn.
		assertTrue(before.sameAs(mc.getImageCache()));
	}
}
