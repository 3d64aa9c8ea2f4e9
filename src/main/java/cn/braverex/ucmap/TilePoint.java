/*
 * Holds one offset pair as two shorts; the layer argument is not kept.
 */
package cn.braverex.ucmap;

/**
 * One point of an offset grid (TileIndex): the offset in map units there.
 */
final class TilePoint
{
	short x, y;
	
	TilePoint(OpenSourceMapLayer layer)
	{
	}
}
