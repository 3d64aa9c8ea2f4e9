/*
 * Callback with both images of a request, their cache lengths, grid, level and a success flag.
 */
package cn.braverex.ucmap;

/**
 * Told on the downloader's thread when a tile's download ends; bytes are null when it failed.
 */
interface TileLoaderListener
{
	void tileLoaded(Tile tile, byte[] bytes, int cacheLength, byte[] bytes1, int cacheLength1, int gridId, int level,
			boolean loadSuccess);
}
