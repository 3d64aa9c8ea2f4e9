/*
 * The per-tile record a grid keeps: position, download addresses, modification time and the image.
 * A tile without an image is one still to fetch.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IEnvelope;

/**
 * One cell of a TileGrid: where it lies, where it is downloaded from and its image bytes.
 */
final class Tile
{
	/** row * colCount + col in its grid: the grid's key and the cache's id */
	long num;
	int row, col;
	IEnvelope mbr;
	String url, url2;
	byte posServerID, posServerID2;
	/** Last-Modified of the image in ms, or 0 */
	long lastModified;
	/**
	 * null until fetched or loaded; clear sets it back to null.
	 */
	byte[] bytes;
	int cacheLength;
	
	Tile(long index)
	{
		num = index;
	}
	
	/**
	 * Drops the image; the tile keeps its place in the grid.
	 */
	void clear()
	{
		bytes = null;
		cacheLength = 0;
	}
}
