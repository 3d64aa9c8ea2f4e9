/*
 * Loads a written .map file with one raster layer into a 400 x 400 MapControl, then reads screen
 * colours back at map coordinates. map writes a GeoTIFF through GdalTileCacheTest.geoTiff and a
 * small map file that names it. The first test draws the raster and reads the cache rows. It then
 * redraws from the cache alone after the raster is deleted. Finally it protects the caches with
 * ShapeDatabase and checks which passwords loadMap accepts and the error it reports.
 */
package cn.braverex.ucmap;

import static cn.braverex.gridgis.controls.MapControlTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.MapView;
import cn.braverex.gridgis.shapefile.ShapeDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A map file with one raster layer over a GeoTIFF of GdalTileCacheTest (map 1000..1300 x
 * 1700..2000), shown at one map unit a pixel on a 400 x 400 map control: map (x, y) is screen
 * (x - 950, 2050 - y), the raster's tiles of level 6 are 256 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class RasterLayerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final MapControl mc = new MapControl(new MapView(App.getInstance()), 400, 400);

	private String map(String raster, int... bandValues) throws Exception {
		GdalTileCacheTest.geoTiff(new File(dir.getRoot(), raster), bandValues);
		File map = new File(dir.getRoot(), "raster.map");
		// The map extent 950..1350 x 1650..2050 is 400 units across the 400-pixel control, one
		// unit a pixel.
		Files.write(map.toPath(), ("[Map]\nlabelColor=0,0,0\nLabelStyleCount=0\nXMin=950\nYMin=1650\nXMax=1350\nYMax=2050\n"
				+ "LayerCount=1\n[RasterLayer]\nname=" + raster + "\n").getBytes(StandardCharsets.UTF_8));
		return map.getPath();
	}

	/**
	 * Points 5 units inside two opposite corners of the raster must show its colour. Points 5
	 * units outside show the white background.
	 */
	private void assertRasterAt(int color) {
		assertEquals(color, at(mc, 1005, 1995));
		assertEquals(color, at(mc, 1295, 1705));
		assertEquals(Color.WHITE, at(mc, 995, 1995));
		assertEquals(Color.WHITE, at(mc, 1305, 1705));
	}

	@Test
	public void aRasterDrawsThroughItsCacheAndThenFromTheCacheAloneAlsoProtected() throws Exception {
		String map = map("img.tif", 255, 0, 0);
		assertTrue(mc.loadMap(map, (byte) 0));
		assertRasterAt(Color.RED);
		Bitmap drawn = mc.getImageCache().copy(Bitmap.Config.RGB_565, false);
		try (FileOutputStream png = new FileOutputStream("target/raster.png")) {
			drawn.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		String cache = dir.getRoot() + "/img/cache";
		// The 300-pixel raster needs 2 x 2 tiles of 256 at level 6. The two row-1 tiles land in
		// cache1.dat and the two row-0 tiles in cache2.dat.
		assertEquals("1,1", GdalTileCacheTest.rows(cache + "1.dat"));
		assertEquals("0,0", GdalTileCacheTest.rows(cache + "2.dat"));

		assertTrue(new File(dir.getRoot(), "img.tif").delete());
		assertTrue(mc.loadMap(map, (byte) 0));
		// With the GeoTIFF gone, the map draws from the cache files alone, pixel for pixel the
		// same.
		assertTrue(drawn.sameAs(mc.getImageCache()));

		ShapeDatabase.en("secret", cache + "1.dat");
		ShapeDatabase.en("secret", cache + "2.dat");
		// Protected caches without a password make loadMap fail with last error 2.
		assertFalse(mc.loadMap(map, (byte) 0));
		assertEquals(2, App.getInstance().getLastError());
		assertTrue(mc.loadMap(map, "secret"));
		assertTrue(drawn.sameAs(mc.getImageCache()));
		// Loading with the right password still leaves both cache files protected afterwards.
		assertTrue(ShapeDatabase.has(cache + "1.dat") && ShapeDatabase.has(cache + "2.dat"));

		// a cache under another password: refused, and map.dat is left protected
		String dat = dir.getRoot() + "/map.dat";
		// An empty database is created as map.dat and protected under "secret" like the caches.
		SQLiteDatabase.openOrCreateDatabase(dat, null).close();
		ShapeDatabase.en("secret", dat);
		ShapeDatabase.de("secret", cache + "2.dat");
		// cache2.dat is moved from "secret" to "other", so one cache no longer matches the
		// password given.
		ShapeDatabase.en("other", cache + "2.dat");
		assertFalse(mc.loadMap(map, "secret"));
		// A cache under another password fails with last error 3, and map.dat stays protected
		// rather than being left decrypted.
		assertEquals(3, App.getInstance().getLastError());
		assertTrue(ShapeDatabase.has(dat));
	}

	@Test
	public void aFourBandRasterDrawsItsColourBands() throws Exception {
		assertTrue(mc.loadMap(map("rgba.tif", 0, 0, 255, 255), (byte) 0));
		// Four bands 0, 0, 255, 255 draw as opaque blue.
		assertRasterAt(Color.BLUE);
	}
}
