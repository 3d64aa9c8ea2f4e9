/*
 * Shows a web tile map. Each draw picks a level from the display's zoom, builds that level's grid
 * of world tiles on first use, downloads the visible tiles that have no bytes, waits for all of
 * them and then draws every visible tile. pending is replaced at each draw and filled by the
 * download threads through getPageFinished, and draw joins those threads before it reads the
 * array. toLonLat and getOffset convert map points and look up offsets for them.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.ILayer;

import java.util.Vector;

/**
 * A web map as the map's first layer: square 256-pixel tiles of the spherical Mercator plane (map
 * units are metres, level z has 2^z by 2^z tiles, row 0 at the top) downloaded from a tile server.
 * An offset grid (TileIndex) tells how far map points lie off the tiles at a place.
 */
public class OpenSourceMapLayer extends TileLayer implements ILayer, TileListener
{
	/**
	 * Sphere radius in metres: x is RADIUS times the longitude in radians, which toLonLat inverts.
	 */
	private static final double RADIUS = 6378137.0;
	/** half the world's width in map units: the x of 180 degrees */
	private static final double HALF_WORLD = Math.PI * RADIUS;
	private static final int MAX_LEVEL = 18;
	
	private String name;
	private TileUrlBuilder urlBuilder;
	private TileIndex tileIndex;
	private String offsetFile;
	/**
	 * One grid for each level 0..MAX_LEVEL, made by the first draw at that level.
	 */
	private TileGrid[] grids = new TileGrid[MAX_LEVEL + 1];
	/**
	 * -1 until the first draw.
	 */
	private int lastLevel = -1;
	/**
	 * The visible tiles in row-major order; download threads write into it by index.
	 */
	private Tile[] pending;
	private boolean visible = true;
	
	/**
	 * @param baseUrl the tile server, e.g. http://127.0.0.1:8900 (see TileUrlBuilder)
	 * @param serverId the map on the server
	 * @param indexFile, offsetFile the offset grid (see TileIndex); where they are missing, no
	 *            offset
	 */
	public OpenSourceMapLayer(String name, String baseUrl, int serverId, String indexFile, String offsetFile)
	{
		this.name = name;
		urlBuilder = new TileUrlBuilder(this, baseUrl, serverId);
		tileIndex = new TileIndex(this, indexFile);
		this.offsetFile = offsetFile;
	}
	
	/**
	 * Draws the tiles of the level nearest the display's zoom, downloading those it has not got
	 * (all at once, waiting for them). A tile that cannot be had stays blank until the next draw.
	 */
	public void draw(IDisplay display)
	{
		if(!visible)
			return;
		IDisplayTransformation dt = display.getDisplayTransformation();
		// Level 0 has 2*HALF_WORLD/256, about 156543 map units a pixel, and each level halves
		// that, so the level is log2 of that figure over the zoom, read as map units a pixel. A
		// zoom of about 152.9 gives log2(1024) = 10; the result is rounded, then clamped to
		// 0..MAX_LEVEL.
		int level = (int)Math.round(Math.log(2 * HALF_WORLD / 256 / dt.getZoom()) / Math.log(2));
		level = Math.max(0, Math.min(MAX_LEVEL, level));
		if(grids[level] == null)
		{
			// Tile side in map units, e.g. at level 10: 40075016.7 / 1024 ≈ 39135.8.
			double size = 2 * HALF_WORLD / (1 << level);
			grids[level] = new TileGrid(-HALF_WORLD, -HALF_WORLD, HALF_WORLD, HALF_WORLD, size, size);
		}
		// only the level shown keeps its images
		if(lastLevel != -1 && lastLevel != level)
			grids[lastLevel].clearTiles();
		lastLevel = level;
		
		TileMatrix m = grids[level].getTilesTopDown(dt.getVisibleBounds());
		pending = new Tile[m.rowCount * m.colCount];
		Vector downloads = new Vector();
		for(int i=0; i<pending.length; i++)
		{
			// Row-major flattening: with 3 columns, i = 4 is row 1, col 1. i goes to the
			// downloader with the address, and getPageFinished stores the bytes by that index into
			// pending.
			pending[i] = m.cells[i / m.colCount][i % m.colCount];
			// Only tiles without bytes are fetched; a tile already downloaded at this level is
			// reused.
			if(pending[i].bytes == null)
			{
				TileDownloader d = new TileDownloader(this, urlBuilder.getUrl(level, pending[i].row, pending[i].col), i, this);
				d.start();
				downloads.add(d);
			}
		}
		try
		{
			// Waits for every download, so the tiles drawn below have their bytes; an interrupt
			// abandons the draw with nothing drawn.
			for(int i=0; i<downloads.size(); i++)
				((TileDownloader)downloads.get(i)).join();
		}
		catch(InterruptedException err)
		{
			return;
		}
		for(Tile t : pending)
			drawTile(display, t.bytes, t.mbr);
	}
	
	@Override
	public void getPageFinished(byte[] data, int index)
	{
		pending[index].bytes = data;
	}
	
	/**
	 * @return the longitude and latitude in degrees of a map point
	 */
	public Point toLonLat(int x, int y)
	{
		// Inverse spherical Mercator: x = HALF_WORLD gives 180 degrees, and y = 0 gives latitude
		// 0.
		return new Point(Math.toDegrees(x / RADIUS), Math.toDegrees(Math.atan(Math.sinh(y / RADIUS))));
	}
	
	/**
	 * @return how far, in map units, map points at this longitude and latitude lie off the tiles
	 */
	public IPoint getOffset(double lon, double lat)
	{
		return tileIndex.locatePoint(lon, lat, offsetFile);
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
