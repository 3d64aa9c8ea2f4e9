/*
 * Downloads every tile of every level of a layer into a fresh SqliteTileCache and reports
 * progress. initialize builds one TileGrid per level from the scales MapLoader.initLayer returns,
 * counts the tiles, clears the cache and queues every tile on a TileLoader with this object as its
 * listener; tileLoaded then stores each result and reports loaded against total.
 */
package cn.braverex.ucmap;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.util.FileReader;

final class TileCacheLoader implements TileLoaderListener
{
	private int levelCount;
	private int projectionType;
	private TileUrlBuilder urlBuilder;
	private ITileCacheListener listener;
	private TileLayer layer;
	private int bandCount;
	private int tileWidth;
	private int tileHeight;
	private TileGrid levels[];
	private float minX, minY, maxX, maxY;
	private TileLoader loader;
	private SqliteTileCache cache;
	private String cacheName;
	private int totalTiles;
	private int loadedTiles;
	
	TileCacheLoader(TileLayer layer, ITileCacheListener listener, String baseUrl, int serverId, int levels, int projType,
		int bands, int tileWidth, int tileHeight, float minX, float minY, float maxX, float maxY, String name)
	{
		this.layer = layer;
		this.listener = listener;
		this.urlBuilder = new TileUrlBuilder(layer, baseUrl, serverId);
		this.levelCount = levels;
		this.projectionType = projType;
		this.bandCount = bands;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.cacheName = name;
	}
	
	int initialize(byte []dataBuffer)
	{
		double[] scales;
		int count = levelCount;
		
		TelephonyManager telMgr = null;
		telMgr = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		byte []buffer = dataBuffer;
		// Without a buffer from the caller, the file at the app's license path is read instead.
		if(buffer == null)
			buffer = FileReader.readAll(App.getInstance().getLicensePath());
		scales = MapLoader.initLayer(null, minX, minY, maxX, maxY, null, levelCount, tileWidth, tileHeight,
    			bandCount, (byte)projectionType, buffer, layer.layerParams, telMgr, App.getInstance().getPackageName());
		// -1 signals failure to the caller, here and when the cache cannot be opened; otherwise
		// the result is the tile count.
		if(scales == null)
			return -1;
		
		Envelope extent = (Envelope)Envelope.createEnvelope(minX, maxX, minY, maxY);
		levels = new TileGrid[count];
		totalTiles = 0;
		loadedTiles = 0;
		for(int i=0; i<count; i++)
		{
			// Each level covers the whole extent with tiles scales[i] times the tile size; a level
			// of 4 rows by 3 columns adds 12 to totalTiles.
			levels[i] = new TileGrid((float)extent.getXMin(), (float)extent.getYMin(),
					(float)extent.getXMax(), (float)extent.getYMax(), scales[i]*tileWidth, scales[i]*tileHeight);
			totalTiles += (levels[i].getRowCount()*levels[i].getColCount());
		}
		
		levels[0].getAllTiles();
		layer.createCacheDir("/sdcard/cache/"+cacheName);
		cache = new SqliteTileCache();
		if(!cache.open("/sdcard/cache/"+cacheName))
		{
			cache = null;
			return -1;
		}
		
		// Any tiles from an earlier run are deleted, so the count starts from an empty cache.
		cache.clear();
		loader = new TileLoader();
		loader.start(5, this);
		
		for(int i=0; i<count; i++)
		{
			TileMatrix m = levels[i].getAllTiles();
			for(int row=0; row<m.rowCount; row++)
				for(int col=0; col<m.colCount; col++)
				{
					Tile t = m.tiles[row][col];
					if(t != null)
					{
						String url = urlBuilder.getUrl(i, t.row, t.col);
						// The URL is kept on the tile for the download.
						t.url = url;
						loader.addTile(t, 0, i, 0);
					}
				}
		}
		
		return totalTiles;
	}

	@Override
	public void tileLoaded(Tile tile, byte[] bytes, int cacheLength,
			byte[] bytes1, int cacheLength1, int gridId, int level, boolean loadSuccess)
	{
		// Stores whatever bytes arrive under the given grid id; the counter goes up once per
		// callback.
		cache.putTile(gridId, tile, bytes, cacheLength);
		if(listener != null)
			listener.notify(++loadedTiles, totalTiles);
	}
}
