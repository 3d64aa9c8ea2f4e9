/*
 * Draws OpenSourceMapLayer from a TileServer serving three tiles written into the temporary
 * folder. setUp also writes offset.idx and offset.dat, an offset grid the layer reads through
 * getOffset. draw makes a 512-pixel bitmap showing the whole Web Mercator world and lets the layer
 * paint it. The tests check the colours drawn, drawing with the server stopped, and offsets and
 * coordinate conversion.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IPoint;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tileserver.TileServer;

/**
 * The web-tile layer drawing level 1 of map 7 (2 x 2 tiles, the one at the bottom right missing)
 * from the tile server stand-in: the whole world on a 512-pixel bitmap, one tile pixel a pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class OpenSourceMapLayerTest {

	/**
	 * Pi times 6378137, the WGS 84 equatorial radius in metres, is half the width of the Web
	 * Mercator world. So ±HALF_WORLD spans it edge to edge.
	 */
	private static final double HALF_WORLD = Math.PI * 6378137.0;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private TileServer server;
	private OpenSourceMapLayer layer;

	@Before
	public void setUp() throws Exception {
		// The arguments are level, column and row. Red sits at column 0 row 0, green at column 1
		// row 0 and blue at column 0 row 1. Row 1, column 1 is left missing.
		TileDownloadTest.tileFile(dir.getRoot(), 1, 0, 0, Color.RED);
		TileDownloadTest.tileFile(dir.getRoot(), 1, 1, 0, Color.GREEN);
		TileDownloadTest.tileFile(dir.getRoot(), 1, 0, 1, Color.BLUE);
		server = new TileServer(dir.getRoot().getPath());
		// offset grid: one block for 30 N 130 E (its longitude byte wraps to -126), 10 points a degree;
		// at point (lon cell i, lat cell j) the offset is (100 + 10 i, 100 + 20 j)
		Files.write(new File(dir.getRoot(), "offset.idx").toPath(), new byte[] {10, 30, (byte) 130, 0, 0, 0, 0});
		// The block holds 100 entries of 4 bytes, filled from entry index i with i / 10 as the
		// longitude cell and i % 10 as the latitude cell. For example entry 34 holds 100 + 10 * 3
		// = 130 and 100 + 20 * 4 = 180. The cast to byte wraps values above 127.
		byte[] block = new byte[400];
		for (int i = 0; i < 100; i++) {
			block[4 * i] = (byte) (100 + 10 * (i / 10));
			block[4 * i + 2] = (byte) (100 + 20 * (i % 10));
		}
		Files.write(new File(dir.getRoot(), "offset.dat").toPath(), block);
		layer = new OpenSourceMapLayer("web", server.start(0), 7, dir.getRoot() + "/offset.idx", dir.getRoot() + "/offset.dat");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		Display display = new Display(new Canvas(bitmap), null);
		display.setDisplayTransformation(new DisplayTransformation(new Envelope(0, 512, 0, 512),
				new Envelope(-HALF_WORLD, HALF_WORLD, -HALF_WORLD, HALF_WORLD), null, 11, false));
		display.beginDraw();
		layer.draw(display);
		return bitmap;
	}

	@Test
	public void tilesFromTheServerAreDrawnWhereTheyLie() {
		Bitmap bitmap = draw();
		// Pixel (128, 128) is in the top-left quarter, which tile row 0 column 0 fills, so rows
		// count downward from the top.
		assertEquals(Color.RED, bitmap.getPixel(128, 128));
		assertEquals(Color.GREEN, bitmap.getPixel(384, 128));
		assertEquals(Color.BLUE, bitmap.getPixel(128, 384));
		assertEquals("missing on the server", 0, bitmap.getPixel(384, 384));
		// All four tiles are requested, including the missing one.
		assertEquals(4, server.requests.size());
	}

	@Test
	public void nothingIsDrawnWhenTheServerIsDown() {
		server.stop();
		// With the server stopped no tile arrives, and the pixel keeps the bitmap's initial value
		// 0.
		assertEquals(0, draw().getPixel(128, 128));
	}

	@Test
	public void theOffsetIsInterpolatedFromTheOffsetGrid() {
		// 130.47, 30.33: between lon cells 4 and 5 (0.7 of the way) and lat cells 3 and 4 (0.3)
		IPoint offset = layer.getOffset(130.47, 30.33);
		// X is 100 + 10 * 4.7 = 147. Y is 100 + 20 * 3.3 = 166, returned negated as -166.
		assertEquals(147, offset.getX(), 1e-3);
		assertEquals(-166, offset.getY(), 1e-3);
		// Longitude 100.5 lies outside the one block of the grid, so the offset is 0.
		assertEquals(0, layer.getOffset(100.5, 30.5).getX(), 0);
		IPoint corner = layer.toLonLat((int) HALF_WORLD, (int) HALF_WORLD);
		assertEquals(180, corner.getX(), 1e-4);
		// The world's corner converts to longitude 180 and latitude 85.0511, the Web Mercator
		// latitude limit.
		assertEquals(85.0511, corner.getY(), 1e-4);
	}
}
