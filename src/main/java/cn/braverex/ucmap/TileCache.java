/*
 * Contract for a tile image store addressed by grid id and tile, with open, clear, batched puts,
 * reads and close.
 */
package cn.braverex.ucmap;

/**
 * A store of tile images.
 */
interface TileCache
{
	boolean open(String cachePath);
	
	void clear();
	
	void beginBatch();
	
	void endBatch();
	
	boolean putTile(int gridId, Tile tile, byte[] bytes, int cacheLength);
	
	/**
	 * @param gridId the tile's grid, or its level for a raster cache
	 * @return the image, or null
	 */
	byte[] getTile(Tile tile, int gridId);
	
	void close();
}
