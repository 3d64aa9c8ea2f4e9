/*
 * Exercises the tile download path against a TileServer serving a folder made in setUp. The path
 * runs TileUrlBuilder, TileLoader and HttpTileDownloader, and SqliteTileCache stores the results.
 * TileGrid and TileCacheLoader are also tested. Each loader reports a finished tile through a
 * listener; the tests count results with latches and compare stored bytes with the served files.
 * png and tileFile are shared with OpenSourceMapLayerTest. tearDown stops the server.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.braverex.gridgis.controls.App;

import java.io.ByteArrayOutputStream;
import cn.braverex.gridgis.geometry.Envelope;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
 * Tiles served by the tile server stand-in from a folder made here: level 1 of map 7, a 2 x 2 grid
 * whose tile at row 1, column 1 is missing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class TileDownloadTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private TileServer server;
	private String url;

	/**
	 * A 256-pixel tile in one colour, encoded as PNG, whose bytes can be compared with what the
	 * cache stores.
	 */
	static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Writes the tile image of map 7 where the server serves it. */
	static byte[] tileFile(File root, int level, int col, int row, int color) throws Exception {
		// Tiles lie at map/level/column/row.png, column before row.
		File file = new File(root, "7/" + level + "/" + col + "/" + row + ".png");
		file.getParentFile().mkdirs();
		byte[] bytes = png(color);
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	@Before
	public void setUp() throws Exception {
		File tiles = dir.newFolder("tiles");
		tileFile(tiles, 1, 0, 0, 0xffff0000);
		tileFile(tiles, 1, 1, 0, 0xff00ff00);
		tileFile(tiles, 1, 0, 1, 0xff0000ff);
		server = new TileServer(tiles.getPath());
		url = server.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aLevelOfTilesIsDownloadedIntoTheCache() throws Exception {
		SqliteTileCache cache = new SqliteTileCache();
		assertTrue(cache.open(dir.getRoot().getPath()));
		// The count is 4 because the listener also runs for the tile the server does not have.
		CountDownLatch done = new CountDownLatch(4);
		TileLoader loader = new TileLoader();
		// as TileCacheLoader stores what it is told
		loader.start(5, (tile, bytes, len, bytes1, len1, gridId, level, ok) -> {
			cache.putTile(gridId, tile, bytes, len);
			done.countDown();
		});
		TileUrlBuilder urls = new TileUrlBuilder(null, url, 7);
		// 512 x 512 cut into 256 x 256 cells gives a 2 x 2 matrix.
		TileMatrix m = new TileGrid(0, 0, 512, 512, 256, 256).getAllTiles();
		for (int row = 0; row < m.rowCount; row++) {
			for (int col = 0; col < m.colCount; col++) {
				Tile t = m.tiles[row][col];
				t.url = urls.getUrl(1, t.row, t.col);
				loader.addTile(t, 0, 1, 0);
			}
		}
		assertTrue(done.await(20, TimeUnit.SECONDS));

		File root = new File(dir.getRoot(), "tiles");
		for (int num = 0; num < 3; num++) {
			// Tile number num is row * 2 + column, so num 2 is column 0 row 1, the blue tile.
			byte[] served = Files.readAllBytes(new File(root, "7/1/" + num % 2 + "/" + num / 2 + ".png").toPath());
			assertArrayEquals(served, cache.getTile(new Tile(num), 1));
			// Tiles stored for grid 1 are not found under grid 0.
			assertNull("another grid", cache.getTile(new Tile(num), 0));
		}
		// Tile 3 was requested, as the last assertion shows, but the server had nothing, so the
		// cache holds nothing for it.
		assertNull("missing on the server", cache.getTile(new Tile(3), 1));
		assertEquals(4, server.requests.size());
		assertTrue(server.requests.contains("/7/1/1/1.png"));
		// a tile stored again keeps its own time
		Tile again = new Tile(0);
		again.lastModified = 42;
		cache.putTile(1, again, png(0xff000000), 10);
		Tile read = new Tile(0);
		cache.getTile(read, 1);
		// The lastModified value passed with the tile is stored and read back unchanged.
		assertEquals(42, read.lastModified);
		cache.close();
	}

	@Test
	public void aTileSubmittedDuringADownloadIsFetchedInsteadOfIt() throws Exception {
		// A socket that accepts a connection but never answers. The timeout keeps accept from
		// waiting forever if no download arrives.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(5000);
			HttpTileDownloader downloader = new HttpTileDownloader();
			// As a daemon, a thread stuck on the silent socket does not keep the JVM running.
			downloader.setDaemon(true);
			downloader.start();
			List<String> loaded = new CopyOnWriteArrayList<>();
			CountDownLatch done = new CountDownLatch(1);
			TileRequest request = new TileRequest();
			request.listener = (tile, bytes, len, bytes1, len1, gridId, level, ok) -> {
				loaded.add(tile.url + " " + len);
				done.countDown();
			};
			request.tile = new Tile(0);
			request.tile.url = "http://127.0.0.1:" + silent.getLocalPort() + "/7/1/0/0.png";
			downloader.submit(request);
			// the first download waits for an answer that never comes
			try (Socket stuck = silent.accept()) {
				Thread.sleep(200);
				// The same request object is reused with a new tile and submitted while the first
				// download is still waiting.
				request.tile = new Tile(1);
				request.tile.url = new TileUrlBuilder(null, url, 7).getUrl(1, 0, 1);
				downloader.submit(request);
				assertTrue(done.await(5, TimeUnit.SECONDS));
				// Only one result arrives: the second tile's URL with the byte length of the green
				// PNG. The stuck first tile is never reported.
				assertEquals("[" + request.tile.url + " " + png(0xff00ff00).length + "]", loaded.toString());
			}
		}
	}

	@Test
	public void aGridPlacesTheRowsItPicksWhereItPicksThem() {
		// 1000 x 1000 in cells of 300: four rows down from 1000, the last one partly outside
		TileGrid grid = new TileGrid(0, 0, 1000, 1000, 300, 1, 1);
		// Rows run from the top: row 0 spans 1000 - 300 = 700 up to 1000, so the box at y 710..720
		// falls in it.
		Tile tile = grid.getTilesBottomUp(new Envelope(0, 10, 710, 720)).cells[0][0];
		assertEquals(0, tile.row);
		assertEquals(700, tile.mbr.getYMin(), 1e-9);
		assertEquals(1000, tile.mbr.getYMax(), 1e-9);
	}

	@Test
	public void aDownloadFromAServerThatIsDownEndsWithNoBytes() throws Exception {
		server.stop();
		Tile tile = new Tile(0);
		tile.url = new TileUrlBuilder(null, url, 7).getUrl(1, 0, 0);
		// The slot starts non-null, so a null afterwards shows the listener ran and was given no
		// bytes.
		byte[][] got = {new byte[1]};
		CountDownLatch done = new CountDownLatch(1);
		TileLoader loader = new TileLoader();
		loader.start(1, (t, bytes, len, bytes1, len1, gridId, level, ok) -> {
			got[0] = bytes;
			done.countDown();
		});
		loader.addTile(tile, 0, 1, 0);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertNull(got[0]);
	}

	@Test
	public void theCacheLoaderRefusesWithoutALicenceAndFetchesNothing() {
		TileLayer layer = new TileLayer();
		TileCacheLoader loader = new TileCacheLoader(layer, null, url, 7, 2, 0, 3, 256, 256, 0, 0, 512, 512, "refused");
		// Neither a null nor an arbitrary licence is accepted: both give -1.
		assertEquals(-1, loader.initialize(null));
		assertEquals(-1, loader.initialize("licence".getBytes()));
		assertFalse(new File("/sdcard/cache/refused").exists());
		// A refused loader creates no cache folder and sends no request to the server.
		assertTrue(server.requests.isEmpty());
	}
}
