/*
 * Plain data that TileLoader's queue carries to a downloader.
 */
package cn.braverex.ucmap;

/**
 * One tile for an HttpTileDownloader to fetch; mode 1 also fetches the tile's url2.
 */
final class TileRequest
{
	TileLoaderListener listener;
	int mode;
	Tile tile;
	int gridId;
	int level;
}
