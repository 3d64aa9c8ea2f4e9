/*
 * Index entry of an offset grid, built from two bytes of the file and a data offset; the layer
 * argument is not kept.
 */
package cn.braverex.ucmap;

/**
 * One block of an offset grid (TileIndex): the whole degree of longitude and latitude it covers and
 * where its points start in the data file.
 */
final class TileIndexEntry
{
	/** 0..255 east: the file's byte is unsigned, so that the east beyond 127 degrees is addressed */
	int longitude;
	int latitude;
	int offset;
	
	TileIndexEntry(OpenSourceMapLayer layer, byte longitude, byte latitude, int offset)
	{
		this.longitude = longitude & 0xFF;
		// Latitude keeps the byte's sign, -128..127, unlike longitude.
		this.latitude = latitude;
		this.offset = offset;
	}
}
