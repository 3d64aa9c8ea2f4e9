/*
 * Tests GdalTileCache cutting PNG tiles from a raster and serving them later from its cache files
 * alone. geoTiff writes the raster through GDAL. initFromRaster reads it and keeps its transform
 * and size, and getTile cuts or reads a tile at a level. rows lists the row numbers stored in one
 * cache database, which shows how tiles are split between cache1.dat and cache2.dat.
 * RasterLayerTest reuses geoTiff and rows.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import cn.braverex.gridgis.controls.App;

import java.io.File;
import java.util.Locale;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconst;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Raster tiles cut from GeoTIFFs that GDAL writes here: a 300 x 300 pixel raster, one map unit a
 * pixel, each band filled with one value.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class GdalTileCacheTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The drivers must be registered before GTiff can be looked up. The transform puts the top
	 * left corner at (1000, 2000) with one map unit a pixel and y falling downward, so the raster
	 * covers x 1000..1300 and y 1700..2000. ds.delete() closes the dataset so the file is written
	 * out before the path is returned.
	 */
	static String geoTiff(File file, int... bandValues) {
		gdal.AllRegister();
		Dataset ds = gdal.GetDriverByName("GTiff").Create(file.getPath(), 300, 300, bandValues.length, gdalconst.GDT_Byte);
		ds.SetGeoTransform(new double[] {1000, 1, 0, 2000, 0, -1});
		for (int i = 0; i < bandValues.length; i++) {
			ds.GetRasterBand(i + 1).Fill(bandValues[i]);
		}
		ds.delete();
		Environment.getExternalStorageDirectory().mkdirs();
		return file.getPath();
	}

	private static Tile tile(int row, int col) {
		Tile t = new Tile(0);
		t.row = row;
		t.col = col;
		return t;
	}

	private static Bitmap image(byte[] png) {
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	/**
	 * group_concat joins the row column of every stored tile with commas, so "0,0" means two tiles
	 * from row 0.
	 */
	static String rows(String file) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
		String rows = DatabaseUtils.stringForQuery(db, "SELECT group_concat(row) FROM tiles", null);
		db.close();
		return rows;
	}

	@Test
	public void tilesAreCutFromTheRasterKeptByRowParityAndReadBackWithoutIt() throws Exception {
		File raster = new File(dir.getRoot(), "img.tif");
		String cacheDir = new File(dir.getRoot(), "img").getPath();
		GdalTileCache cache = new GdalTileCache();
		// The raster file has not been written yet at this point, so initialisation fails.
		assertFalse("no raster", cache.initFromRaster(cacheDir, raster.getPath()));
		// a device writing decimal commas
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma. It is restored in finally so later tests
		// run under the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(cache.initFromRaster(cacheDir, geoTiff(raster, 255, 0, 0)));
		} finally {
			Locale.setDefault(locale);
		}
		assertArrayEquals(new double[] {1000, 1, 0, 2000, 0, -1}, cache.getGeoTransform(), 0);
		// The last two values match the raster's 300 x 300 pixels, and the two 256s match the tile
		// size.
		assertArrayEquals(new int[] {7, 256, 256, 300, 300}, cache.getRasterInfo());
		// level 6 is one raster pixel a tile pixel: the edge tiles hold the 44 pixels left
		Bitmap edge = image(cache.getTile(tile(1, 0), 6));
		assertEquals(256, edge.getWidth());
		// At level 6 the 300 raster rows split into 256 for tile row 0 and 300 - 256 = 44 for row
		// 1. That is why tile (1, 0) is 44 high, and tile (0, 1) below it is 44 wide.
		assertEquals(44, edge.getHeight());
		assertEquals(Color.RED, edge.getPixel(100, 20));
		byte[] top = cache.getTile(tile(0, 1), 6);
		assertEquals(44, image(top).getWidth());
		// level 5 takes 512 pixels a tile: the whole raster shrinks into one
		assertEquals(150, image(cache.getTile(tile(0, 0), 5)).getWidth());
		// Row 2 would start at raster pixel 512, past the 300 pixels, so nothing is cut. At level
		// 5 the 300 pixels over 512 a tile give the 150-pixel width above.
		assertNull("a tile off the raster", cache.getTile(tile(2, 0), 6));
		cache.close();
		// The three tiles cut are (1, 0) at level 6, and (0, 1) at level 6 and (0, 0) at level 5.
		// The odd row went to cache1.dat and the two row-0 tiles to cache2.dat.
		assertEquals("1", rows(cacheDir + "/cache1.dat"));
		assertEquals("0,0", rows(cacheDir + "/cache2.dat"));

		assertTrue(raster.delete());
		cache = new GdalTileCache();
		assertTrue(cache.open(cacheDir));
		// With the raster deleted, open serves the stored bytes unchanged. A tile never cut, such
		// as (1, 1), gives null because it cannot be made.
		assertArrayEquals(top, cache.getTile(tile(0, 1), 6));
		assertNotNull(cache.getTile(tile(1, 0), 6));
		assertNull("not cut before", cache.getTile(tile(1, 1), 6));
		assertArrayEquals(new int[] {7, 256, 256, 300, 300}, cache.getRasterInfo());
		cache.close();
	}

	@Test
	public void fourBandRasterDrawsItsColourBands() throws Exception {
		GdalTileCache cache = new GdalTileCache();
		cache.initFromRaster(new File(dir.getRoot(), "rgba").getPath(),
				geoTiff(new File(dir.getRoot(), "rgba.tif"), 0, 0, 255, 255));
		// Bands 0, 0, 255, 255 are read as red, green, blue and alpha, giving opaque blue.
		assertEquals(Color.BLUE, image(cache.getTile(tile(0, 0), 6)).getPixel(10, 10));
		cache.close();
	}
}
