/*
 * Draws a raster from a tile cache. init finds the cache folder beside the map file and decrypts
 * it when the app has a password. It then opens the cache by cutting tiles from the raster file,
 * or from the cache alone, and derives the full extent and one tile grid per level from the
 * raster's geotransform. draw picks a level from the display's zoom and draws each visible tile
 * the cache returns. The static close shuts every cache that init opened, so it belongs after all
 * raster layers are done drawing.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.gridMap.Map;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.ShapeDatabase;

import java.io.File;
import java.util.Vector;

/**
 * A raster (a GeoTIFF or any file GDAL reads) drawn from 256-pixel tiles kept in
 * <map folder>/<name>/cache1.dat and cache2.dat (GdalTileCache). Tiles missing there are cut from
 * the raster; without the raster file, the cache alone is drawn.
 */
public class RasterLayer implements ILayer
{
	/** the caches of the open map's raster layers */
	private static Vector caches = new Vector();
	
	/** the raster's path as the map file gives it */
	public String fileName;
	private String path;
	private String name;
	private boolean visible;
	private GdalTileCache cache;
	private double[] geoTransform;
	private TileGrid[] grids;
	private IEnvelope fullExtent;
	
	/**
	 * @param name the raster's file name; the layer's name is that without its extension
	 * @param maxScale, minScale, selectable given by the map file, not used by a raster
	 */
	public RasterLayer(String path, String name, float maxScale, float minScale, boolean visible, boolean selectable)
	{
		this.path = path;
		// dem.tif gives dem; a name whose only dot is its first character is kept whole.
		this.name = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		this.visible = visible;
	}
	
	/**
	 * Opens the layer's tile cache, cutting from the raster when its file is there.
	 * 
	 * @param unitsPerPixel map units a screen pixel of the whole map; each draw takes the
	 *            display's own
	 * @return false when there is neither raster nor cache
	 */
	public boolean init(MapControl mapControl, double unitsPerPixel)
	{
		String mapFile = ((Map)mapControl.getMap()).getIniPathName();
		// The cache folder sits beside the map file: /maps/a.ini and the name dem give /maps/dem.
		String cacheDir = mapFile.substring(0, mapFile.lastIndexOf(File.separator) + 1) + name;
		cache = new GdalTileCache();
		// A map loaded with its password has its caches encrypted again right after init
		// (MapControl): they are opened decrypted here and their tiles kept in memory.
		String password = App.getInstance().getPassword();
		if(password != null)
		{
			ShapeDatabase.de(password, cacheDir + "/cache1.dat");
			ShapeDatabase.de(password, cacheDir + "/cache2.dat");
		}
		boolean opened;
		// With the raster file present, tiles can be cut from it; otherwise cache1.dat must
		// already exist before open is tried.
		if(new File(path).isFile())
			opened = cache.initFromRaster(cacheDir, path);
		else
			opened = new File(cacheDir, "cache1.dat").exists() && cache.open(cacheDir);
		if(!opened)
			return false;
		if(password != null)
			cache.keepInMemory(cacheDir);
		// Only caches that opened are added, so close never sees a failed one.
		caches.add(cache);
		
		geoTransform = cache.getGeoTransform();
		int[] info = cache.getRasterInfo();
		// geoTransform holds the top-left corner (0, 3) and the pixel sizes (1, 5, the latter
		// negative for a north-up raster); info[3] and info[4] serve as pixel columns and rows. An
		// origin of 500000, 4000000 with pixels of 2 and -2 and a size of 1000 by 500 gives xmax
		// 502000 and ymin 3999000.
		double xmax = geoTransform[0] + info[3] * geoTransform[1], ymin = geoTransform[3] + info[4] * geoTransform[5];
		fullExtent = new Envelope(geoTransform[0], xmax, ymin, geoTransform[3]);
		// level l takes 2^(6-l) raster pixels a tile pixel (GdalTileCache)
		grids = new TileGrid[info[0] + 1];
		// A tile at level l spans 256 * 2^(6-l) raster pixels: 256 at level 6 and 1024 at level 4.
		// The grid gets the pixel sizes, with the y one made positive.
		for(int l=0; l<grids.length; l++)
			grids[l] = new TileGrid(geoTransform[0], ymin, xmax, geoTransform[3], 256 * Math.pow(2, 6 - l),
					geoTransform[1], -geoTransform[5]);
		return true;
	}
	
	/**
	 * Draws the tiles of the level nearest the display's zoom.
	 */
	public void draw(IDisplay display)
	{
		if(!visible || cache == null)
			return;
		IDisplayTransformation dt = display.getDisplayTransformation();
		// Level 6 shows one raster pixel per screen pixel, and each doubling of the zoom drops one
		// level, e.g. a zoom of 4 times the pixel width gives 6 - 2 = 4. The result is clamped to
		// the levels the cache has.
		int level = 6 - (int)Math.round(Math.log(dt.getZoom() / geoTransform[1]) / Math.log(2));
		level = Math.max(0, Math.min(grids.length - 1, level));
		TileMatrix m = grids[level].getTilesTopDown(dt.getVisibleBounds());
		for(int row=0; row<m.rowCount; row++)
			for(int col=0; col<m.colCount; col++)
			{
				Tile t = m.cells[row][col];
				// The cache is asked by level, and drawTile skips a null tile.
				TileLayer.drawTile(display, cache.getTile(t, level), t.mbr);
			}
	}
	
	/**
	 * Closes the tile caches of all raster layers.
	 */
	public static void close()
	{
		for(int i=0; i<caches.size(); i++)
			((GdalTileCache)caches.get(i)).close();
		caches.clear();
	}
	
	public IEnvelope getFullExtent()
	{
		return fullExtent;
	}
	
	public String getName()
	{
		return name;
	}
	
	public boolean getVisible()
	{
		return visible;
	}
}
